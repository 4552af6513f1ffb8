/*
 * Wraps PjSipService in a bound service. The ISipService binder sends call control to mPjService,
 * and sends mute, speaker and Bluetooth routing to AudioManager or BluetoothWrapper. The flag
 * mMustAddAccounts is shared by the binder, the stop receiver and the accounts observer, and it
 * marks that the stack's accounts must be added again. The accounts are added again only when no
 * call is listed, so a running call keeps its account. PjSipService reports each call change
 * through onCallStateChanged, which owns the ringtone and opens the call screen. It also writes
 * the call log when a call ends.
 */
package zentera.sip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.SurfaceView;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.utilis.Log;
import zentera.sip.api.ISipService;
import zentera.sip.api.MediaState;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipConfigManager;
import zentera.sip.api.SipProfile;
import zentera.sip.pjsip.PjSipService;
import zentera.sip.ui.incall.InCallActivity;
import zentera.sip.utils.CallLogHelper;
import zentera.sip.utils.bluetooth.BluetoothWrapper;

/**
 * Runs the SIP stack with the accounts SipManager writes, places and answers calls, logs them and
 * tells the call screen about each change (ACTION_SIP_CALL_CHANGED with EXTRA_CALL_INFO).
 */
public class SipService extends Service {

    private static final String TAG = "SipService";
    /**
     * Received by mStopReceiver; the stack stops on it only when it has no calls.
     */
    public static final String ACTION_SIP_CAN_BE_STOPPED = "zentera.sip.service.ACTION_SIP_CAN_BE_STOPPED";
    public static final String ACTION_SIP_CALL_CHANGED = "zentera.sip.service.ACTION_SIP_CALL_CHANGED";
    /**
     * Sent without setPackage, unlike ACTION_SIP_CALL_CHANGED, so receivers outside this app's
     * package can get it too.
     */
    public static final String ACTION_SIP_RECEIVED_CALL = "zentera-sip-received-call";
    public static final String EXTRA_CALL_INFO = "call_info";
    /**
     * Boolean extra of a start intent; when true, onStartCommand adds the accounts whatever
     * mMustAddAccounts says.
     */
    public static final String EXTRA_ADD_ACCOUNTS = "sip-service-add-accounts";

    private PjSipService mPjService;
    private AudioManager mAudioManager;
    private Ringtone mRingtone;
    /**
     * Volatile because binder threads, the content observer and the main thread all write it. It
     * starts true and is cleared only inside addAllAccounts, once the accounts were really added.
     */
    private volatile boolean mMustAddAccounts = true;

    private final ISipService.Stub mBinder = new ISipService.Stub() {
        @Override
        public SipCallSession[] getCalls() {
            return mPjService.getCalls();
        }

        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
            Log.d(TAG, "makeCallWithOptions " + callee + " account " + accountId);
            // Accounts marked stale are added before dialling. If a call is already listed,
            // addAllAccounts does nothing and the flag stays set.
            if (mMustAddAccounts) {
                addAllAccounts();
            }
            mPjService.makeCall(callee, accountId);
        }

        @Override
        public void setAccountRegistration(int accountId, int renew) {
            // A renew of 0 sets the flag, and any other value leaves it as it was; with |= a
            // pending re-add is never cleared here.
            mPjService.setAccountRegistration(accountId, renew);
            // registered again at the next start
            mMustAddAccounts |= renew == 0;
        }

        @Override
        public void reAddAllAccounts() {
            addAllAccounts();
        }

        @Override
        public MediaState getCurrentMediaState() {
            // Read fresh from AudioManager on each call, so the state reflects changes made
            // outside this service too.
            return new MediaState(mAudioManager.isMicrophoneMute(), mAudioManager.isSpeakerphoneOn(),
                    mAudioManager.isBluetoothScoOn());
        }

        @Override
        public void answer(int callId, int status) {
            mPjService.answer(callId, status);
        }

        @Override
        public void hangup(int callId, int status) {
            mPjService.hangup(callId, status);
        }

