/*
 * Collects a country and phone number, checks runtime permissions, asks the user to confirm the
 * number, then registers it with the server in a background task before moving on to
 * ActivationActivity. Choosing a country stores its ISO code through ZenteraConfigurationManager
 * and sets the dial-prefix label, and every edit of the phone field re-validates the number to
 * show or hide the confirm menu item. Confirming runs registerAction, which first calls
 * CheckPermissions; if anything is missing the system request goes out and
 * onRequestPermissionsResult re-enters registerAction once all mandatory permissions are held.
 * While the activity is resumed, NSD discovery runs, and both its callback and a local broadcast
 * refresh the ship layout, which is visible only when the configured HTTP base URL differs from
 * the default.
 */
package zentera.application;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.network.nsd.NSDServiceResolvedHandler;
import zentera.application.network.nsd.NSDUtils;
import zentera.application.notifications.PushNotificationsUtility;
import zentera.application.utilis.Country;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Passes itself to NSDUtils.getInstance as the handler, so NSDServiceResolved is called back on
 * resolution.
 */
public class RegistrationActivity extends FragmentActivity implements NSDServiceResolvedHandler
{
    private static final String TAG = "RegistrationActivity";

    private ActionBar mActionBar;
    private ProgressDialog mProgress;
    /**
     * Obtained once in onCreate; Setup in onResume and TearDown in onPause limit discovery to the
     * time the activity is in the foreground.
     */
    private NSDUtils mNSDUtils;

    private Spinner countrySpinner;
    /**
     * Starts as the device locale's display country name and is used to preselect the spinner, so
     * it only matches when that name equals an entry of the Country list exactly; each spinner
     * selection replaces it.
     */
    private String selectedCountry;
    private TextView prefixCode;
    private EditText phoneText;
    private LinearLayout shipLayout;

    private ProgressBar actionProgressBar;
    private LinearLayout userLayout;
    private LinearLayout operationLayout;

    private MenuItem confirmMenuItem;

