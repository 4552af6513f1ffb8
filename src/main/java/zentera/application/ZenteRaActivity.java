/*
 * Base activity that keeps each screen tied to two background services: a started-and-bound chat
 * service, whose binder is used directly as an `XMPPManager`, and a started-and-bound SIP service
 * reached through its AIDL interface. The static flags are shared by every subclass, and they tell
 * `onResume` whether the app has just come back from the background. If it has, a
 * `CheckConfigurationTask` queries the web API before SIP is started, and it may download a new
 * configuration and restart both services. Otherwise SIP is started directly. `onPause` unbinds
 * both services and `onStop` may unregister SIP. NSD resolution events re-run the configuration
 * check while the screen is resumed.
 */
package zentera.application;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import zentera.application.billing.CreditManager;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.network.nsd.NSDServiceResolvedHandler;
import zentera.application.network.nsd.NSDUtils;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.sip.SipManager;
import zentera.application.tutorial.TutorialItem;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.service.SipService;

public abstract class ZenteRaActivity extends FragmentActivity implements ServiceConnection, NSDServiceResolvedHandler {

    /**
     * Set true in `onResume` and false in `onPause`. `onStop` reads it to tell whether the whole
     * app left the screen. When switching from one subclass activity to another, the new one's
     * `onResume` runs before the old one's `onStop`, so the old activity sees true and does not
     * mark the app as backgrounded.
     */
    public static boolean foreground = false;
    /**
     * Starts true so the first resume runs the configuration check. `onStop` sets it back to true
     * when no activity is in the foreground, and the end of `onResume` clears it.
     */
    public static boolean wasInBackground = true;
    /**
     * Snapshot of `wasInBackground` taken in `onResume` before that flag is cleared. It is reset
     * to false once the chat service connects.
     */
    public static boolean becameFromBG = true;

    private static final String TAG = "ZenteRaActivity";

    /**
     * Obtained in `onCreate`, set up on every resume and torn down on every pause.
     */
    private NSDUtils mNSDUtils;

    /**
     * Opened by the task's `onProgressUpdate` for certain result codes, and dismissed in
     * `onPostExecute` or when code 420 arrives.
     */
    protected ProgressDialog progress;
    protected ActionBar mActionBar;
    /**
     * True only between `onResume` and `onPause`, and gates `NSDServiceResolved` so no check
     * starts while paused.
     */
    protected boolean isActive = false;
    /**
     * Filled in by `onServiceConnected`, so it is null until the chat service binds. The activity
     * itself is the `ServiceConnection` for this service.
     */
    protected ServiceMessages.IMessageService messageService;
    protected boolean messagesServiceBounded = false;
    /**
     * SIP needs its own connection object because `this` is already the chat service connection.
     * `unbindService(this)` and `unbindService(mSipServiceConnection)` can therefore release the
     * two services independently.
     */
    protected SipServiceConnection mSipServiceConnection = new SipServiceConnection();
    protected boolean sipServiceBounded = false;
    protected ISipService mSipService;

    protected boolean startSipService = true;
    /**
     * When true, the next SIP service connection opens the call screen for a live call and then
     * resets the flag.
     */
    protected boolean checkActivtyCalls = false;

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mActionBar = this.getActionBar();