        @Override
        public void hold(int callId, boolean hold) {
            mPjService.hold(callId, hold);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            mAudioManager.setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            mAudioManager.setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            // Routing goes through the process-wide BluetoothWrapper, which starts or stops SCO as
            // well as setting the flag.
            BluetoothWrapper.getInstance(SipService.this).setBluetoothOn(on);
        }
    };

    /**
     * The app is about to stop the service: the stack stops now unless a call is going on.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            // With a call listed the broadcast is ignored and the service keeps running. Otherwise
            // the stack stops, and the flag makes the next start add the accounts again.
            if (mPjService.getCalls().length == 0) {
                mPjService.sipStop();
                mMustAddAccounts = true;
                stopSelf();
            }
        }
    };

    /**
     * With a null handler, onChange is not posted to the main thread, hence the volatile flag.
     * Registered for descendants, so a change to any account row marks the accounts.
     */
    private final ContentObserver mAccountsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mMustAddAccounts = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must exist before addAllAccounts on the next line, which asks it for its calls.
        mPjService = new PjSipService(this);
        addAllAccounts();
        // Both registrations are undone in onDestroy; registering them twice would leak.
        registerReceiver(mStopReceiver, new IntentFilter(ACTION_SIP_CAN_BE_STOPPED));
        getContentResolver().registerContentObserver(SipProfile.ACCOUNT_URI, true, mAccountsObserver);
    }

    /**
     * A push for an incoming call asks for the accounts again, and so does a start after SipManager
     * rewrote them or the app unregistered them; never while a call is going on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // && binds tighter than ||, so this reads (intent given and extra true) or flag set. A
        // sticky restart brings a null intent, and it still adds the accounts when the flag is
        // set.
        if (intent != null && intent.getBooleanExtra(EXTRA_ADD_ACCOUNTS, false) || mMustAddAccounts) {
            addAllAccounts();
        }
        // Sticky: the system restarts the service after a kill and calls this again with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStopReceiver);
        getContentResolver().unregisterContentObserver(mAccountsObserver);
        // Ringing stops before the stack does, so no ringtone outlives the service.
        stopRinging();
        mPjService.sipStop();
        super.onDestroy();
    }

    private void addAllAccounts() {
        // Guard shared by every caller: accounts are never re-added during a call, and the flag
        // stays set until a later call finds the list empty.
        if (mPjService.getCalls().length == 0) {
            mPjService.addAllAccounts();
            mMustAddAccounts = false;
        }
    }

    /**
     * Called on the main thread for each change of a call. A new call opens the call screen, an
     * incoming one rings and tells SipStopperReceiver, an ended one goes to the call log.
     */
    public void onCallStateChanged(SipCallSession call, boolean isNew) {
        Log.d(TAG, "onCallStateChanged " + call);
        // Ringing starts only on the first report of an incoming call. Any report in another
        // state, such as answered or ended, stops it.
        if (call.getCallState() == SipCallSession.InvState.INCOMING) {
            if (isNew) {
                // Saved as a preference and broadcast before the ringtone starts, so listeners
                // learn of the call even if ringing fails.
                ZenteraConfigurationManager.setPreferenceBooleanValue(this, ZenteraConfigurationManager.RECEIVED_CALL, true);
                sendBroadcast(new Intent(ACTION_SIP_RECEIVED_CALL));
                startRinging();
            }
        } else {
            stopRinging();
        }
        if (isNew) {
            // Every new call opens the call screen, in either direction. SINGLE_TOP sends it to
            // onNewIntent when that screen is already on top.
            startActivity(buildCallUiIntent(this, call));
        }
        // Checked for every report, not only new ones, so a call ends up in the log and
        // notifications when it reaches its ended state.
        if (call.isAfterEnded()) {
            CallLogHelper.addCallLog(this, call);
            ZenteraNotificationManager.showNotifications(this);
        }
        // setPackage keeps the change broadcast, with its call parcel, inside this app.
        sendBroadcast(new Intent(ACTION_SIP_CALL_CHANGED).putExtra(EXTRA_CALL_INFO, call).setPackage(getPackageName()));
    }

    private void startRinging() {
        // Stops any earlier ringtone first, so a second incoming call never leaves two playing.
        stopRinging();
        String uri = SipConfigManager.getPreferenceStringValue(this, "ringtone");
        // A null "ringtone" preference falls back to the system default ringtone URI.
        mRingtone = RingtoneManager.getRingtone(this, uri != null ? Uri.parse(uri) : Settings.System.DEFAULT_RINGTONE_URI);
        // getRingtone can return null for a URI it cannot play; then the call simply does not
        // ring.
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    private void stopRinging() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    public static Intent buildCallUiIntent(Context context, SipCallSession call) {
        Intent intent = new Intent(context, InCallActivity.class);
        intent.putExtra(EXTRA_CALL_INFO, call);
        // NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The stack carries no video, so there is no window to attach.
     */
    public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
        // Only logs, whatever the arguments.
        Log.d(TAG, "setVideoWindow no video for call " + callId);
    }
}
