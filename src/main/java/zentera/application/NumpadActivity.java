/*
 * Runs a dial pad screen. Twelve key views type characters into an EditText through synthetic key
 * events, and touch down and up on the same keys start and stop a ToneGenerator tone. Each text
 * change restarts a 500 ms timer whose task queries the contacts provider for active phone infos
 * containing the typed digits. The matches are shown one at a time with up and down arrows, and
 * tapping one fills the field and remembers its Info for the call. The call button checks
 * permissions, network and existing SIP calls, then either offers an in-app or outgoing call or
 * places an outgoing SIP call on a worker thread. The composed text is kept in a static field
 * across pause and resume and can be prefilled from the launching intent's data URI.
 */
package zentera.application;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.InfoWithJabberIDContract;
import zentera.application.network.NetworkManager;
import zentera.application.sip.SipManager;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipProfile;

/**
 * The activity is its own click, touch and long-click listener for every key, and each handler
 * dispatches on the view id.
 */
public class NumpadActivity extends ZenteRaActivity implements android.view.View.OnClickListener, View.OnTouchListener, View.OnLongClickListener{

	private static final String TAG = "NumpadActivity";
	private EditText composedNumber;
	private LinearLayout callButton;
	private LinearLayout addContact;
	private LinearLayout buttonCancel;
	private LinearLayout[] numpad;
	private LinearLayout lookup;
	private Info[] infos;
	private ImageView contactImage;
	private TextView aliasPreview;
	private TextView contactName;
	private TextView contactInfo;
	private TextView contactCount;
	/**
	 * Index into lookContatti of the match on screen. It is reset to 0 on each new lookup, and
	 * updateLookupLayout sets it back to 0 whenever it falls outside 0..size-1.
	 */
	private int actualContact;
	private ImageView frecciaUp;
	private ImageView frecciaDown;
	private LinearLayout touchToCall;
	/**
	 * Static, so it outlives a single instance of the activity. onPause writes it,
	 * parseComposedUri writes it, and onResume reads it back into the field when it is non-empty.
	 */
	private static String lastNumber;
	/**
	 * Set only by tapping the lookup match. Any typed key, delete or long-press edit clears it, so
	 * makecall then treats the field as a freely typed number.
	 */
	private Info selectedInfo;
	private LinearLayout contactsLookup;
	/**
	 * Set by a long press on 0 or star. onLongClick returns false, so a click still follows the
	 * long press; this flag makes that click skip inserting its digit once and then clears itself.
	 */
	private boolean longClick = false;
	/**
	 * Replaced on every text change. Cancelling the old timer drops its pending lookup, so only
	 * the last edit within 500 ms runs a query.
	 */
	private Timer loockupTimer = new Timer();
	/**
	 * Plays key tones on the voice-call stream at volume 100. It is released in onDestroy.
	 */
	ToneGenerator dtmfGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,  100);

	/**
	 * Keys run 0..n-1 in the order the query returned the contacts. Only the UI thread writes it,
	 * by clearing it and then filling it in one runnable.
	 */
	private ConcurrentHashMap<Integer, Contact> lookContatti = new ConcurrentHashMap<Integer, Contact>();
	/**
	 * Text of composedNumber captured on the UI thread for the timer lookup.
	 */
	private volatile String lookupText;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.numpad_layout);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			// Action bar elevation can only be set from API 21, so older devices keep the default
			// shadow.
			if(Build.VERSION.SDK_INT >= 21) {
				mActionBar.setElevation(0);
			}
			// findViews must run first, because bindViews attaches listeners to the fields it
			// fills.
			findViews();
			bindViews();
		}catch (Exception e) {
		}
	}

	private void findViews()
	{
		composedNumber = (EditText) findViewById(R.id.composed_number);
		composedNumber.setRawInputType(Configuration.KEYBOARD_12KEY);
		composedNumber.setTextIsSelectable(true);
		buttonCancel = (LinearLayout) findViewById(R.id.numpad_button_cancell);
		callButton = (LinearLayout) findViewById(R.id.numpad_button_call);
		addContact = (LinearLayout) findViewById(R.id.numpad_add_contact);

		// se cerco un contatto
		lookup = (LinearLayout) findViewById(R.id.lookup);
		// The lookup widgets are searched inside the contact container, not the whole layout.
		contactsLookup = (LinearLayout) findViewById(R.id.contact_container);
		contactImage = (ImageView) contactsLookup.findViewById(R.id.contact_image);
		contactName = (TextView) contactsLookup.findViewById(R.id.contact_name);
		contactInfo = (TextView) contactsLookup.findViewById(R.id.info);
		frecciaUp = (ImageView) contactsLookup.findViewById(R.id.freccia_up);
		frecciaDown = (ImageView) contactsLookup.findViewById(R.id.freccia_down);
		contactCount = (TextView) contactsLookup.findViewById(R.id.lookup_count);
		touchToCall = (LinearLayout) contactsLookup.findViewById(R.id.touch_to_call);
		aliasPreview = (TextView) contactsLookup.findViewById(R.id.alias_preview);

		// The index order matters: bindViews treats numpad[9] as the 0 key and numpad[10] as the
		// star key when it adds long-click listeners.
		numpad = new LinearLayout[12];
		// righe top
		numpad[0] = (LinearLayout) findViewById(R.id.numpad_number_1);
		numpad[1] = (LinearLayout) findViewById(R.id.numpad_number_2);
		numpad[2] = (LinearLayout) findViewById(R.id.numpad_number_3);
		// righe mid
		numpad[3] = (LinearLayout) findViewById(R.id.numpad_number_4);
		numpad[4] = (LinearLayout) findViewById(R.id.numpad_number_5);
		numpad[5] = (LinearLayout) findViewById(R.id.numpad_number_6);
		// righe bottom
		numpad[6] = (LinearLayout) findViewById(R.id.numpad_number_7);
		numpad[7] = (LinearLayout) findViewById(R.id.numpad_number_8);
		numpad[8] = (LinearLayout) findViewById(R.id.numpad_number_9);
		// 0 asterisco cancelletto
		numpad[9] = (LinearLayout) findViewById(R.id.numpad_number_0);
		numpad[10] = (LinearLayout) findViewById(R.id.numpad_number_asterisco);
		numpad[11] = (LinearLayout) findViewById(R.id.numpad_number_cancelletto);
	}

	private void bindViews()
	{
		// Every key gets a touch listener for its tone and a click listener for its character.
		// Only 0, star, delete and the text field also get long-click handling.
		for (int i = 0; i < numpad.length; i++) {
			numpad[i].setOnTouchListener(this);
			numpad[i].setOnClickListener(this);
		}
		buttonCancel.setOnClickListener(this);
		addContact.setOnClickListener(this);
		callButton.setOnClickListener(this);
		numpad[9].setOnLongClickListener(this);
		numpad[10].setOnLongClickListener(this);
		buttonCancel.setOnLongClickListener(this);
		composedNumber.setOnLongClickListener(this);
		setTextWatcher();
		// This runs after the watcher is attached, so a number taken from the intent also triggers
		// a contact lookup.
		parseComposedUri(getIntent().getData());
	}
	
	/**
	 * Debounces the contact lookup. The text is copied to lookupText on the UI thread because the
	 * timer task runs on its own thread. Typing 3, 3, 5 within 500 ms cancels two tasks, and only
	 * the query for "335" runs.
	 */
	private void setTextWatcher(){
		composedNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lookupText = s.toString();
				// A cancelled Timer cannot schedule again, so a fresh Timer is created each time.
				loockupTimer.cancel();
				loockupTimer = new Timer();
				loockupTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's thread, so the content provider query stays off the
						// UI thread.
						updateInfoTelefono(); 
					}
				}, 500);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Queries into a new map, then replaces the result map and resets the shown index on the UI
	 * thread. With fewer than 3 characters no query runs and the panel is hidden.
	 */
	private void updateInfoTelefono() {
		// Results go into a fresh map, so the map the UI reads is swapped only after the query
		// finishes.
		final ConcurrentHashMap<Integer, Contact> found = new ConcurrentHashMap<Integer, Contact>();
		String searchString = lookupText;
		// The text after the first 'c' is kept. With no 'c', indexOf gives -1 and substring(0)
		// keeps the whole text, so "+3912" stays "+3912" here and loses its "+" below.
		if(!StringUtils.isNullOrEmpty(searchString) && searchString.startsWith("+")){
			searchString = searchString.substring(searchString.indexOf('c')  + 1);
		}
		// The three-character minimum is checked before whitespace is removed. Below it no query
		// runs, found stays empty and the panel is hidden.
		if (!StringUtils.isNullOrEmpty(searchString) && searchString.length() >= 3) {
			searchString =searchString.replaceAll("\\s+","");			
			if(searchString.startsWith("+")) searchString = searchString.substring(1);
			// Matches phone-type infos whose value contains the search text anywhere, and only
			// those with bit 1 of Info_STATUS set.
			String selection = "Info_VALUE LIKE ? AND Info_TYPE = ? AND (Info_STATUS & 1) <> 0 ";
			String[] selectionArgs = { "%" + searchString + "%" , Phone.CONTENT_ITEM_TYPE };

			Cursor c = getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, null, selection, selectionArgs, null);				
			Contact[] contacts = Contact.createContactsWithInfosArray(c);
			for (int i = 0; i < contacts.length ; i++) {
				found.put(i, contacts[i]);
			}
		}
		// The cleaned search string travels with the result. updateLookupLayout shows the panel
		// only if it is still at least 3 characters long.
		final String lokString = searchString;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Clearing and refilling on the UI thread means the renderer never sees a
				// half-replaced map.
				lookContatti.clear();
				lookContatti.putAll(found);
				actualContact = 0;
				updateLookupLayout(lokString);
			}
		});
	}


	/**
	 * Renders the match at actualContact: its profile image or coloured initials, alias, first
	 * info, an "i/n" counter and the arrows. It is called right after each lookup and again from
	 * the arrow clicks, and it always posts its work to the UI thread.
	 */
	public void updateLookupLayout(final String lokString) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if(lookContatti != null && lookContatti.size() > 0 && lokString != null && lokString.length() >= 3){
						lookup.setVisibility(View.VISIBLE);
						final Integer size = lookContatti.size();
						// With 3 matches, an index of 5 or -1 becomes 0. An index of 2 stays 2.
						actualContact = (actualContact <= (size - 1) && actualContact >= 0)?actualContact:0;
						Contact contact = lookContatti.get(actualContact);

						Bitmap img = null;
						if(contact.hasProfileImage(NumpadActivity.this)) {
							img = ImageManager.ReadSquareImage(NumpadActivity.this, contact.getProfileImageUri(NumpadActivity.this), getResources().getDimensionPixelSize(R.dimen.numpad_lookup_image_size));
						}
						if (img != null) {
							contactImage.setImageBitmap(img);
							aliasPreview.setVisibility(View.GONE);
						} else {
							contactImage.setImageDrawable(contact.getBackgroundDrawable(NumpadActivity.this));
							aliasPreview.setVisibility(View.VISIBLE);
							aliasPreview.setText(contact.getInitilas(NumpadActivity.this));
						}

						contactName.setText(contact.getAlias());
						Info[] infos = contact.getInfos();
						// Only the contact's first info is shown and offered for the tap-to-call
						// action.
						Info lInfo = (infos.length > 0)?infos[0]:null;
						if (lInfo != null) {
							contactInfo.setText(lInfo.getDisplayInfo(NumpadActivity.this));
							final Info info = lInfo;
							touchToCall.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									selectedInfo = info;									
									// selectedInfo is set before setText. The text watcher does
									// not clear it, so the selection survives the lookup that this
									// text change triggers.
									composedNumber.setText(selectedInfo.getDisplayInfo(NumpadActivity.this));
								}
							});
						} else {
							contactInfo.setText("");
						}
						// With actualContact 0 and 4 matches, this shows "1/4", the down arrow is
						// visible and the up arrow is hidden.
						contactCount.setText((actualContact + 1) + "/" + size);
						frecciaDown.setVisibility((actualContact < (size - 1))?View.VISIBLE:View.INVISIBLE);

						// The arrow listeners are re-created on each render so they capture the
						// current lokString.
						frecciaDown.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// No bound check here: the down arrow is hidden on the last match,
								// and the clamp on re-render catches any overshoot.
								actualContact++;
								updateLookupLayout(lokString);
							}
						});

						frecciaUp.setVisibility((actualContact > 0)?View.VISIBLE:View.INVISIBLE);
						frecciaUp.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								actualContact--;
								updateLookupLayout(lokString);
							}
						});
					}else {
						lookup.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e(TAG, "updateLookupLayout Exception "+e.getLocalizedMessage());
				}
			}

		});
	}

	private void parseComposedUri(Uri uri)
	{
		if (uri != null) {
			// "tel:12345" splits into "tel" and "12345", and the second part is used. lastNumber
			// is set too, so the onResume that follows does not overwrite the field with an older
			// saved number.
			String[] splitted = uri.toString().split(":");
			if (splitted != null && splitted.length >= 2) {
				String phone = splitted[1];
				composedNumber.setText(phone);
				lastNumber = phone;
				Log.d(TAG, "parseComposedUri phone " + phone);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// An empty saved number leaves the field as it is, keeping any text from the intent.
		if(!StringUtils.isNullOrEmpty(lastNumber)) {
			composedNumber.setText(lastNumber);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen.
			finish();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved here so onResume can restore it after the user returns to the screen.
		lastNumber = composedNumber.getText().toString();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Frees the tone generator's audio resources when the screen is destroyed.
		dtmfGenerator.release();
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.numpad_number_1:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_1);
				break;
			case R.id.numpad_number_2:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_2);
				break;
			case R.id.numpad_number_3:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_3);
				break;
			case R.id.numpad_number_4:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_4);
				break;
			case R.id.numpad_number_5:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_5);
				break;
			case R.id.numpad_number_6:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_6);
				break;
			case R.id.numpad_number_7:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_7);
				break;
			case R.id.numpad_number_8:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_8);
				break;
			case R.id.numpad_number_9:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_9);
				break;
			case R.id.numpad_number_asterisco:
				// This skip is needed because a click still fires after a long press on star.
				// Without it, the ',' added by the long press would be followed by an extra '*'.
				if(!longClick){
					selectedInfo = null;
					dispatchKeyEvent(KeyEvent.KEYCODE_STAR);
				} else {
					longClick = false;
				}
				break;
			case R.id.numpad_number_0:
				if(!longClick){
					selectedInfo = null;
					dispatchKeyEvent(KeyEvent.KEYCODE_0);
				} else {
					longClick = false;
				}
				break;
			case R.id.numpad_number_cancelletto:
				selectedInfo = null;
				dispatchKeyEvent(KeyEvent.KEYCODE_POUND);
				break;
			case R.id.numpad_add_contact:
				addContact();
				break;
			case R.id.numpad_button_cancell:
				// Deleting a character clears the selection, but pressing delete on an empty field
				// changes nothing.
				if (composedNumber.length() > 0) {
					dispatchKeyEvent(KeyEvent.KEYCODE_DEL);
					selectedInfo = null;
				}
				break;
			case R.id.numpad_button_call:
				makecall();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "OnClick Exception "+ex.getLocalizedMessage());
		}
	}

	/**
	 * Sends only ACTION_DOWN, which makes the EditText insert the key's character, or for DEL
	 * remove one, at the cursor.
	 */
	private void dispatchKeyEvent(int key)
	{
		KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, key);
		composedNumber.dispatchKeyEvent(k);
	}

	/**
	 * The checks run in this order: permissions, network, existing calls, a selected Zentera info,
	 * number validity, a Zentera info found by the number itself, and finally an outgoing SIP
	 * call.
	 */
	private void makecall()
	{		
		if(checkPermissions(getCallPermissionsArray())) {
			if (!NetworkManager.isOnLine(this)) {
				showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			} else {
				final String number = composedNumber.getText().toString();			
				boolean otherCalls = false;
				if (mSipService != null) {
					try {
						SipCallSession[] calls = mSipService.getCalls();
						for (SipCallSession call : calls) {
							// A session counts as busy if it is in any of these states. A call
							// active outside the SIP service is folded in as well. With no bound
							// service, no check runs and otherCalls stays false.
							otherCalls |= call.isIncoming() || call.isActive() || call.isBeforeConfirmed() || call.isLocalHeld() || call.isRemoteHeld() || call.isRinging();
						}
						otherCalls |= Utils.isCallActive(this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if(otherCalls){
					runOnUiThread(new Runnable() {

						@Override
						public void run() {								
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}														
							showDialog(getString(R.string.attention), getString(R.string.you_already_have_call), null, getString(android.R.string.ok), false);
						}
					});
				} else if(selectedInfo != null && selectedInfo.isZentera()){
					// Choice 0 is an in-app call through the info's Jabber id, and choice 1 is an
					// outgoing call. Which label appears for choice 0 depends on IMOnShip.
					String[] options = new String[2];
					options[0] = getString(ZenteraConfigurationManager.IMOnShip(this) ? R.string.zentera : R.string.zentera_free);
					options[1] = getString(R.string.zentera_out);
					ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {

						@Override
						public void onItemSelected(int choise) {
							// An exception from either call attempt leaves result false, which
							// leads to the generic error dialog.
							boolean result = false;
							switch (choise) {
							case 0:
								try {
									ZenteraUser user = selectedInfo.getJabberId();
									result = user.makeCallWithJid(NumpadActivity.this, mSipService);
								} catch (Exception e) {
								}							
								break;
							case 1:
								try {
									result = selectedInfo.makeCallOut(NumpadActivity.this, mSipService);	
								} catch (Exception e) {
								}														
								break;
							}
							if(!result){
								runOnUiThread(new Runnable() {	

									@Override
									public void run() {
										showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));							
									}
								});
							}
						}
					};
					prepareSelectList(options, getString(R.string.call), handler).show();											
				} else {
					if (!Utils.verifiyPhoneNumber(this, number)) {
						showDialog(getString(R.string.attention), getString(R.string.error_incorret_phone_number), null, getString(android.R.string.ok));
					} else {
						// The leading "+" is dropped before matching stored values. When
						// conversion yields nothing, the raw text is searched instead.
						String e164Candidate = Utils.phoneToE164(NumpadActivity.this, number);
						if(!StringUtils.isNullOrEmpty(e164Candidate) && e164Candidate.startsWith("+")){
							e164Candidate = e164Candidate.substring(1);
						}
						// getInfoFromComposedNumber throws for fewer than 2 characters. Here that
						// exception ends up in onClick's catch and is logged.
						Info info = getInfoFromComposedNumber(!StringUtils.isNullOrEmpty(e164Candidate)?e164Candidate:number);
						Log.d(TAG, "e164Candidate " + e164Candidate + " info trovata " +info);
						if(info != null && info.isZentera()){
							final Info r = info;
							String[] options = new String[2];
							options[0] = getString(ZenteraConfigurationManager.IMOnShip(this) ? R.string.zentera : R.string.zentera_free);
							options[1] = getString(R.string.zentera_out);
							ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {

								@Override
								public void onItemSelected(int choise) {
									boolean result = false;
									switch (choise) {
									case 0:
										try {
											ZenteraUser user = r.getJabberId();
											result = user.makeCallWithJid(NumpadActivity.this, mSipService);
										} catch (Exception e) {
										}							
										break;
									case 1:
										try {
											result = r.makeCallOut(NumpadActivity.this, mSipService);	
										} catch (Exception e) {
										}														
										break;
									}
									if(!result){
										runOnUiThread(new Runnable() {	

											@Override
											public void run() {
												showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));							
											}
										});
									}
								}
							};
							prepareSelectList(options, getString(R.string.call), handler).show();											
						} else {
							// The outgoing call runs on a new thread. The account id comes from
							// the "sip-out-account" preference, with -1 as the default. With no
							// bound service or no matching profile, result stays false and the
							// error dialog is shown.
							new Thread(new Runnable() {								
								@Override
								public void run() {
									boolean result = false;
									try {
										String defaultSip = ZenteraConfigurationManager.getPhoneNumber(NumpadActivity.this) + "@" + ZenteraConfigurationManager.getDomain(NumpadActivity.this);
										SipProfile profile = SipManager.getInstance().getAccount(NumpadActivity.this, ZenteraConfigurationManager.getPreferenceLongValue(NumpadActivity.this, "sip-out-account", -1));
										if(mSipService != null && profile != null){
											Long idProfile = profile.id;
											// The typed number is reformatted for dialling before
											// it goes to the SIP service.
											String callNumber = Utils.FormatNumberForCall(NumpadActivity.this, number);
											mSipService.makeCallWithOptions(callNumber, idProfile.intValue(), null);
											result = true;
										}
									} catch (Exception e) {
									}
									if(!result){
										runOnUiThread(new Runnable() {	

											@Override
											public void run() {
												showDialog(getString(R.string.attention), getString(R.string.generic_error), null, getString(android.R.string.ok));							
											}
										});
									}
								}
							}).start();
						}
					}
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "onServiceConnected ");
		this.messageService = (ServiceMessages.IMessageService) service;
		if(becameFromBG) {
			messageService.startRubricaUpdate(ZenteraConfigurationManager.getPreferenceLongValue(this, "contact_last_update", 0));
		}
		super.onServiceConnected(name, service);
	}

	/**
	 * Looks for an exact match, unlike the substring match used by the lookup panel. It returns
	 * the first active phone Info, or null if there is none. "+3912" is searched as "3912".
	 */
	public Info getInfoFromComposedNumber(String number){
		Info info = null;
		if(StringUtils.isNullOrEmpty(number) || number.length() < 2) {
			throw new IllegalStateException("getInfoFromComposedNumber invalid number " + number);
		} else {
			String checkNumber = number;
			if(checkNumber.startsWith("+")) { checkNumber = checkNumber.substring(1); } 
			String selection = "Info_VALUE = ? AND Info_TYPE = ? AND Info_STATUS & 1 <> 0 ";
			String[] selectionArgs = { checkNumber, String.valueOf(Phone.CONTENT_ITEM_TYPE)};
			Cursor c = getContentResolver().query(InfoWithJabberIDContract.CONTENT_URI, null, selection, selectionArgs, null);				
			Info[] infos = Info.createInfoWithJabberId(c);
			return (infos.length > 0)?infos[0]:info;
		}
	}

	/**
	 * Opens the system screen for inserting a contact, prefilled with the typed number, but only
	 * if verifiyPhoneNumber accepts it.
	 */
	private void addContact()
	{
		String number = composedNumber.getText().toString();
		Log.d(TAG, "addContact number " + number);
		boolean result = Utils.verifiyPhoneNumber(this, number);
		if (!result) {
			showDialog(getString(R.string.attention), getString(R.string.error_incorret_phone_number), null, getString(android.R.string.ok));
		} else {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			startActivity(intent);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.numpad_number_0:
				// A long press on 0 adds a "+" when the field is empty or does not already start
				// with one: "3912" becomes "+3912". If the field already starts with "+",
				// longClick stays false and the following click types a 0.
				if(composedNumber.length() == 0 || composedNumber.getText().charAt(0) != '+'){
					longClick = true;
					if(composedNumber.length() == 0) {
						KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS);
						composedNumber.dispatchKeyEvent(k);
					} else {
						composedNumber.setText("+" + composedNumber.getText());
					}
					selectedInfo = null;
				}				
				break;
			case R.id.numpad_number_asterisco:
				if(composedNumber.length() > 0){
					longClick = true;
					// Only a non-empty field gets the ',' appended at its end, and the click that
					// follows is then skipped.
					composedNumber.append(",");
					selectedInfo = null;
				}				
				break;
			case R.id.numpad_button_cancell:
				if (composedNumber.length() > 0) {
					// A long press on delete clears the whole field.
					composedNumber.setText("");
					selectedInfo = null;
				}
				break;
			case R.id.composed_number:
				// Offers paste when the clipboard text passes verifiyPhoneNumber, and copy when
				// the field is not empty. The chosen entry is identified by comparing label
				// strings, so the two labels must differ.
				final String textReaded = readFromClipboard();
				List<String> optionsList = new ArrayList<String>();
				if(textReaded != null && Utils.verifiyPhoneNumber(this, textReaded)){
					optionsList.add(getString(R.string.paste_number_with_options, textReaded));
				}
				if (composedNumber.length() > 0) {
					optionsList.add(getString(R.string.copy));
				}
				if(optionsList.size() > 0){
					final String[] options = optionsList.toArray(new String[optionsList.size()]);
					ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {

						@Override
						public void onItemSelected(int choise) {
							if(options[choise].equals(getString(R.string.paste_number_with_options, textReaded))){
								composedNumber.setText(textReaded);
							} else if(options[choise].equals(getString(R.string.copy))){
								copyToClipboard(composedNumber.getText().toString());
							}
						}
					};
					prepareSelectList(options, getString(R.string.select), handler).show();
				}
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "OnClick Exception "+ex.getLocalizedMessage());
		}
		// Returning false lets the normal click follow, which is why the longClick flag exists.
		return false;
	}

	/**
	 * Reads only plain-text clips and only their first item. If that item has no text,
	 * String.valueOf returns the string "null".
	 */
	private String readFromClipboard(){
		String textReaded = null;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard.hasPrimaryClip()) {
			ClipDescription description = clipboard.getPrimaryClipDescription();
			ClipData data = clipboard.getPrimaryClip();
			if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) 
				textReaded = String.valueOf(data.getItemAt(0).getText());
		}
		return textReaded;
	}

	private void copyToClipboard(String text){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The label is the clip's description. The copied text itself goes in as plain text.
		ClipData clip = ClipData.newPlainText("zentera_copy_text", text);
		clipboard.setPrimaryClip(clip);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.numpad_number_1:
					playDTMF(1);
					break;
				case R.id.numpad_number_2:
					playDTMF(2);
					break;
				case R.id.numpad_number_3:
					playDTMF(3);
					break;
				case R.id.numpad_number_4:
					playDTMF(4);
					break;
				case R.id.numpad_number_5:
					playDTMF(5);
					break;
				case R.id.numpad_number_6:
					playDTMF(6);
					break;
				case R.id.numpad_number_7:
					playDTMF(7);
					break;
				case R.id.numpad_number_8:
					playDTMF(8);
					break;
				case R.id.numpad_number_9:
					playDTMF(9);
					break;
				case R.id.numpad_number_asterisco:
					playDTMF(10);
					break;
				case R.id.numpad_number_0:
					playDTMF(0);
					break;
				case R.id.numpad_number_cancelletto:
					playDTMF(11);
					break;
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopDTMF();
			}
		} catch (Exception e) {
			Log.e(TAG, "onTouch Exception "+e.getLocalizedMessage());
		}
		// Returning false keeps the click and long-click handling working on the same key.
		return false;
	}

	private void playDTMF(int dtmfTone) {
		dtmfGenerator.startTone(dtmfTone);
	}

	private void stopDTMF() {
		dtmfGenerator.stopTone();
	}
}