        // Subclasses can be launched with an "activity-title" extra to override the action bar
        // title.
        if (getIntent().getStringExtra("activity-title") != null) {
            mActionBar.setTitle(getIntent().getStringExtra("activity-title"));
        }
        // This activity is passed as the `NSDServiceResolvedHandler`, so `NSDUtils` can call
        // `NSDServiceResolved` directly.
        mNSDUtils = NSDUtils.getInstance(this, this);
    }

    /**
     * Collects every listed permission not yet granted and asks for all of them in a single system
     * prompt under `CHECK_PERMISSIONS_REQUEST_CODE`. Nothing is requested when all are granted,
     * and the grant result arrives later through the activity's permission-result callback.
     */
    protected void CheckPermissions() {
        List<String> permissionsList = new ArrayList<String>();
        String[] permissionsArray = {"android.permission.INTERNET", "android.permission.RECORD_AUDIO",
                "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.CALL_PHONE", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
                "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.WAKE_LOCK",
                "android.permission.DISABLE_KEYGUARD", "android.permission.VIBRATE", "android.permission.BLUETOOTH",
                "android.permission.USE_SIP", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.BROADCAST_STICKY", "android.permission.READ_SYNC_SETTINGS",
                "android.permission.WRITE_SYNC_SETTINGS", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.GET_ACCOUNTS", "android.permission.CONFIGURE_SIP"};

        for (String perm : permissionsArray)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(perm);
            }

        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Smallest set needed to place a call, meant to be passed to `checkPermissions`.
     */
    protected String[] getCallPermissionsArray() {
        return new String[] { Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE };

    }

    /**
     * Returns true only when every permission in the array is already granted; an empty array also
     * gives true. Otherwise it requests just the missing ones and returns false at once, because
     * the answer arrives asynchronously. For example, with `RECORD_AUDIO` missing from the call
     * array, only `RECORD_AUDIO` is requested and the caller must retry after the result.
     */
    public boolean checkPermissions(final String[] permissionsArray) {

        List<String> permissionsList = new ArrayList<String>();

        for (String perm : permissionsArray)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(perm);
            }

        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);

            return false;
        } else
            return true;
    }

    /**
     * Scans the SIP sessions and returns true at the first one that is active, incoming, held on
     * either side, or not yet confirmed. If no session matches, no SIP binder is held, or the
     * remote call throws, it falls back to `Utils.isCallActive`.
     */
    public boolean isCallInProgress() {
        if (mSipService != null) {
            try {
                SipCallSession[] calls = mSipService.getCalls();
                for (SipCallSession call : calls) {
                    if (call.isActive() || call.isIncoming() || call.isLocalHeld() || call.isRemoteHeld() || call.isBeforeConfirmed())
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Utils.isCallActive(this);
    }

    /**
     * Uses the same state test as `isCallInProgress` but returns the first matching session
     * itself. It returns null when the service is unbound, no session matches, or a
     * `RemoteException` occurs, and it has no fallback.
     */
    private SipCallSession getActivtySipCallSession() {
        if (mSipService != null) {
            try {
                SipCallSession[] calls = mSipService.getCalls();
                for (SipCallSession call : calls) {
                    if (call.isActive() || call.isIncoming() || call.isLocalHeld() || call.isRemoteHeld() || call.isBeforeConfirmed())
                        return call;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;

    }

    /**
     * The dialog is not cancelable, so only the tutorial's skip control closes it. The initial
     * view is installed by the builder, so the helper is called with `setView` false to avoid
     * setting it twice.
     */
    protected void showTutorial(final TutorialItem mTutorialItem) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        View tutorilaView = mTutorialItem.getTutorialView(this, mTutorialItem.getCurrentPosition());

        final Dialog d = adb.setView(tutorilaView).create();

        // Full-screen size is copied from the dialog's own attributes and applied after `show()`,
        // and the null background removes the default dialog frame.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        d.show();
        d.getWindow().setAttributes(lp);
        d.getWindow().setBackgroundDrawable(null);
        setViewToTutorialDialog(d, tutorilaView, mTutorialItem, false);
    }

    /**
     * Wires the skip and next controls found in the given page view. A page without a next control
     * simply ends the chain. Next asks the `TutorialItem` for the view at `getCurrentPosition() +
     * 1` and re-enters this method with `setView` true, which swaps the new page into the same
     * dialog.
     */
    private void setViewToTutorialDialog(final Dialog d, final View v, final TutorialItem mTutorialItem, boolean setView) {

        View skip = v.findViewById(R.id.tutorial_skip);
        if (skip != null) {
            skip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item is told it was dismissed before the dialog closes, so it can record
                    // the skip.
                    mTutorialItem.onDismissTutorial();
                    d.dismiss();
                }
            });
        }

        View next = v.findViewById(R.id.tutorial_next);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setViewToTutorialDialog(d, mTutorialItem.getTutorialView(ZenteRaActivity.this, mTutorialItem.getCurrentPosition() + 1), mTutorialItem,
                            true);
                }
            });
        }

        if (setView)
            d.setContentView(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        isActive = true;

        // The chat service is started and bound on every resume because `onPause` always unbinds
        // it.
        startMessagesService();

        // Captured before `wasInBackground` is cleared below, so subclasses can still tell that
        // this resume followed a background period.
        becameFromBG = wasInBackground;

        mNSDUtils.Setup(this);

        // After a background period, starting SIP is deferred to the task: it happens in
        // `onPostExecute` when the check finds nothing new, or after the user confirms a new
        // configuration. Only a plain resume starts SIP right away.
        if (wasInBackground) {
            new CheckConfigurationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            startSipService();
        }

        wasInBackground = false;
        ZenteraNotificationManager.removeNotifications(this);

        // Registered on every resume to match the unregister in `onPause`.
        LocalBroadcastManager.getInstance(this).registerReceiver(nsdReceiver, new IntentFilter("event-nsd-service-resolved"));
    }

    /**
     * Only unbinds. Both services were started with `startService`, so they keep running. Any
     * exception is ignored, and the steps after it in the try block are skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        isActive = false;
        try {
            if (messagesServiceBounded) {
                unbindService(this);
                messagesServiceBounded = false;
            }
            if (sipServiceBounded) {
                unbindService(mSipServiceConnection);
                sipServiceBounded = false;
            }
            mNSDUtils.TearDown();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nsdReceiver);

        } catch (Exception ex) {
        }
    }

    /**
     * `foreground` is still false only if no other subclass activity resumed after this one
     * paused, so the app is treated as backgrounded. SIP is then unregistered unless the
     * foreground preference says to keep it. Passing false unregisters the account without
     * stopping the service.
     */
    protected void onStop() {
        super.onStop();
        if (!foreground) {
            wasInBackground = true;
            if (!ZenteraConfigurationManager.useForeground(this))
                stopSipService(false);
        }
    }

    /**
     * Unbinds before stopping, because a service bound with `BIND_AUTO_CREATE` stays alive while
     * the binding exists and `stopService` alone would not end it.
     */
    protected void stopMessageService() {
        Intent serviceIntent = new Intent(this, ServiceMessages.class);
        if (messagesServiceBounded) {
            unbindService(this);
            messagesServiceBounded = false;
        }
        stopService(serviceIntent);
    }

    /**
     * Starting before binding keeps the service alive after `onPause` unbinds. `bindService`
     * returning true only means the request was accepted; the binder arrives later in
     * `onServiceConnected`.
     */
    protected void startMessagesService() {
        Intent serviceIntent = new Intent(this, ServiceMessages.class);
        startService(serviceIntent);
        messagesServiceBounded = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Always applies the SIP settings, but wipes and re-creates the accounts only when `clean` is
     * true. The "configuration-Found-For-Sip" flag is cleared only if `setupAllAccounts` succeeds,
     * so a failed setup is retried on the next start.
     */
    private void setSipAccount(boolean clean) {
        Log.d(TAG, "setSipAccount clean "+clean);
        SipManager.setupSipConfigurations(this);
        if (clean) {
            boolean result = false;
            SipManager.cleanAccounts(this);
            result = SipManager.setupAllAccounts(this);

            if (result)
                changeConfigurationForSip(false);
        }
    }

    protected void startSipService() {
        try {
            Log.d(TAG, "startSipService");
            // Accounts are rebuilt when the flag is set, which is the default when the preference
            // is missing, so a first run rebuilds. They are also rebuilt when `SipManager` reports
            // that a refresh is needed.
            setSipAccount(newConfigurationForSip() || SipManager.needSipAccountsRefresh(this));
            Intent serviceIntent = new Intent(this, SipService.class);
            startService(serviceIntent);
            // On any exception the failure is only logged, and `sipServiceBounded` keeps its
            // previous value.
            sipServiceBounded = bindService(serviceIntent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            Log.e(TAG, "startSipService Exception "+ex.getLocalizedMessage());
        }
    }

    /**
     * Unbinds first, then sets registration 0 for the account id stored under
     * "sip-incoming-account" (default -1, cast to int) only when every call has ended. An unended
     * call returns early, which also skips the `forceStop` branch, so the service keeps running
     * even when forced. Exceptions, including the one raised when no SIP binder is held, are
     * printed and still fall through to the `forceStop` step.
     */
    protected void stopSipService(boolean forceStop) {
        Log.d(TAG, "stopSipService "+forceStop);
        try {
            if (sipServiceBounded) {
                unbindService(mSipServiceConnection);
                sipServiceBounded = false;
            }

            // keep the account registered while any call has not ended yet
            SipCallSession[] calls = mSipService.getCalls();
            for (SipCallSession call : calls) {
                if (!call.isAfterEnded()) {
                    return;
                }
            }
            mSipService.setAccountRegistration((int) ZenteraConfigurationManager.getPreferenceLongValue(this, "sip-incoming-account", -1L), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (forceStop) {
            Log.d(TAG, "stopSipService forcing");
            Intent serviceIntent = new Intent(this, SipService.class);

            boolean stoResult = stopService(serviceIntent);
            Log.d(TAG, "stopSipService forcing stoResult "+stoResult);
        }

    }

    /**
     * Unlike `stopMessageService`, this only unbinds and leaves the started service running.
     */
    protected void stopMessagesService() {
        if (messagesServiceBounded) {
            unbindService(this);
            messagesServiceBounded = false;
        }

    }

    public XMPPManager getXMPPManager() {
        // The chat service binder is handed out as the `XMPPManager`. It is null until the service
        // connects.
        return messageService;
    }

    public interface DialogCallbackHandler {
        public void positiveAction();

        public void negativeAction();
    }

    /**
     * The binder is cast directly, so the chat service runs in this process. Work moves to a new
     * thread to keep the UI thread free. The offline timer is cleared first. If the service is
     * connecting or can chat but is not online, queued offline requests are dispatched. Otherwise
     * it connects and then dispatches. `updatePubsub` runs in both paths.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected ");
        messageService = (ServiceMessages.IMessageService) service;
        becameFromBG = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "onServiceConnected start is connecting " + messageService.isConnecting());


                    messageService.clearOfflineTimer();
                    if (messageService.isConnecting() || messageService.canChat()) {

                        Log.d(TAG, "onServiceConnected non connecting");

                        if (!messageService.imOnLine()) {

                            messageService.dispatchOfflineRequest();

                            // The emptiness test and the presence send happen under the lock on
                            // `offlineRequestList`, so other code locking the same list cannot add
                            // a request in between. Presence is sent only when no offline
                            // processing is running, the queue is empty and the user is still
                            // offline.
                            synchronized (ServiceMessages.offlineRequestList) {
                                if (!ServiceMessages.offlineProcess && ServiceMessages.offlineRequestList.isEmpty() && !messageService.imOnLine()) {
                                    messageService.sendOnlinePresence();
                                }
                            }
                        }

                    } else {
                        Log.d(TAG, "onServiceConnected connecting");
                        messageService.connect();
                        messageService.dispatchOfflineRequest();
                    }

                    messageService.updatePubsub();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * `messageService` is left set here, so it still points at the old binder after a disconnect.
     */
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected");

    }

    /**
     * Single-button form; no negative button is shown.
     */
    public void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel) {
        showDialog(title, msg, handler, buttonLabel, false);
    }

    /**
     * Uses the `cancel_button_label` string for the negative button.
     */
    public void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel,
                           boolean showNegativeButton) {
        showDialog(title, msg, handler, buttonLabel, showNegativeButton, this.getString(R.string.cancel_button_label));
    }

    /**
     * Every form is non-cancelable, so the user must press a button. A null handler makes both
     * buttons just close the dialog.
     */
    public void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel,
                           boolean showNegativeButton, String negativeLable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null)
                    handler.positiveAction();
            }
        });

        if (showNegativeButton) {
            builder.setNegativeButton(negativeLable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null)
                        handler.negativeAction();

                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the builder unshown, so the caller can add more before showing it. The handler
     * receives the index into `menuOption` of the tapped entry.
     */
    public AlertDialog.Builder prepareSelectList(String[] menuOption, String title, final ActionSelectedCallbackHandler handler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setItems(menuOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.onItemSelected(which);
            }
        });
        return builder;
    }

    public interface ActionSelectedCallbackHandler {
        public void onItemSelected(int actionPosition);
    }

    /**
     * Reads as true when the preference was never written, so a fresh install rebuilds SIP
     * accounts on its first start.
     */
    protected boolean newConfigurationForSip() {
        return ZenteraConfigurationManager.getPreferenceBooleanValue(this, "configuration-Found-For-Sip", true);
    }

    protected void changeConfigurationForSip(boolean value) {
        ZenteraConfigurationManager.setPreferenceBooleanValue(this, "configuration-Found-For-Sip", value);
    }

    /**
     * Deletes the chat messages of the fixed interlocutor jid whose `user_location` differs from
     * the current Openfire domain. It then rewrites that same user's domain, value and nickname
     * from the new configuration. Any failure is ignored.
     */
    protected void onNewConfigurationFound() {
        try {
            String where = "interlocutor_jid = ? AND user_location != ? ";
            String[] selectionArgs = new String[]{"eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", ZenteraConfigurationManager.getOpenfireDomain(this)};
            getContentResolver().delete(ChatMessageContract.CONTENT_URI, where, selectionArgs);

            ContentValues cv = new ContentValues();
            cv.put("domain", ZenteraConfigurationManager.getDomain(this));
            cv.put("value", ZenteraConfigurationManager.getShipName(this));
            cv.put("nickname", ZenteraConfigurationManager.getShipName(this));
            where = "jid = ? ";
            String[] selectionArgs1 = new String[]{"eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee"};
            getContentResolver().update(ZenteraUserContract.CONTENT_URI, cv, where, selectionArgs1);

        } catch (Exception e) {
        }
    }

    /**
     * The result has three states. Null means nothing new was found and SIP should simply start.
     * True or false is the outcome of downloading a new configuration, which drives the
     * confirmation dialog in `onPostExecute`.
     */
    private class CheckConfigurationTask extends AsyncTask<Void, Integer, Boolean> {

        private static final String JSON_SHIP_USERS_LABEL = "ship_user";
        private static final String JSON_ZENTERA_USERS_LABEL = "zentera_user";
        private static final String JSON_CREDIT_LABEL = "balance";
        private static final String JSON_XMPP_TLS = "xmpp_tls";
        private static final String JSON_SEAMORE_CAPTIVE_USERANAME = "seamore_captive_username";

        @Override
        protected Boolean doInBackground(Void... par) {
            WebApiResult mWebApiResult = null;
            try {
                mWebApiResult = WebAPI.Check4(ZenteRaActivity.this);
                Log.d(TAG, "Check4 result " + mWebApiResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mWebApiResult != null) {
                try {
                    // The code is sent to the UI thread so `onProgressUpdate` can show a progress
                    // or deprecation dialog while this thread continues.
                    publishProgress(mWebApiResult.code);
                } catch (Exception ex) {
                }


                // Code 210 clears the contacts and the "loop_mail_sent" preference. It then falls
                // into the else branch, which parses nothing because the code is not 200, so the
                // task returns null.
                if (mWebApiResult.code == 210) {
                    ContactsManager.clearAllZenteraContacts(ZenteRaActivity.this);
                    ZenteraConfigurationManager.removePreference(ZenteRaActivity.this, "loop_mail_sent");
                }

                // For 401, 205 and 421, the SIP service is told it may stop and is force-stopped
                // from this background thread before the new configuration is downloaded. The
                // download result becomes the task result.
                if (mWebApiResult.code == 401 || mWebApiResult.code == 205 || mWebApiResult.code == 421) {

                    Intent intent = new Intent();
                    intent.setAction("zentera.sip.service.ACTION_SIP_CAN_BE_STOPPED");
                    sendBroadcast(intent);

                    stopSipService(true);

                    return downlaodConfiguration();

                } else {
                    try {
                        // Only a 200 body is parsed. Each key is optional and handled on its own,
                        // and any parse or update error is logged while the task still returns
                        // null.
                        if (mWebApiResult.code == 200) {
                            JSONObject jsonObject = new JSONObject(mWebApiResult.body);

                            if (jsonObject.has(JSON_CREDIT_LABEL))
                                CreditManager.getInstance(ZenteRaActivity.this).setCredit(ZenteRaActivity.this, jsonObject.getLong(JSON_CREDIT_LABEL));

                            if (jsonObject.has(JSON_ZENTERA_USERS_LABEL)) {

                                // Contact changes from the response are applied, then a full sync
                                // is started through the bound chat service; `messageService` may
                                // still be null if it has not connected yet.
                                ContactsManager.manageUserDiff(ZenteRaActivity.this, jsonObject, messageService);
                                ContactsManager.Synchronize(ZenteRaActivity.this, new ContactsManager.SendCompressedSyncListener(ZenteRaActivity.this, messageService, 0), messageService,
                                        false);

                            }
                            if (jsonObject.has(JSON_SHIP_USERS_LABEL)) {
                                ContactsManager.updateJabbersIds(ZenteRaActivity.this, jsonObject.getJSONArray(JSON_SHIP_USERS_LABEL));
                            }

                            if (jsonObject.has(JSON_XMPP_TLS))
                                ZenteraConfigurationManager.setPreferenceStringValues(ZenteRaActivity.this, "xmpp_security_mode",
                                        jsonObject.getString(JSON_XMPP_TLS));

                            if (jsonObject.has(JSON_SEAMORE_CAPTIVE_USERANAME))
                                ZenteraConfigurationManager.setPreferenceStringValues(ZenteRaActivity.this, "seamore-username",
                                        jsonObject.getString(JSON_SEAMORE_CAPTIVE_USERANAME));
                        }

                    } catch (Throwable ex) {
                        Log.e(TAG, "CheckConfigurationTask Exception "+ex.getLocalizedMessage());
                    }

                }
            }

            return null;
        }

        /**
         * Requests the configuration for the stored phone number. A non-200 code returns false.
         * The body must both validate and be saved to give true. On success the chat service is
         * stopped, the SIP flag is set so the next `startSipService` rebuilds the accounts,
         * domain-transfer messages are deleted, and "xmpp_security_mode" is removed so the next
         * 200 check can store it again.
         */
        private boolean downlaodConfiguration() {
            boolean result = false;
            try {
                WebApiResult mWebApiResult = WebAPI.Get(ZenteRaActivity.this, ZenteraConfigurationManager.getPhoneNumber(ZenteRaActivity.this));
                if (mWebApiResult.code != 200)
                    return false;

                result = ZenteraConfigurationManager.isConfigurationFileValid(ZenteRaActivity.this, mWebApiResult.body)
                        && ZenteraConfigurationManager.saveConfigurationFile(ZenteRaActivity.this, mWebApiResult.body.getBytes());

                if (result) {
                    stopMessageService();
                    changeConfigurationForSip(true);

                    String where = "type = ? ";
                    String[] selectionArgs = new String[]{String.valueOf(ChatMessageContract.TYPE_DOMAIN_TRANSFER)};
                    getContentResolver().delete(ChatMessageContract.CONTENT_URI, where, selectionArgs);

                    ZenteraConfigurationManager.removePreference(ZenteRaActivity.this, "xmpp_security_mode");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * A missing code counts as 0. For example, 421 shows the `getting_on_board` text, while
         * 205 and 401 show `configuration_update`. 420 closes any progress dialog and shows the
         * deprecation notice. All other codes show nothing.
         */
        protected void onProgressUpdate(Integer... checkResults) {
            int result = 0;
            if (checkResults.length > 0)
                result = checkResults[0];

            if (result == 205 || result == 421 || result == 401) {
                String s = (result == 421) ? getString(R.string.getting_on_board) : getString(R.string.configuration_update);
                progress = ProgressDialog.show(ZenteRaActivity.this, getString(R.string.wait_label), s);
            }
            if (result == 420) {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                showDialog(getString(R.string.attention), getString(R.string.application_version_deprecated), null, getString(android.R.string.ok));
            }
        }

        public void onPostExecute(Boolean result) {
            Log.d(TAG, "onPostExecute CheckConfigurationTask result " + result);
            // Closes the progress dialog opened for 401, 205 or 421.
            if (progress != null && progress.isShowing())
                progress.dismiss();

            Log.d(TAG, "onPostExecute CheckConfigurationTask after dismiss ");
            // Runs when the check produced no download: failures, code 210, code 200 and unknown
            // codes.
            if (result == null) {
                // only when nothing new is available
                startSipService();
            } else {
            	// The handler stays null on failure, so OK on the error dialog does nothing and
            	// SIP is not started in this path.
            	DialogCallbackHandler hanlder=null;
            	if(result){
                	hanlder=new DialogCallbackHandler() {

                        @Override
                        public void positiveAction() {
                        	  // On OK, a worker thread force-stops SIP, rebinds chat, waits 5000
                        	  // ms and starts SIP again. Because `downlaodConfiguration` set the
                        	  // SIP flag, this start rebuilds the accounts from the new file.
                        	  new Thread(new Runnable() {
          					
          					@Override
          					public void run() {
          						 Intent intent = new Intent();
          	                     intent.setAction("zentera.sip.service.ACTION_SIP_CAN_BE_STOPPED");
          						stopSipService(true);
          	                	sendBroadcast(intent);
          	                	startMessagesService();
          	                	try {
          							Thread.sleep(5000);
          						} catch (InterruptedException e) {
          							 e.printStackTrace();
          						}
          						startSipService();
          					}
          				}).start();
                        }

                        @Override
                        public void negativeAction() {
                        }
                    };
            	}
     
                showDialog(result ? getString(R.string.success_label) : getString(R.string.error_label), result ? getString(R.string.operation_success) : getString(R.string.generic_error),
                		hanlder, getString(android.R.string.ok));

                Log.d(TAG, "onPostExecute CheckConfigurationTask after show dialog ");
                // This runs as soon as the dialog is shown, without waiting for the OK press. The
                // contact sync is skipped when `IMOnShip` reports true.
                if (result) {
                    onNewConfigurationFound();
                    if (!ZenteraConfigurationManager.IMOnShip(ZenteRaActivity.this))
                        ContactsManager.Synchronize(ZenteRaActivity.this, null, messageService,false);
                }

            }
        }
    }

    /**
     * Empty hook that subclasses override.
     */
    public void showLayoutForNowContacts(boolean b) {
        // implemented by extending class
    }

    /**
     * Converts the raw binder with the AIDL stub. When `checkActivtyCalls` is set, it opens the
     * call screen for the first live session. The flag is cleared whether or not a screen opened.
     * If the call was found only through `Utils.isCallActive`, no SIP session exists and nothing
     * opens.
     */
    protected class SipServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSipService = ISipService.Stub.asInterface(service);
            if (checkActivtyCalls) {
                if (isCallInProgress()) {
                    SipCallSession sipCallSession = getActivtySipCallSession();
                    if (sipCallSession != null) {
                        Intent callHandlerIntent = SipService.buildCallUiIntent(ZenteRaActivity.this, sipCallSession);
                        startActivity(callHandlerIntent);
                    }
                }
                checkActivtyCalls = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the call helpers fall back to `Utils.isCallActive` while SIP is
            // disconnected.
            mSipService = null;
        }

    }

    /**
     * Reached both directly from `NSDUtils` and through `nsdReceiver`, and starts a fresh check
     * only while this activity is resumed.
     */
    @Override
    public void NSDServiceResolved() {
        if (isActive) {
            new CheckConfigurationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Listens for the local "event-nsd-service-resolved" broadcast, registered in `onResume` and
     * unregistered in `onPause`, and forwards it to `NSDServiceResolved`, ignoring any exception.
     */
    private BroadcastReceiver nsdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ZenteRaActivity.this.NSDServiceResolved();
            } catch (Exception e) {
            }

        }
    };
}