    /**
     * Optional permissions already requested once; CheckPermissions skips them afterwards, so a
     * denied optional permission is not asked for again until initPermissions clears this list.
     */
    private List<String> checkedPermission=new ArrayList<String>();
    /**
     * Optional permissions: requested once but never required for registration to continue.
     */
    private List<String> permissions=new ArrayList<String>();
    /**
     * Mandatory permissions: requested on every CheckPermissions call while missing, and all must
     * be granted before onRequestPermissionsResult resumes registration.
     */
    private List<String> mandatoryPermission=new ArrayList<String>();

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);

        mActionBar = getActionBar();

        // The display name depends on the locale language, which is why preselection can fail and
        // fall back to the spinner's default item.
        selectedCountry = Locale.getDefault().getDisplayCountry();
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        prefixCode = (TextView) findViewById(R.id.provisioning_prefix_code);
        phoneText=(EditText) findViewById(R.id.provisioning_phone_number_edit_text);
        phoneText.addTextChangedListener(new NumberTextWatcher());
        shipLayout=(LinearLayout)findViewById(R.id.ship_layout);
        actionProgressBar=(ProgressBar)findViewById(R.id.action_progress_bar);
        userLayout=(LinearLayout)findViewById(R.id.user_layout);
        operationLayout=(LinearLayout)findViewById(R.id.operation_layout);

        // Tints the spinner drawable white; any failure is swallowed so a missing drawable or
        // color cannot abort onCreate.
        try{
            actionProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.toctocapp_white), PorterDuff.Mode.SRC_IN);
        }catch(Exception e){}

        // Runs after prefixCode is bound because the selection listener writes to it.
        updateCountrySpinner();

        mNSDUtils=NSDUtils.getInstance(this,this);

        // Called from onCreate, so a recreated activity starts with empty lists and asks optional
        // permissions again.
        initPermissions();

    }


    /**
     * Lists are cleared first so repeated calls never duplicate entries.
     */
    private void initPermissions()
    {
        mandatoryPermission.clear();
        checkedPermission.clear();
        permissions.clear();

        mandatoryPermission.addAll(Arrays.asList(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                "android.permission.CONFIGURE_SIP",
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE
        ));

        permissions.addAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.VIBRATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.USE_SIP,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.BROADCAST_STICKY,
                Manifest.permission.READ_SYNC_SETTINGS,
                Manifest.permission.WRITE_SYNC_SETTINGS,
                Manifest.permission.GET_ACCOUNTS
        ));

    }

    /**
     * Returns true only when nothing is missing; otherwise it sends one request for the combined
     * list and returns false, so the caller stops and the flow continues in
     * onRequestPermissionsResult. Example: if READ_CONTACTS and CAMERA are both missing, the first
     * call requests both; a second call while both are still missing requests only READ_CONTACTS,
     * since CAMERA is now in checkedPermission.
     */
    private boolean CheckPermissions()
    {
        boolean permissionsGranted=true;
        List<String> permissionsList = new ArrayList<String>();

        for (String perm: mandatoryPermission)
        {
            if (ContextCompat.checkSelfPermission(this,perm) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(perm);
            }
        }


        for (String perm: permissions)
        {
            // The checkedPermission test comes first, so an optional permission is marked and
            // asked for at most once per initPermissions.
            if (!checkedPermission.contains(perm) && ContextCompat.checkSelfPermission(this,perm) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(perm);
                checkedPermission.add(perm);
            }
        }


        if(!permissionsList.isEmpty())
        {
            permissionsGranted=false;
            // The request code is how onRequestPermissionsResult recognises this request.
            ActivityCompat.requestPermissions(this,permissionsList.toArray(new String[permissionsList.size()]), ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }


        return permissionsGranted;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE:
                // Registration resumes only when every mandatory permission is now granted, so a
                // denial returns the user to the form instead of prompting again. Optional denials
                // do not block it.
                for (String perm: mandatoryPermission)
                {
                    // Reads the current grant state instead of grantResults, so permissions
                    // granted earlier also count.
                    if (ContextCompat.checkSelfPermission(this,perm) != PackageManager.PERMISSION_GRANTED)
                        return;
                }
                registerAction();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the adapter from the Country list and preselects selectedCountry when found; an index
     * of -1 skips setSelection and leaves the spinner's default selection.
     */
    private void updateCountrySpinner()
    {
        Country country = Country.getInstance();

        List<String> countries = new ArrayList<String>();
        countries.addAll(country.getCountries());
        int index = countries.indexOf(selectedCountry);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(dataAdapter);

        if (index >= 0) {
            countrySpinner.setSelection(index);
        }

        countrySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.d(TAG, "onItemSelected position " + pos);
                String name = parent.getItemAtPosition(pos).toString();
                selectedCountry = name;

                Country country = Country.getInstance();
                // The ISO code is what gets persisted; the display name itself is stored only in
                // selectedCountry.
                String iso = country.getIso(name);
                Log.d(TAG, "iso " + iso);
                updateISO(iso);

                String code = country.getCode(name);
                // Rewrites the closed spinner's text to include the dial code, e.g. a country with
                // code 39 shows as "Name (+39)"; errors are ignored because child 0 may be missing
                // or not a TextView.
                try {
                    ((TextView) parent.getChildAt(0)).setText(name + " (+" + code + ")");
                } catch (Exception e) {
                }
                // The label shows the code with a plus sign, e.g. "+39"; onNothingSelected empties
                // it.
                prefixCode.setText("+" + code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                prefixCode.setText("");
            }
        });
    }

    /**
     * The only place in this activity that writes the country ISO to the configuration.
     */
    private void updateISO(String iso)
    {
        ZenteraConfigurationManager.setCountry(this, iso);
    }

    /**
     * With no super call the back button does nothing, so the user cannot leave registration this
     * way.
     */
    @Override
    public void onBackPressed() {
        // Do not call super
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // A failure in the Play Services check, icon update or receiver registration is only
            // logged, and the remaining steps in the try block are skipped.
            PushNotificationsUtility.getInstance().checkPlayServices(this);
            updateShipIcon();
            // Registered here and unregistered in onPause, so broadcasts are handled only while
            // resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(nsdReceiver,new IntentFilter("event-nsd-service-resolved"));
        }catch(Exception ex)
        {
            Log.e(TAG,"onResume Exception " + ex.getLocalizedMessage());
        }

        // Kept outside the try block so NSD setup runs even if the steps above threw.
        mNSDUtils.Setup(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors Setup in onResume; the receiver is removed right after.
        mNSDUtils.TearDown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nsdReceiver);
    }

    /**
     * Posts its work to the UI thread because it is also reached from NSD and broadcast callbacks;
     * any exception, such as a null configured URL, is logged.
     */
    private void updateShipIcon()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mOldHTTPBaseURL = ZenteraConfigurationManager.getHTTPBaseURL(RegistrationActivity.this);
                    String mDefaultHTTPBaseURL = ZenteraConfigurationManager.getHTTPBaseURLDefault();
                    if (mOldHTTPBaseURL.equals(mDefaultHTTPBaseURL))
                        shipLayout.setVisibility(View.GONE);
                    else
                        shipLayout.setVisibility(View.VISIBLE);
                }catch (Exception ex)
                {
                    Log.e(TAG,"updateShipIcon Exception " + ex.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
        confirmMenuItem = menu.findItem(R.id.menu_confirm);
        // Sets the confirm item's visibility straight away from whatever is already typed.
        updateOptionMenu();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both null checks are needed because the text watcher can fire before the menu has been
     * created.
     */
    private void updateOptionMenu()
    {
        if(null!=confirmMenuItem && null!=phoneText )
        {
            // The confirm item is visible exactly while the typed number passes
            // Utils.verifiyPhoneNumber.
            confirmMenuItem.setVisible(Utils.verifiyPhoneNumber(this, phoneText.getText().toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.menu_confirm:
                registerAction();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Entered from the confirm item and from the permission result; checks run in order:
     * permissions, connectivity, number validity, then a yes/no confirmation dialog.
     */
    private void registerAction()
    {

        if(CheckPermissions())
        {
            if (!NetworkManager.isOnLine(this))
                showErrorDialog(getString(R.string.networking_needed));
            else if (!Utils.verifiyPhoneNumber(this, phoneText.getText().toString()))
                showErrorDialog(getString(R.string.provisioning_error_phone_number));
            else {
                ZenteRaActivity.DialogCallbackHandler handler = new ZenteRaActivity.DialogCallbackHandler() {
                    @Override
                    public void positiveAction() {
                        Utils.hideKeyboard(phoneText);
                        // The thread-pool executor lets the task run alongside other AsyncTasks
                        // instead of queueing on the default serial executor.
                        new RegisterTask(phoneText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                    @Override
                    public void negativeAction() {
                    }
                };

                // Converts to E.164 and back so the confirmation dialog shows the number in its
                // normalized form rather than as typed.
                String E164 = Utils.phoneToE164(this, phoneText.getText().toString());
                String numer = Utils.E164ToPhone(this, E164);

                // The question is the title and the number the message; the "no" button's handler
                // does nothing, so the user simply stays on the form.
                showDialog(getString(R.string.is_your_correct_number),numer,handler,getString(android.R.string.yes),true);
            }
        }

    }

    /**
     * Non-cancelable dialog whose OK button only closes it.
     */
    private void showErrorDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.attention));
        builder.setMessage(msg);

        builder.setCancelable(false);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null handler is allowed; the buttons then just dismiss the dialog.
     */
    public void showDialog(String title, String msg,final ZenteRaActivity.DialogCallbackHandler handler,String buttonLabel, boolean showNegativeButton)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);

        // Not cancelable, so the user must press one of the buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                if(handler!=null)
                    handler.positiveAction();
            }
        });

        if (showNegativeButton)
        {
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(handler!=null)
                        handler.negativeAction();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called by NSDUtils and by nsdReceiver; both paths end in updateShipIcon on the UI thread.
     */
    @Override
    public void NSDServiceResolved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateShipIcon();
            }
        });
    }

    /**
     * Forwards the local "event-nsd-service-resolved" broadcast to NSDServiceResolved; exceptions
     * are dropped.
     */
    private BroadcastReceiver nsdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NSDServiceResolved();
            } catch (Exception e) {
            }
        }
    };


    /**
     * Only afterTextChanged does work, re-evaluating the confirm item after every edit; errors
     * there are ignored.
     */
    private class NumberTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                updateOptionMenu();
            }catch(Exception e){

            }
        }
    }

    /**
     * Result is true only when the server answered with status 200; any other status or an
     * exception gives false.
     */
    private class RegisterTask  extends AsyncTask<Void, Boolean, Boolean> {

        private String insertedPhoneE164;

        public RegisterTask(String insertedPhone)
        {
            // Converted once at construction on the UI thread, and the same E.164 value is both
            // sent to the server and passed to ActivationActivity.
            insertedPhoneE164=Utils.phoneToE164(RegistrationActivity.this,insertedPhone);
        }

        @Override
        protected void onPreExecute()
        {
            // Hides the action bar and form and shows the operation layout while the request runs;
            // onPostExecute reverses this on failure.
            mActionBar.hide();
            userLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean registerAction=false;

             try
            {
                // Any status other than 200, for example 500, leaves registerAction false.
                int status = WebAPI.Register(RegistrationActivity.this,insertedPhoneE164);
                if(status==200)
                    registerAction=true;
                else
                    registerAction=false;
                // Zentera contacts are removed whatever the status is, but this is skipped if
                // Register throws.
                ContactsManager.deleteAllZenteraContactsInBook(RegistrationActivity.this);

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return registerAction;
        }

        /**
         * Runs on the UI thread, so it can restore the form or start the next activity directly.
         */
        protected void onPostExecute(Boolean result)
        {
            if(mProgress!=null && mProgress.isShowing())
                mProgress.dismiss();

            if(!result)
            {
                mActionBar.show();
                showErrorDialog(getString(R.string.provisioning_error_registration_web_request));
                userLayout.setVisibility(View.VISIBLE);
                operationLayout.setVisibility(View.GONE);

            }else{
                Intent intent = new Intent(RegistrationActivity.this, ActivationActivity.class);
                // The number is passed under the key "extra-phone-number" in E.164 form, not as
                // typed.
                intent.putExtra("extra-phone-number", insertedPhoneE164);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so the user does not return
                // to it from activation.
                finish();
            }
        }

    }

}
