/*
 * Lets the user register a SIP alias with a web service and remove it again, showing an already
 * stored alias as read-only. onCreate finds the views, loads the profile image and fills the alias
 * field from MyProfile. The action bar's confirm item validates the typed alias, and its remove
 * item appears only when isRegistered holds. Both actions check connectivity first, then run an
 * AsyncTask on the thread pool executor: doInBackground calls WebAPI and, on success, updates
 * MyProfile and restarts the SIP service, while onPostExecute closes the shared progress dialog
 * and reports the outcome.
 */
package zentera.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.mood.MyProfile;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class RegisterSipActivity extends ZenteRaActivity {

	private static final String TAG = "RegisterSipActivity";

	private String sipUsername;
	private EditText sipUsernameET;
	private ImageView question;


	private Bitmap profileImage;
	private ImageView myProfileImage;

	// -----------------------------------------------------------------------------------------------------------------
	// [ACTIVITY METHODS]
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.register_sip);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		findViews();

		question.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(getString(R.string.info), getString(R.string.sip_hosting_description), null, getString(android.R.string.ok));
			}
		});

	}

	private void findViews() {
		sipUsernameET = (EditText) findViewById(R.id.sip_username_);
		question = (ImageView) findViewById(R.id.sip_question);
		myProfileImage = (ImageView) findViewById(R.id.my_profile_img);
		// The profile image is read from the shared media location, so the header shows whatever
		// picture was last saved there, if any.
		loadProfileImage(FileSystemUtils.getMediaFileUri(this, "ZenteRaProfileImage", "MyProfileImage.jpg"));
		initValue();
	}

	private void initValue() {

		String lastSipAlias = MyProfile.getInstance(this).getSipHosting();

		sipUsernameET.setEnabled(true);
		// A stored alias counts as registered only when it is non-empty and differs from the phone
		// number; only then is it shown and the field locked. For example, an alias equal to the
		// phone number leaves the field empty and editable.
		if (!StringUtils.isNullOrEmpty(lastSipAlias) && !lastSipAlias.equals(ZenteraConfigurationManager.getPhoneNumber(this))) {
			sipUsernameET.setText(lastSipAlias);
			sipUsernameET.setEnabled(false);
		}

	}

	private void loadProfileImage(Uri selectedImageUri) {
		try {

			// Recycling the previous bitmap before a new one replaces it releases its pixel
			// memory; the field is reassigned below.
			if (profileImage != null)
				profileImage.recycle();

			if (selectedImageUri != null) {

				float rotation = 0;

				Log.d(TAG, "Imamgine del profilo rotation " + rotation);

				// The image is read bounded by profile_image_size in both dimensions; a null
				// result leaves the view's current image unchanged.
				profileImage = ImageManager.readImage(this, selectedImageUri, getResources().getDimensionPixelSize(R.dimen.profile_image_size),
						getResources().getDimensionPixelSize(R.dimen.profile_image_size));

				if (rotation != 0 && profileImage != null) {

					Bitmap tmp = ImageManager.RotateImage(profileImage, rotation);
					profileImage.recycle();
					profileImage = tmp;
					System.gc();
				}
				if (profileImage != null) {
					myProfileImage.setImageBitmap(profileImage);
				}
			}

		} catch (Exception e) {
			// Any failure while reading is only logged, so the screen still opens without the
			// picture.
			Log.e(TAG, "loadPersonalImage Exception " + e.getLocalizedMessage());
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// [ACTIONBAR METHODS]
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register_sip_menu, menu);

		// Visibility is decided once, when the menu is created, using the same rule as initValue.
		menu.findItem(R.id.menu_remove_account).setVisible(isRegistered());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;

		switch (item.getItemId()) {

			case R.id.menu_remove_account:

				RemoveAccount();
				ret = true;
				break;

			case R.id.menu_confirm:

				Log.d(TAG, "HAI PREMUTO OK");
				RegisterSip();
				ret = true;
				break;


			case android.R.id.home:
				Intent returnIntent = new Intent();
				// Going up returns RESULT_CANCELED so the caller can tell that nothing changed.
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				ret = true;
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private boolean isRegistered(){
		String lastSipAlias = MyProfile.getInstance(this).getSipHosting();

		// Same test as initValue: a non-empty alias that is not the phone number.
		if (!StringUtils.isNullOrEmpty(lastSipAlias) && !lastSipAlias.equals(ZenteraConfigurationManager.getPhoneNumber(this))) {
			return true;
		}
		return false;
	}

	private void RemoveAccount() {
		// Without a connection the task is never started and only a dialog is shown.
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			return;
		}
		new RemoverAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}



	private void RegisterSip() {
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			return;
		}

		sipUsername = sipUsernameET.getText().toString();
		// The empty check runs before the length check, so an empty field gets the alias_incorrect
		// message rather than the too-short one.
		if (StringUtils.isNullOrEmpty(sipUsername)) {
			showDialog(getString(R.string.error_label), getString(R.string.alias_incorrect), null, getString(android.R.string.ok));
			return;
		}

		// The minimum comes from an integer resource; if it were 4, "abc" would be rejected and
		// the dialog would show the required length.
		if (sipUsername.length() < getResources().getInteger(R.integer.sip_username_min_length)) {
			showDialog(getString(R.string.error_label), getString(R.string.sip_username_too_short, getResources().getInteger(R.integer.sip_username_min_length)),
					null, getString(android.R.string.ok));
			return;
		}

		new RegisterAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}


	// -----------------------------------------------------------------------------------------------------------------
	// [ASYNC TASKS]
	// -----------------------------------------------------------------------------------------------------------------

	private class RegisterAccountTask extends AsyncTask<Void, WebApiResult, WebApiResult> {

		String username;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(RegisterSipActivity.this, getString(R.string.wait_label), getString(R.string.activating));
			// The alias is read again here, on the UI thread, because doInBackground must not
			// touch the EditText.
			username = sipUsernameET.getText().toString();
		}

		@Override
		protected WebApiResult doInBackground(Void... params) {

			WebApiResult result = null;
			// The third argument sent to saveSipContac is the MD5 of "SIP" followed by the alias.
			String generatedString = Utils.generateMD5("SIP" + username);
			try {
				// Any exception from the call leaves result null, which onPostExecute reports as a
				// failed request.
				result = WebAPI.saveSipContac(RegisterSipActivity.this, username, MyProfile.getInstance(RegisterSipActivity.this).getNickname(),
						generatedString);
			} catch (Exception e) {
			}
			// Only status 200 stores the alias and reconfigures SIP, stopping and then starting
			// the service; this all runs on the background thread before the result dialog
			// appears.
			if ((result != null) && (result.code == 200)) {
				MyProfile.getInstance(RegisterSipActivity.this).saveSipHosting(username);
				changeConfigurationForSip(true);
				stopSipService(true);
				startSipService();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final WebApiResult result) {

			if ((progress != null) && progress.isShowing())
				progress.dismiss();

			// Any status other than 200 or 205, or no result at all, yields the generic error
			// dialog.
			if (result == null || (result.code != 200 && result.code != 205)) {
				showDialog(getString(R.string.attention), getString(R.string.sip_request_not_correct), null, getString(android.R.string.ok));
			} else {

				// For 205 the response body is shown after the "not available" text, and
				// confirming copies it into the field and sipUsername; the user must press confirm
				// again to register it.
				if (result.code == 205) {

					DialogCallbackHandler handler = new DialogCallbackHandler() {

						@Override
						public void positiveAction() {
							sipUsername = result.body;
							sipUsernameET.setText(result.body);

						}

						@Override
						public void negativeAction() {

						}
					};

					showDialog(getString(R.string.attention), getString(R.string.sip_username_not_available) + "\n" + result.body, handler, getString(android.R.string.ok), true);

				} else {

					// For 200 the alias is already saved, so confirming the success dialog ends
					// the activity with RESULT_OK.
					DialogCallbackHandler handler = new DialogCallbackHandler() {

						@Override
						public void positiveAction() {


							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							finish();
						}

						@Override
						public void negativeAction() {

						}
					};

					showDialog(getString(R.string.attention), getString(R.string.sip_registration_success), handler, getString(android.R.string.ok));

				}
			}
		}
	}

	private class RemoverAccountTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(RegisterSipActivity.this, getString(R.string.wait_label), getString(R.string.deleting_account));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {

				// Only a returned status of 200 counts as removed; any other code or an exception
				// is treated as failure.
				if (WebAPI.removeSipContac(RegisterSipActivity.this) == 200) {
					result = true;
				} else {
					result = false;
				}

			} catch (Exception e) {
				result = false;
			}

			if (result) {
				// After the stored alias is cleared, the same configure, stop and start sequence
				// as registration makes the SIP service pick up the change.
				MyProfile.getInstance(RegisterSipActivity.this).removeSipHosting();
				changeConfigurationForSip(true);
				stopSipService(true);
				startSipService();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if ((progress != null) && progress.isShowing())
				progress.dismiss();

			// A dialog is shown in both cases, but its positive action finishes the activity with
			// RESULT_OK only after a successful removal.
			String message = getString(result ? R.string.remove_account_success : R.string.remove_account_failed);
			ZenteRaActivity.DialogCallbackHandler handler = new ZenteRaActivity.DialogCallbackHandler() {
				@Override
				public void positiveAction() {
					if (result) {

						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}

				@Override
				public void negativeAction() {

				}
			};

			showDialog(getString(R.string.attention), message, handler, getString(android.R.string.ok));
		}
	}


}
