/*
 * Shows and controls a remote connection session. On start it queries the session status, then
 * switches the screen between a credentials form, a connected view with traffic, uptime, link,
 * rate and balance, and a disconnected view that offers connect and sign-out. Each click listener
 * checks permissions and connectivity, then runs a RequestTask subclass on the thread pool. The
 * login, connect, disconnect and sign-out tasks all launch a fresh StatusRequestTask on success,
 * so the status task is the one place that redraws the screen. The signed-in username is kept in a
 * preference under "seamore-username" and read back for display.
 */
package zentera.application;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class SeamoreStatusActivity extends ZenteRaActivity {


    private static final String TAG = "SeamoreStatusActivity";


    /**
     * Login form container, visible only when the status call answers 404.
     */
    private LinearLayout mCreadentialsSections;
    private EditText mUserName;
    private EditText mPassoword;
    private Button mLoginButton;

    private TextView mLoggedUser;
    /**
     * Holds the user, balance and connection rows; shown for every status code except 404.
     */
    private LinearLayout mLoggedLayout;
    private TextView mBalance;
    /**
     * Each status result swaps its label, colour and listener: Disconnect when connected (200),
     * Connect otherwise. It has no listener until the first status result arrives.
     */
    private Button mDisconnectButton;

    private TextView mConnectionStatusValue;
    private TextView mConnectionTrafficValue;
    private TextView mConnectionTimeValue;
    /**
     * Hidden at every status refresh and shown again only in the disconnected state.
     */
    private TextView mSignOut;

    private LinearLayout mConnectionTrafficRow;
    private LinearLayout mConnectionTimeRow;

    private LinearLayout mConnectionLinkRow;
    private LinearLayout mConnectionRateRow;

    private TextView mConnectionLinkValue;
    private TextView mConnectionRateValue;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Enables the up arrow that onOptionsItemSelected handles.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.seamore_layout);


        // Views must be looked up before listeners are bound and before the status task touches
        // them in its onPostExecute.
        findViews();
        bindViews();

        // Running on the thread pool instead of AsyncTask's default serial executor means this
        // task does not queue behind other AsyncTasks in the process.
        new StatusRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private void findViews() {

        mUserName = (EditText) findViewById(R.id.username);
        mPassoword = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mCreadentialsSections = (LinearLayout) findViewById(R.id.credenzial_section);
        mLoggedLayout = (LinearLayout) findViewById(R.id.logged_layout);
        mLoggedUser = (TextView) findViewById(R.id.logged_user);
        mBalance = (TextView) findViewById(R.id.connection_balance);
        mDisconnectButton = (Button) findViewById(R.id.disconnect_button);
        mConnectionStatusValue = (TextView) findViewById(R.id.connection_status_value);
        mConnectionTrafficValue = (TextView) findViewById(R.id.connection_traffic_value);
        mConnectionTimeValue = (TextView) findViewById(R.id.connection_time_value);

        mConnectionLinkValue = (TextView) findViewById(R.id.connection_link_status_value);
        mConnectionRateValue = (TextView) findViewById(R.id.connection_rate_value);

        mConnectionTrafficRow = (LinearLayout) findViewById(R.id.connection_traffic_row);
        mConnectionTimeRow = (LinearLayout) findViewById(R.id.connection_time_row);
        mConnectionLinkRow = (LinearLayout) findViewById(R.id.connection_link_status_row);
        mConnectionRateRow = (LinearLayout) findViewById(R.id.connection_rate_row);

        mSignOut = (TextView) findViewById(R.id.sign_out);
            
    }

    private void bindViews() {

        // Only login and sign-out are bound here; the connect/disconnect button gets its listener
        // from the status result.
        mLoginButton.setOnClickListener(new LoginClickListener());
        mSignOut.setOnClickListener(new SignOutClickListener());

    }


    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // If checkPermissions returns false, the click does nothing further here. The checks
            // run in order: connectivity, then the username through Utils.verifiyMailAddress, then
            // a non-empty password. Only the first failing check shows a dialog, and the task
            // starts only when all of them pass.
            if (checkPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})) {

                if (!NetworkManager.isOnLine(SeamoreStatusActivity.this))
                    showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
                else if (!Utils.verifiyMailAddress(mUserName.getText().toString()))
                    showDialog(getString(R.string.attention), getString(R.string.username_incorrect), null, getString(android.R.string.ok));
                else if (StringUtils.isNullOrEmpty(mPassoword.getText().toString()))
                    showDialog(getString(R.string.attention), getString(R.string.password_incorrect), null, getString(android.R.string.ok));
                else
                    new LoginRequestTask(mUserName.getText().toString(), mPassoword.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Bound to the shared button only while the status code is 200.
     */
    private class DisconnectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (checkPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})) {
                if (!NetworkManager.isOnLine(SeamoreStatusActivity.this))
                    showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
                else
                    new DisconnectRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }
    }

    /**
     * Reachable only in the disconnected state, because the link is hidden otherwise.
     */
    private class SignOutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (checkPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})) {
                if (!NetworkManager.isOnLine(SeamoreStatusActivity.this))
                    showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
                else
                    new SignOutRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }
    }

    /**
     * Bound to the shared button when the status code is neither 200 nor 404; it starts a session
     * without asking for credentials.
     */
    private class ConnectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (checkPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})) {
                if (!NetworkManager.isOnLine(SeamoreStatusActivity.this))
                    showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
                else
                    new ConnectRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }

    private class SignOutRequestTask extends RequestTask {

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            try {

                // Same call as login, but with null username and password and flag 0 instead of 1.
                mWebApiResult = WebAPI.SeamoreSetCredentials(SeamoreStatusActivity.this,null,null,0);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // If the call threw, mWebApiResult is still the default object created in RequestTask,
            // so that object's code decides the outcome.
            if (mWebApiResult.code == -1)
                result = false;
            else
                result = true;


            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // This override does not call super, so on success the progress dialog stays up for
            // the StatusRequestTask that follows. That task's onPreExecute sees the dialog showing
            // and reuses it, and its super.onPostExecute dismisses it.
            if (!aBoolean) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
            } else {
                // The stored username is dropped only after the server call succeeds, so a failed
                // sign-out keeps the name in place.
                ZenteraConfigurationManager.removePreference(SeamoreStatusActivity.this,"seamore-username");
                new StatusRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class LoginRequestTask extends RequestTask {


        private String username;
        private String password;

        public LoginRequestTask(String username, String password) {

            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = true;

            try {

                // Flag 1 with real credentials. A -1 code returns false here, before the username
                // is saved or a session is started.
                mWebApiResult = WebAPI.SeamoreSetCredentials(SeamoreStatusActivity.this, username, password, 1);

                if (mWebApiResult.code == -1)
                    return false;

                // Saved before the session starts, so the name stays stored even if session start
                // then fails; the status view reads it back from this preference.
                ZenteraConfigurationManager.setPreferenceStringValues(SeamoreStatusActivity.this, "seamore-username", username);
                mWebApiResult = WebAPI.SeamoreStartSession(SeamoreStatusActivity.this);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // on exception the outcome follows the last result received
            if (mWebApiResult.code == -1)
                result = false;

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {


            // On success the progress dialog is left open for the chained status task to dismiss,
            // as in the other request tasks.
            if (!aBoolean) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
            } else {
                new StatusRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }

    private class ConnectRequestTask extends RequestTask {


        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            try {

                mWebApiResult = WebAPI.SeamoreStartSession(SeamoreStatusActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (mWebApiResult.code == -1)
                result = false;
            else
                result = true;


            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (!aBoolean) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
            } else {
                new StatusRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }


    private class DisconnectRequestTask extends RequestTask {


        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;
            try {

                // Any exception is discarded without logging, and the previous mWebApiResult then
                // decides the outcome.
                mWebApiResult = WebAPI.SeamoreStopSession(SeamoreStatusActivity.this);
            } catch (Exception e) {
            }

            // Unlike the other tasks, this one also counts a 500 code as failure, so a 500 shows
            // the generic error and skips the status refresh.
            if (mWebApiResult.code == -1 || mWebApiResult.code == 500)
                result = false;
            else
                result = true;


            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (!aBoolean) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
            } else {
                new StatusRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class StatusRequestTask extends RequestTask {


        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;

            try {

                mWebApiResult = WebAPI.SeamoreStatusSession(SeamoreStatusActivity.this);
            } catch (Exception e) {
                e.printStackTrace();

            }

            // Only -1 counts as failure. 404 and other non-200 codes still count as success and
            // are drawn as screen states in onPostExecute.
            if (mWebApiResult.code == -1)
                result = false;
            else
                result = true;

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The base handler dismisses the shared dialog and, on failure, shows the generic
            // error. The layout below is still updated in that case, and a -1 code falls into the
            // disconnected branch.
            super.onPostExecute(aBoolean);


            Log.d(TAG,"onPostExecute code "+mWebApiResult.code);


            mSignOut.setVisibility(View.GONE);

            // The code selects one of three states: 200 means connected, with details from the
            // JSON body; 404 brings back the login form; any other code, -1 included, means logged
            // in but disconnected.
            if (mWebApiResult.code == 200) {
                mCreadentialsSections.setVisibility(View.GONE);
                mLoggedLayout.setVisibility(View.VISIBLE);
                mConnectionTimeRow.setVisibility(View.VISIBLE);
                mConnectionTrafficRow.setVisibility(View.VISIBLE);


                mConnectionStatusValue.setText(getString(R.string.connected));
                mConnectionStatusValue.setTextColor(getResources().getColor(R.color.toctocapp_dark_green));
                mDisconnectButton.setText(getString(R.string.disconnect));
                mDisconnectButton.setBackgroundColor(getResources().getColor(R.color.toctocapp_red_secret_chat));
                mDisconnectButton.setOnClickListener(new DisconnectClickListener());

                mConnectionRateRow.setVisibility(View.VISIBLE);
                mConnectionLinkRow.setVisibility(View.VISIBLE);


                try {
                    // getDouble, getLong and getString throw on a missing or mistyped key. Such a
                    // throw skips every later field in this block: views set before it keep their
                    // new values, and the rest keep their old text.
                    JSONObject mJsonObject = new JSONObject(mWebApiResult.body);
                    Log.d(TAG, "mJsonObject " + mJsonObject);
                    mLoggedUser.setText(ZenteraConfigurationManager.getPreferenceStringValue(SeamoreStatusActivity.this, "seamore-username", null));

                    mConnectionTrafficValue.setText(formatTraffic(mJsonObject.getDouble("bytes")));

                    // duration is passed to formatUptime as a count of seconds.
                    mConnectionTimeValue.setText(formatUptime(mJsonObject.getLong("duration")));


                    boolean link = false;

                    // link_status has its own try, so a missing or non-integer value reads as not
                    // linked instead of aborting the block. Only the value 1 counts as linked.
                    try {
                        link = (mJsonObject.getInt("link_status") == 1) ? true : false;
                    } catch (Exception e) {

                    }


                    mConnectionLinkValue.setText(getString(link ? R.string.connected : R.string.disconnected));
                    mConnectionLinkValue.setTextColor(getResources().getColor(link ? R.color.toctocapp_dark_green : R.color.toctocapp_red_secret_chat));

                    // rate is inserted into the rate_value format string, and the balance is shown
                    // with a trailing dollar sign.
                    mConnectionRateValue.setText(getString(R.string.rate_value, mJsonObject.getString("rate")));
                    mBalance.setText(mJsonObject.getString("balance") + "$");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (mWebApiResult.code == 404) {
                // The 404 branch leaves the individual rows untouched, because the whole logged
                // layout is hidden.
                mCreadentialsSections.setVisibility(View.VISIBLE);
                mLoggedLayout.setVisibility(View.GONE);
            } else {

                // The lookup falls back to null when no name has been stored.
                mLoggedUser.setText(ZenteraConfigurationManager.getPreferenceStringValue(SeamoreStatusActivity.this, "seamore-username", null));

                mCreadentialsSections.setVisibility(View.GONE);
                mLoggedLayout.setVisibility(View.VISIBLE);
                mConnectionTimeRow.setVisibility(View.GONE);
                mConnectionTrafficRow.setVisibility(View.GONE);

                mConnectionStatusValue.setText(getString(R.string.disconnected));
                mConnectionStatusValue.setTextColor(getResources().getColor(R.color.toctocapp_red_secret_chat));
                mDisconnectButton.setText(getString(R.string.connect));
                mDisconnectButton.setBackgroundColor(getResources().getColor(R.color.toctocapp_dark_green));
                mDisconnectButton.setOnClickListener(new ConnectClickListener());
                mSignOut.setVisibility(View.VISIBLE);

                mConnectionLinkRow.setVisibility(View.GONE);
                mConnectionRateRow.setVisibility(View.GONE);
                // Cleared so that a balance from an earlier connected state does not stay on
                // screen.
                mBalance.setText("");

            }

        }
    }


    /**
     * Despite the parameter name, the value is a duration in seconds, split into hours, minutes
     * and seconds. For 3725: hours 1, minutes (3725-3600)/60 = 2, seconds 3725-3720 = 5, giving
     * "01:02:05". Hours are not capped at 24, and %02d only sets a minimum width, so 100 or more
     * hours print three digits.
     */
    private String formatUptime(long bytes) {
        int hours = (int) (bytes / 3600);
        int minutes = (int) ((bytes - (hours * 3600)) / 60);
        int seconds = (int) (bytes - (hours * 3600 + minutes * 60));

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Units are chosen by strict comparison with 1024-based limits. 1536 gives 1536/1024 =
     * "1.50KB", 3145728 gives "3.00MB", and exactly 1024 stays "1024B". Values at or below 1024
     * are truncated to an integer. String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    private String formatTraffic(double bytes) {

        double floatUnit = 1024.0;
        double MB = floatUnit * 1024;

        String size = null;

        if (bytes > MB) {
            double value = bytes / MB;
            size = String.format("%.2fMB", value);
        } else if (bytes > floatUnit) {
            double value = bytes / floatUnit;

            size = String.format("%.2fKB", value);
        } else {
            size = String.valueOf(Double.valueOf(bytes).intValue()) + "B";
        }


        return size;
    }


    /**
     * Base for every request task in this activity. Before the work it shows the activity's shared
     * progress dialog unless one is already up; afterwards it dismisses the dialog and shows a
     * generic error when doInBackground returned false.
     */
    private abstract class RequestTask extends AsyncTask<Void, Boolean, Boolean> {


        /**
         * Starts as a default object so the code checks after a thrown exception never see null.
         * Each task instance has its own result.
         */
        protected WebApiResult mWebApiResult = new WebApiResult();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that is already showing is reused, which keeps a chained StatusRequestTask
            // from stacking a second one.
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(SeamoreStatusActivity.this, getString(R.string.attention), getString(R.string.operation_in_progress));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if (!aBoolean) {
                showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // Home finishes the activity; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
