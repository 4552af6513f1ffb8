/*
 * Walks a phone number through PIN activation. The PIN comes from the keyboard or from a local
 * "received-sms" broadcast. Confirming runs a chain of background tasks: ActivationTask stores the
 * nkey, GetterTask saves the configuration file, and ContactLoadTask loads contacts and then opens
 * MainTabsActivity. While the user waits, a shared Timer moves a "call me" button through stages 1
 * to 3. NSD resolution events re-check whether the HTTP base URL is the default and swap between
 * the call-me layout and the ship layout. The received flag and requestCallTimer are shared by the
 * receivers, the timer tasks and the activation path.
 */
package zentera.application;

import android.Manifest;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.MyImageDownloaderTask;
import zentera.application.network.AsyncWrbAPIListener;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.network.nsd.NSDServiceResolvedHandler;
import zentera.application.network.nsd.NSDUtils;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.application.utilis.sms.SmsListener;

public class ActivationActivity extends FragmentActivity implements NSDServiceResolvedHandler {

	private final static String TAG = "ActivationActivity";

	/**
	 * Single timer that runs every CallMeTimerTask stage. Once it is cancelled (after a successful
	 * activation, or in ship mode), no stage runs again.
	 */
	private Timer requestCallTimer;
	private MenuItem confirmMenuItem;
	private CustomReverseCountChronometer callYouChronometer;
	private Button callMeButton;
	private TextView callMeTextView;	
	private CustomReverseCountChronometer callMeChronometer;
	private TextView activationText;
	private TextView activationSubText;
	private LinearLayout mChronometerWrapper;
	private LinearLayout callYouLayout;
	private EditText insertPin;
	private ProgressDialog mProgress;
	/**
	 * Becomes true when a PIN is submitted, so a later SMS broadcast neither overwrites the field
	 * nor submits a second time.
	 */
	private boolean received = false;
	private String phoneNumber;
	private SmsListener mSmsListener;

	private LinearLayout shipWrapper;
    private ActionBar mActionBar;
    private ProgressBar actionProgressBar;
    private LinearLayout userLayout;
    private LinearLayout operationLayout;
    private TextView operationLabel;
    
