/*
 * Decides at launch which setup step the app still needs and runs it: registration, fetching the
 * configuration file, the first contact import, or going straight to the main tabs. onCreate makes
 * that choice on a worker thread from stored preferences and files, then either starts another
 * activity or, on the UI thread, asks for permissions and starts an ActionTask. The tasks share
 * one progress dialog field. GetterTask's OK dialog chains into ContactLoadTask or retries the
 * fetch, and ContactLoadTask opens the main tabs once its contact response arrives. Permission
 * results return to the same choice through onRequestPermissionsResult.
 */
package zentera.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.emojikeyboard.emoji.Emoji;
import zentera.application.network.AsyncWrbAPIListener;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.utilis.Log;

/**
 * Main activity which is dedicated to initialize the application state
 */
public class FirstActivity extends FragmentActivity {

    private final static String TAG = "FirstActivity";

    /**
     * Progress dialog shared by every ActionTask: each task's onPreExecute replaces it.
     * ContactLoadTask dismisses it in onResponse because it skips the base onPostExecute.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.first_layout);
        // The lists must be filled before any CheckPermissions call, which only reads them.
        initPermissions();

        // The step choice runs on a worker thread, and each task start is posted back with
        // runOnUiThread, since an AsyncTask must be executed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Emoji.getInstance(FirstActivity.this);
                // Order decides the step: registration wins over everything. Because of the
                // else-if chain, needFirstContactImport, with its preference write, is only
                // evaluated when needGet returned false.
                if (needRegistration()) {
                    Intent intent = new Intent(FirstActivity.this, RegistrationActivity.class);
                    startActivity(intent);
                    finish();
                } else if (needGet()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If permissions are missing, nothing starts here;
                            // onRequestPermissionsResult picks the step again after the user
                            // answers.
                            if (CheckPermissions())
                                new GetterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    });
                } else if (needFirstContactImport()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(CheckPermissions())
                                new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    });
                }

                else {
                    Intent intent = new Intent(FirstActivity.this, MainTabsActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }).start();
    }

    /**
     * Optional permissions already put into a request. The list lives as long as the activity, so
     * each optional permission is asked for at most once.
     */
    private List<String> checkedPermission = new ArrayList<>();
    /**
     * Permissions the app asks for but can run without, unlike the mandatory ones, which are
     * requested again on every check until granted.
     */
    private List<String> permissions = new ArrayList<>();
    private List<String> mandatoryPermission = new ArrayList<>();