    private NSDUtils mNSDUtils;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_layout);
	    mActionBar = getActionBar();

		phoneNumber = getIntent().getStringExtra("extra-phone-number");
		
		// Must exist before bindViews(), which schedules the first call-me stage on it.
		requestCallTimer = new Timer();
		
		findViews();
		bindViews();
		
		// This activity is passed as the NSDServiceResolvedHandler, so resolved services reach
		// NSDServiceResolved() directly as well as through nsdReceiver.
		mNSDUtils = NSDUtils.getInstance(this, this);
	}

	private void findViews() {
		activationText = (TextView) findViewById(R.id.activation_text);
		callMeChronometer = (CustomReverseCountChronometer) findViewById(R.id.call_me_chronometer);
		shipWrapper = (LinearLayout) findViewById(R.id.ship_wrapper);
		mChronometerWrapper = (LinearLayout) findViewById(R.id.chronometer_call_me_wrapper);
		activationSubText = (TextView) findViewById(R.id.activation_sub_text);
		insertPin = (EditText) findViewById(R.id.provisioning_insert_pin_edit_text);
		callMeButton = (Button) findViewById(R.id.call_me_button);
		callMeTextView = (TextView) findViewById(R.id.call_me_text);
		callYouLayout = (LinearLayout) findViewById(R.id.chronometer_call_you_wrapper);
		callYouChronometer = (CustomReverseCountChronometer) findViewById(R.id.call_you_chronometer);
		
		actionProgressBar = (ProgressBar) findViewById(R.id.action_progress_bar);
		userLayout = (LinearLayout) findViewById(R.id.user_layout);
		operationLayout = (LinearLayout) findViewById(R.id.operation_layout);
		operationLabel = (TextView) findViewById(R.id.action_label);
		
		// Tinting is best effort: any failure is swallowed and the bar keeps its default drawable
		// colour.
		try {
			actionProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.toctocapp_white), PorterDuff.Mode.SRC_IN);
		}
		catch (Exception e) {}		
	}

	/**
	 * Wires the PIN field and SMS receiver, then starts the first countdown and schedules stage 1
	 * to fire after the same timeout.
	 */
	private void bindViews() {
		mSmsListener = new SmsListener();
		insertPin.addTextChangedListener(new PinTextChangeListener());
		// This receiver is registered here and removed only in onDestroy, so it keeps listening
		// while paused, unlike the system SMS receiver registered in onResume.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSmsBroadcastReceiver, new IntentFilter("received-sms"));

		updateOptionsMenu();
		callMeChronometer.start();
		int callTimeTimeout = getResources().getInteger(R.integer.activation_call_timeout);
		// Timer delays are in milliseconds, so stage 1 shows the call-me button
		// activation_call_timeout ms after the screen opens.
		requestCallTimer.schedule(new CallMeTimerTask(1), callTimeTimeout);
	}
        
    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks for
     * just the missing ones and returns false, so that confirm attempt stops there. For example,
     * if only READ_CONTACTS is denied, a one-element array is requested.
     */
    private boolean CheckPermissions() {
        
       String[] permissions = { 
               Manifest.permission.INTERNET,
               Manifest.permission.ACCESS_WIFI_STATE,
               Manifest.permission.ACCESS_NETWORK_STATE, 
               "android.permission.CONFIGURE_SIP",
               Manifest.permission.READ_CONTACTS,
               Manifest.permission.WRITE_CONTACTS,
               Manifest.permission.READ_PHONE_STATE
       };
       
       List<String> permissionsList = new ArrayList<String>();

       for (String s : permissions) {
           if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
               permissionsList.add(s);
           }
       }
        
       if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
            return false;
       }
       else 
        return true;
   }    

	@Override
	protected void onResume() {
		super.onResume();
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			registerReceiver(mSmsListener, filter);
			LocalBroadcastManager.getInstance(this).registerReceiver(nsdReceiver, new IntentFilter("event-nsd-service-resolved"));
			updateShipIcon();

		}
		catch (Exception ex) {
			Log.e(TAG,"onResume Exception " + ex.getLocalizedMessage());
		}

		// Runs outside the try block, so NSD setup happens even if a receiver registration above
		// threw.
		mNSDUtils.Setup(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(mSmsListener);
			// NSD is torn down on every pause and set up again in onResume, matching the
			// nsdReceiver registration lifetime.
			mNSDUtils.TearDown();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(nsdReceiver);
		}
		catch (Exception ex) {
			Log.e(TAG,"onPause Exception " + ex.getLocalizedMessage());
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSmsBroadcastReceiver);
		super.onDestroy();
	}

    /**
     * Left empty so the back key cannot leave the activation screen.
     */
    @Override
    public void onBackPressed() {
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
    	confirmMenuItem = menu.findItem(R.id.menu_confirm);
        // The menu can be created after the user has already typed a PIN, so visibility is
        // recomputed here.
        updateOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Confirm shows only when the PIN has at least 4 characters: "123" hides it, "1234" shows it.
     * The null check covers calls from bindViews that happen before the menu exists.
     */
    private void updateOptionsMenu() {
    	if (insertPin != null && confirmMenuItem != null) {
    		confirmMenuItem.setVisible(insertPin.length() >= 4);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_confirm: {
                confirmClickListener();
                result = true;
                break;						
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;				
            }
        }
        
        return result;
    }

    /**
     * A base URL equal to the default selects the normal call-me layout. Any other URL selects the
     * ship layout, hides every call control and cancels the timer so no pending stage can show
     * them again. The work is posted to the UI thread because NSD callbacks may arrive on another
     * thread.
     */
    private void updateShipIcon() {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				try {
					if (ZenteraConfigurationManager.getHTTPBaseURL(ActivationActivity.this).equals(ZenteraConfigurationManager.getHTTPBaseURLDefault())) {	                    	
						shipWrapper.setVisibility(View.GONE);
						mChronometerWrapper.setVisibility(View.VISIBLE);
						callMeTextView.setVisibility(View.VISIBLE);
						activationText.setText(R.string.activation_text);
						activationSubText.setVisibility(View.VISIBLE);
					}
					else {
						activationText.setText(R.string.activation_text_ship);
						mChronometerWrapper.setVisibility(View.GONE);
						callYouLayout.setVisibility(View.GONE);
						shipWrapper.setVisibility(View.VISIBLE);
						callMeTextView.setVisibility(View.GONE);
						activationSubText.setVisibility(View.GONE);
						callMeButton.setVisibility(View.GONE);
						requestCallTimer.cancel();
					}
				}
				catch (Exception ex) {
					Log.e(TAG,"updateShipIcon Exception " + ex.getLocalizedMessage());
				}
			}
		});
    }
	/**
	 * Runs the permission check and the network check first. Only then is the current PIN text
	 * handed to ActivationTask on the thread-pool executor.
	 */
	private void confirmClickListener() {
		if (CheckPermissions()) {
			if (!NetworkManager.isOnLine(this)) {
				showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			}
			else {
				// Set before the task starts so an SMS that arrives during activation cannot
				// trigger a second submission.
				received = true;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.hideKeyboard(insertPin);
					}
				});
				new ActivationTask(insertPin.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}

	/**
	 * The dialog is not cancelable, so only its single button closes it. A null handler means the
	 * button just dismisses it; only positiveAction is ever invoked.
	 */
	private void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (handler != null) {
					handler.positiveAction();
				}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	private interface DialogCallbackHandler {
		public void positiveAction();
		public void negativeAction();		
	}
	
	/**
	 * Accepts the first "pin" extra that arrives while nothing has been submitted yet. Setting the
	 * text fires PinTextChangeListener, which updates the menu, and then submits. Exceptions are
	 * swallowed.
	 */
	private BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();
				if (action.equals("received-sms")) {
					String pin = intent.getStringExtra("pin");
					if (pin != null && !received) {
						received = true;
						insertPin.setText(pin);
						confirmClickListener();	
					}
				}
			}
			catch (Exception ex) {
			}
		}
	};
	
	/**
	 * Keeps the confirm menu item in step with the PIN length after every edit.
	 */
	private class PinTextChangeListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			updateOptionsMenu();			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {		
		}

	}

	/**
	 * One stage of the call-me escalation. It runs on the timer thread, so every view change is
	 * posted to the UI thread. Each stage attaches a CallMeClickListener carrying the same stage
	 * number.
	 */
	private class CallMeTimerTask extends TimerTask {

		private int time;
		
		public CallMeTimerTask(int time) {
			super();
			this.time = time;
		}
		@Override
		public void run() {
			ActivationActivity.this.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					callMeChronometer.stop();
					callMeChronometer.setVisibility(View.GONE);
					callMeButton.setOnClickListener(new CallMeClickListener(time));
					callMeButton.setTextColor(getResources().getColor(R.color.toctocapp_dark_grey));
					callMeButton.setBackgroundColor(getResources().getColor(R.color.toctocapp_white));
					// Stage 1 is the first time the button is made visible. Stages 2 and 3 only
					// change its text, because it is already shown.
					if (time == 1) {						
						callMeButton.setVisibility(View.VISIBLE);
						callMeTextView.setText(R.string.call_me_text);
						callMeTextView.setTextColor(getResources().getColor(R.color.toctocapp_secondary_grey));
						callMeButton.setText(R.string.call_me);	
						callYouLayout.setVisibility(View.GONE);
					}
					else if (time == 2) {
						callMeButton.setText(R.string.call_me_again);
						callMeTextView.setText(R.string.call_me_second_text);
						callMeTextView.setTextColor(getResources().getColor(R.color.toctocapp_orange));
						callYouLayout.setVisibility(View.GONE);
					}
					else if (time == 3) {
						callMeButton.setText(R.string.support_request);	
						callMeTextView.setText(R.string.call_me_second_text);
						callMeTextView.setTextColor(getResources().getColor(R.color.toctocapp_orange));
						callYouLayout.setVisibility(View.GONE);
					}
					
				}
			});

		}

	}

	/**
	 * Handles a press of the call-me button for a given stage. For example, pressing at stage 1
	 * requests a call and schedules stage 2, and pressing at stage 2 schedules stage 3.
	 */
	private class CallMeClickListener implements View.OnClickListener {

		private int time;

		public CallMeClickListener(int time) {
			super();
			this.time = time;
		}
		@Override
		public void onClick(View v) {
			if (!NetworkManager.isOnLine(ActivationActivity.this)) {
				showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			}
			else if (time == 3) {
				// The E.164 number is converted to display form before it is put into the mail
				// subject and body.
				String dispPhoneNumber = Utils.E164ToPhone(ActivationActivity.this, phoneNumber);
				String subject = "PIN CODE REQUEST FOR " + dispPhoneNumber;
				String text = "I didn't receive pin code for number " + dispPhoneNumber;
				String emailAddress = getString(R.string.support_address);
				Utils.sendMail(ActivationActivity.this, subject, text, emailAddress, null);
			}
			else {
				// Detaching the listener blocks repeated call requests until the next stage
				// attaches a new one.
				callMeButton.setOnClickListener(null);
				callMeButton.setTextColor(getResources().getColor(R.color.toctocapp_white));
				callMeButton.setBackgroundColor(getResources().getColor(R.color.toctocapp_orange));
				callYouLayout.setVisibility(View.VISIBLE);
				// The visible countdown uses the same timeout as the next timer stage, so both end
				// together.
				callYouChronometer.setStartCount(getResources().getInteger(R.integer.activation_call_timeout));
				callYouChronometer.start();
				WebAPI.PincodeCallRequest(ActivationActivity.this, phoneNumber, null);
				int callTimeTimeout = getResources().getInteger(R.integer.activation_call_timeout);

				// Schedules the next stage, time + 1, after another activation_call_timeout ms.
				requestCallTimer.schedule(new CallMeTimerTask(time + 1), callTimeTimeout);
			}
		}

	}
	
	/**
	 * Base for the chained background steps. onPreExecute hides the action bar and user controls
	 * and shows the step's label. onPostExecute restores the controls and shows errorMessage on
	 * failure, or starts nextTask on success.
	 */
	abstract private class ActionTask extends AsyncTask<Void, Boolean, Boolean> {
		
		private String actionMessage;
		private String errorMessage;
		private String successMessage;
		
		/**
		 * Assigned by the subclass in doInBackground and read in onPostExecute. AsyncTask runs
		 * onPostExecute after doInBackground returns, so the value is in place by then.
		 */
		protected AsyncTask nextTask;
		
		protected ActionTask(String actionMessage, String successMessage, String errorMessage) {
			this.actionMessage = actionMessage;
			this.errorMessage = errorMessage;
			this.successMessage = successMessage;
			
		}
		@Override
		protected void onPreExecute() {
			mActionBar.hide();
			userLayout.setVisibility(View.GONE);
			operationLayout.setVisibility(View.VISIBLE);
			operationLabel.setText(actionMessage);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			if (!result) {
				mActionBar.show();
				userLayout.setVisibility(View.VISIBLE);
				operationLayout.setVisibility(View.GONE);
				
				showDialog(getString(R.string.attention),
						errorMessage,
						null,
						getString(android.R.string.ok));
			}
			else if (nextTask != null) {
			    nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}
	
	/**
	 * Sends the phone number and PIN, and stores the returned nkey when it looks valid.
	 */
	private class ActivationTask extends ActionTask {

		private String pin;
		
		public ActivationTask(String pin) {
			super(getString(R.string.activating),
					getString(R.string.activation_completed),
					getString(R.string.nkey_error_message));
			this.pin = pin;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			try {
				String nkey = null;
				WebApiResult apiResult = WebAPI.Activate(ActivationActivity.this, phoneNumber, pin);			
				if (apiResult.code == 200) {
					nkey = apiResult.body;				
				}

				// Only an HTTP 200 body of exactly 32 characters counts as success. A 200 response
				// with a 31-character body returns false and leads to the nkey error dialog.
				if (!StringUtils.isNullOrEmpty(nkey) && nkey.length() == 32) {				
					result = true;
				}

				if (result) {
					// The phone number is saved under "phone_number_key" only alongside a valid
					// nkey.
					ZenteraConfigurationManager.setNkey(ActivationActivity.this, nkey);
					ZenteraConfigurationManager.setPreferenceStringValues(ActivationActivity.this, "phone_number_key", phoneNumber);
				}
			}
			catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}
			// Set whatever the result; the base onPostExecute starts it only when result is true.
			nextTask = new GetterTask();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// After a successful activation the call-me flow is stopped and its controls are
				// hidden before the next step runs.
				if (result) {				
					requestCallTimer.cancel();

					callMeButton.setVisibility(View.GONE);
					callMeTextView.setVisibility(View.GONE);
					callYouLayout.setVisibility(View.GONE);
				}
			}
			catch (Exception ex) {
				Log.e(TAG,"Activation onPostExecute Exception " + ex.getLocalizedMessage());		
			}
			// Called after the cleanup above; it shows the error dialog or starts GetterTask.
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Downloads the configuration for the phone number and saves it only if
	 * ZenteraConfigurationManager accepts it as valid.
	 */
	private class GetterTask extends ActionTask {

		public GetterTask() {
			super(getString(R.string.get_configuration_file_loading), 
					getString(R.string.get_configuration_completed), 
					getString(R.string.get_configuration_error));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Leggo il file di configurazione e nel caso in cui sia valido, lo salvo.
				WebApiResult webAPIResult = WebAPI.Get(ActivationActivity.this, phoneNumber);
				// A non-200 response or an invalid file leaves result false, so the chain stops
				// with get_configuration_error.
				if (webAPIResult.code == 200) {
					if (ZenteraConfigurationManager.isConfigurationFileValid(ActivationActivity.this, webAPIResult.body)) {
						if (ZenteraConfigurationManager.saveConfigurationFile(ActivationActivity.this, webAPIResult.body.getBytes())) {
        						result = true;
						}
						else {
						    result = false;
						}
					}
				}
				Log.d(TAG, "GetterTask result " + result);

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// ContactLoadTask is prepared unconditionally and runs only on success.
			nextTask = new ContactLoadTask();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Image downloading starts on BaseApplication.IMAGE_EXECUTOR after the base handling,
			// whether the configuration step succeeded or not.
			new MyImageDownloaderTask(ActivationActivity.this).executeOnExecutor(BaseApplication.IMAGE_EXECUTOR, (Void[]) null);
		}
		
	}
	
	/**
	 * Last step of the chain. It starts the first contact load with itself as listener and always
	 * reports true. The real completion happens in onResponse.
	 */
	private class ContactLoadTask extends ActionTask implements AsyncWrbAPIListener {

		public ContactLoadTask() {
			super(getString(R.string.contact_loading), null, null);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			//caricare i contatti con il Web Api.
			ContactsManager.firstRubricaLoad(ActivationActivity.this, this, null);
			return true;
		}
		
		@Override
		public void onResponse(int statusCode, String result) {

			try {
				Log.d(TAG,"onResponse " + result);
				
				// The response body must be a JSON object. If parsing or synchronising throws, the
				// error is only printed and navigation below still happens.
				JSONObject jo = new JSONObject(result);

				ContactsManager.manageUserDiff(ActivationActivity.this, jo, null);
				
				Log.d(TAG,"Synchronize from ContactLoadTask");
				ContactsManager.Synchronize(ActivationActivity.this, new ContactsManager.SendCompressedSyncListener(ActivationActivity.this, null, 0), null, false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try {	
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();			
				}			
			}
			catch(Exception e) {
				
			}

			// Opens the main tabs and finishes this activity, so it is not left behind in the back
			// stack.
			Intent intent = new Intent(ActivationActivity.this, MainTabsActivity.class);
			startActivity(intent);
			finish();

		}

		/**
		 * The empty override stops the base onPostExecute from running, so the operation layout
		 * stays visible until onResponse navigates away.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		}
		
	}
	
	/**
	 * Any "event-nsd-service-resolved" broadcast refreshes the layout; exceptions are ignored.
	 */
	private BroadcastReceiver nsdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				NSDServiceResolved();	
			}
			catch (Exception ex) {
			}
		}
	};

	/**
	 * Both the NSDUtils callback and nsdReceiver lead here to re-check which server is configured.
	 */
	@Override
	public void NSDServiceResolved() {	 
		updateShipIcon();
		
	}	
	
}