    private void initPermissions(){
        // Clearing first keeps repeated calls from duplicating entries.
        mandatoryPermission.clear();
        checkedPermission.clear();
        permissions.clear();
        mandatoryPermission.addAll(Arrays.asList(
        "android.permission.INTERNET",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.CONFIGURE_SIP",
        "android.permission.READ_CONTACTS",
        "android.permission.WRITE_CONTACTS",
        "android.permission.READ_PHONE_STATE"));

        permissions.addAll(Arrays.asList(
        "android.permission.RECORD_AUDIO",
        "android.permission.MODIFY_AUDIO_SETTINGS",
        "android.permission.PROCESS_OUTGOING_CALLS",
        "android.permission.RECEIVE_BOOT_COMPLETED",
        "android.permission.CALL_PHONE",
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.CHANGE_WIFI_MULTICAST_STATE",
        "android.permission.WAKE_LOCK",
        "android.permission.DISABLE_KEYGUARD",
        "android.permission.VIBRATE",
        "android.permission.BLUETOOTH",
        "android.permission.USE_SIP",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.CAMERA",
        "android.permission.BROADCAST_STICKY",
        "android.permission.READ_SYNC_SETTINGS",
        "android.permission.WRITE_SYNC_SETTINGS",
        "android.permission.GET_ACCOUNTS"));

    }
    /**
     * Builds one request from every ungranted mandatory permission plus any ungranted optional
     * permission not asked for before, and returns true only when that list is empty. Example:
     * with CAMERA denied, the first call requests it and records it in checkedPermission. A second
     * call skips it, so CAMERA alone no longer blocks the task.
     */
    private boolean CheckPermissions() {
        // Check for permissions
        List<String> permissionsList = new ArrayList<>();
        for (String p : mandatoryPermission) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(p);
        }
        for (String p : permissions) {
            if (!checkedPermission.contains(p)) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(p);
                    checkedPermission.add(p); // optional permissions are requested only once
                }
            }
        }

        if (!permissionsList.isEmpty()) {
            String[] stringArray = permissionsList.toArray(new String[]{});
            ActivityCompat.requestPermissions(this, stringArray, ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
            return false;

            // The permission request will trigger the callback onRequestPermissionsResult
        } else {
            return true; // Permissions already granted
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE: {
                // A mandatory permission that is denied and can no longer be requested ends the
                // activity. Otherwise the step is chosen again from the stored state, and
                // CheckPermissions runs again. A still-denied mandatory permission is
                // therefore requested again, and the task starts only once all mandatory
                // permissions are granted.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    // Bounding by both lengths keeps indices valid when the arrays differ or are
                    // empty, as Android delivers for an interrupted request.
                    // shouldShowRequestPermissionRationale is false after a denial the user asked
                    // not to see again, and that is the case that closes the activity.
                    if (mandatoryPermission.contains(permissions[i])
                            && grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        finish();
                        return;
                    }
                }
                // Only the two task steps are chosen here because only they call CheckPermissions.
                // needGet runs again and so rewrites its preference flag.
                if (needGet()) {
                    if (CheckPermissions())
                        new GetterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else if (needFirstContactImport()) {
                    if(CheckPermissions())
                        new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        }
    }

    /**
     * Check if a registration is required.
     *
     * @return true if registration is required, false otherwise.
     */
    private boolean needRegistration() {
        // Registration is needed when the stored nkey is missing or not exactly 32 characters
        // long, or when no phone_number_key is stored. The empty check comes first, so length() is
        // never called on null. Example: a 31-character nkey sends the user to registration.
        String nkey = ZenteraConfigurationManager.GetNkey(this);
        return StringUtils.isNullOrEmpty(nkey) || nkey.length() != 32 || StringUtils.isNullOrEmpty(ZenteraConfigurationManager.getPreferenceStringValue(this, "phone_number_key", null));
    }

    /**
     * Check if a get is required.
     *
     * @return true if get is required, false otherwise.
     */
    private boolean needGet() {
        // A missing configuration file means it must be fetched. The configuration-Found-For-Sip
        // flag is set as a side effect of the check itself, so calling this method changes stored
        // state.
        boolean mustGet = !ZenteraConfigurationManager.configurationFileExistes(this);
        if (mustGet)
            ZenteraConfigurationManager.setPreferenceBooleanValue(this, "configuration-Found-For-Sip", true);
        return mustGet;
    }

    /**
     * Check if the contact's import is required.
     *
     * @return true if the import is required, false otherwise.
     */
    private boolean needFirstContactImport() {
        // A missing contact_last_update reads as 0, so a fresh install counts as a first import,
        // while any positive timestamp skips it. Like needGet, a true result also sets
        // configuration-Found-For-Sip.
        boolean firstImport = ZenteraConfigurationManager.getPreferenceLongValue(this, "contact_last_update", 0L) <= 0L;
        if (firstImport)
            ZenteraConfigurationManager.setPreferenceBooleanValue(this, "configuration-Found-For-Sip", true);
        return firstImport;
    }

    /**
     * Downloads the configuration for the stored phone number key and saves it only when the
     * response body passes validation.
     */
    private class GetterTask extends ActionTask {
        public GetterTask() {
            // Loading, success and error texts used by ActionTask's dialogs.
            super(getString(R.string.get_configuration_file_loading), getString(R.string.get_configuration_completed), getString(R.string.get_configuration_error));
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean result = false;

            try {
                WebApiResult webApiResult = WebAPI.Get(FirstActivity.this, ZenteraConfigurationManager.getPreferenceStringValue(FirstActivity.this, "phone_number_key", null));
                // Success needs all three: HTTP 200, a valid body and a successful save. Any other
                // code or any thrown exception leaves result false, and an exception also skips
                // the debug log.
                if (webApiResult.code == 200) {
                    if (ZenteraConfigurationManager.isConfigurationFileValid(FirstActivity.this, webApiResult.body)) {
                        if (ZenteraConfigurationManager.saveConfigurationFile(FirstActivity.this, webApiResult.body.getBytes())) {
                            result = true;
                        } else
                            result = false;
                    } else
                        result = false;
                }
                Log.d(TAG, "GetterTask result " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final boolean finalResult = result;
            // The handler is set here and read in onPostExecute. AsyncTask makes this write
            // visible there. After a successful fetch, pressing OK chains the contact import;
            // after a failed fetch, pressing OK retries the fetch.
            handler = new DialogCallbackHandler() {
                @Override
                public void positiveAction() {
                    if (finalResult)
                        new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    else
                        new GetterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }

                @Override
                public void negativeAction() {
                }
            };

            return result;
        }
    }

    /**
     * Runs the first contact load and finishes the activity from its listener callback rather than
     * from onPostExecute.
     */
    private class ContactLoadTask extends ActionTask implements AsyncWrbAPIListener {
        public ContactLoadTask() {
            // No success or error text, since the base result dialog is never shown for this task.
            super(getString(R.string.contact_loading), null, null);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This task is passed as the listener, so the response comes back through onResponse.
            // doInBackground reports true whatever happens.
            ContactsManager.firstRubricaLoad(FirstActivity.this, this, null);
            return true;
        }

        /**
         * Overriding without calling super keeps the progress dialog open after doInBackground
         * returns, until onResponse dismisses it.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Nothing to do.
        }

        @Override
        public void onResponse(int code, String responseBody) {
            // A parse, diff or sync failure is only logged; the user still reaches the main tabs
            // below.
            try {
                Log.d(TAG, "onResponse " + responseBody);
                JSONObject jresult = new JSONObject(responseBody);
                ContactsManager.manageUserDiff(FirstActivity.this, jresult, null);
                Log.d(TAG, "Synchronize from ContactLoadTask");
                ContactsManager.Synchronize(FirstActivity.this, new ContactsManager.SendCompressedSyncListener(FirstActivity.this, null, 0), null, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Errors while dismissing are swallowed so that the navigation below still runs.
            try {
                if (mProgress != null && mProgress.isShowing())
                    mProgress.dismiss();
            } catch (Exception ex) {
            }

            Intent intent = new Intent(FirstActivity.this, MainTabsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Base for the setup tasks: shows the progress dialog before the work, then dismisses it and
     * shows a one-button dialog whose OK runs handler.
     */
    private abstract class ActionTask extends AsyncTask<Void, Boolean, Boolean> {
        private String actionMessage;
        private String successMessage;
        private String errorMessage;

        /**
         * Set by subclasses in doInBackground. If it stays null, the dialog's OK button only
         * closes the dialog.
         */
        protected DialogCallbackHandler handler;

        protected ActionTask(String actionMessage, String successMessage, String errorMessage) {
            this.actionMessage = actionMessage;
            this.errorMessage = errorMessage;
            this.successMessage = successMessage;
        }

        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(FirstActivity.this, getString(R.string.wait_label), actionMessage);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (mProgress != null && mProgress.isShowing())
                mProgress.dismiss();

            // success is unboxed here, so doInBackground must not return null.
            if (!success) {
                showDialog(getString(R.string.attention), errorMessage, handler, getString(android.R.string.ok));
            } else {
                showDialog(getString(R.string.attention), successMessage, handler, getString(android.R.string.ok));
            }
        }
    }

    /**
     * The alert is not cancelable, so back or outside taps cannot dismiss it and the OK button is
     * the only way out. Only positiveAction is wired to that button.
     */
    private void showDialog(String title, String msg, final DialogCallbackHandler handler, String labelOk) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton( labelOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler != null)
                            handler.positiveAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private interface DialogCallbackHandler {
        void positiveAction();

        void negativeAction();
    }
}
