/*
 * Shows the detail screen for one contact passed in the launching intent. The header shows the
 * name, initials or photo, and either a mood status or an invite option. Below it is a list whose
 * rows are built by prepareInfoList into the Row array that InfosListAdapter reads, and each Row
 * inflates its own view. Two local broadcast receivers, registered in onStart and removed in
 * onStop, refresh the header or the list. Settings switches either write context properties for
 * each ZenteRa identity of the contact or run chat and call lock requests on worker threads. A
 * first-visit tutorial is shown until its dismissal is stored.
 */
package zentera.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithMediaInfoContract;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.Info;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.mood.MoodManager;
import zentera.application.network.NetworkManager;
import zentera.application.tutorial.TutorialContracts;
import zentera.application.tutorial.TutorialItem;
import zentera.application.ui.fab.FloatingActionButton;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Relies on inherited members of ZenteRaActivity such as mActionBar, progress, mSipService,
 * showDialog, prepareSelectList, checkPermissions and isCallInProgress.
 */
public class SingleContactActivity extends ZenteRaActivity {
	private static final String TAG = "SingleContactActivity";

	/**
	 * Inflated once by SettingsRow and returned on every list rebuild, so switch positions and
	 * expanded sub-sections survive each prepareInfoList call.
	 */
	private View converViewForSettingsRow;

	private ListView infosListView;
	private FloatingActionButton mChatFab;
	private FloatingActionButton mCallFab;
	private Contact contact;
	private InfosListAdapter mInfoAdapter;
	/**
	 * Starts empty so getCount returns 0 until prepareInfoList runs. It is replaced as a whole
	 * array rather than edited in place.
	 */
	private Row[] listDataSource = new Row[0];

	private ServiceMessages.IMessageService messageService;
	private boolean messagesServiceBounded = false;

	private TextView contactAlias;
	private RelativeLayout mFabWrapper;
	private TextView contactInitials;

	private ImageView moodIcon;
	private TextView statusTextView;
	private LinearLayout statusWrapper;
	private LinearLayout inviteWrapper;

	private ImageView shipIcon;
	private ImageView contactImageView;

	private TutorialItem mTutorialItem;
	/**
	 * The bitmap currently set on contactImageView. loadImage recycles it before reading a new
	 * one.
	 */
	private Bitmap contactImage;

	// settings row views, bound once and reused across list rebuilds
	private ImageView chatSettingsArrow;

	private ImageView callSettingsArrow;

	private LinearLayout chatSubLayout;
	private LinearLayout callSubLayout;

	private Switch blockChatSwitch;
	private Switch blockCallsSwitch;
	private Switch muteChatSwitch;
	private Switch sendDisplayedSwitch;
	private Switch textInNotificationSwitch;

	/**
	 * The order matters. Extras are read, the contact's infos are refreshed, views are found and
	 * then bound, and the adapter is attached before prepareInfoList runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_contact);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(null);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.toctocapp_dark_grey)));
		if (android.os.Build.VERSION.SDK_INT >= 21)
			mActionBar.setElevation(0);

		// The launching intent must carry a Contact under "extra-contact". Nothing here handles
		// its absence.
		contact = getIntent().getExtras().getParcelable("extra-contact");

		// Refreshes the infos before bindViews and prepareInfoList read from the contact.
		contact.updateInfos(this);

		findViews();
		bindViews();

		// The adapter must exist before prepareInfoList, which calls
		// mInfoAdapter.notifyDataSetChanged at its end.
		mInfoAdapter = new InfosListAdapter();
		infosListView.setAdapter(mInfoAdapter);
		// listDataSource is still the empty array here, so the list has no rows until
		// prepareInfoList fills it.
		mInfoAdapter.notifyDataSetChanged();

		prepareInfoList();

		// The constructor queries the stored tutorial status, so mustShowTotorial is already
		// decided on the next line.
		mTutorialItem = new SingleContactTutorialItem();

		if (mTutorialItem.mustShowTotorial())
			showTutorial(mTutorialItem);
	}

	private void findViews() {
		contactAlias = (TextView) findViewById(R.id.contact_name);
		infosListView = (ListView) findViewById(R.id.info_list_view);
		contactInitials = (TextView) findViewById(R.id.contact_alias_preview);
		mChatFab = (FloatingActionButton) findViewById(R.id.chat_button);
		mCallFab = (FloatingActionButton) findViewById(R.id.call_button);
		mFabWrapper = (RelativeLayout) findViewById(R.id.fab_container);
		moodIcon = (ImageView) findViewById(R.id.contact_mood_icon);
		statusTextView = (TextView) findViewById(R.id.contact_status);
		statusWrapper = (LinearLayout) findViewById(R.id.status_wrapper);
		inviteWrapper = (LinearLayout) findViewById(R.id.invite_wrapper);
		shipIcon = (ImageView) findViewById(R.id.ship_icon);
		contactImageView = (ImageView) findViewById(R.id.contact_image);
	}

	/**
	 * Fills the header from the contact. replaceContact calls it again on the UI thread after a
	 * pubsub update, so each branch sets visibility both ways instead of relying on the layout
	 * defaults.
	 */
	private void bindViews() {
		contactAlias.setText(contact.getAlias());
		contactInitials.setText(contact.getInitilas(this));

		// Chat and call buttons exist only for ZenteRa contacts. Each call installs fresh
		// listeners that replace the previous ones.
		if (contact.isZentera()) {
			mFabWrapper.setVisibility(View.VISIBLE);
			mChatFab.setOnClickListener(new ChatClickListener());
			mCallFab.setOnClickListener(new CallClickListener());
		} else
			mFabWrapper.setVisibility(View.GONE);

		// A ZenteRa user decides between the status block and the invite block; without one, invite
		// shows only if the contact can be invited.
		ZenteraUser lastUser = contact.getMostRecentZenteraUser(this);

		if (lastUser != null) {
			statusWrapper.setVisibility(View.VISIBLE);
			MoodManager.Moods contactMood = lastUser.getMood();
			// set mood icon
			try {
				// Tries to play the mood's animated GIF from its raw resource. Any exception while
				// decoding or starting it falls back to the mood's static drawable.
				GifAnimationDrawable gif = new GifAnimationDrawable(
						getResources().openRawResource(contactMood.gifRes), -1);
				gif.setOneShot(false);
				moodIcon.setImageDrawable(gif);
				gif.setVisible(true, false);
				gif.start();
			} catch (Exception e) {
				moodIcon.setImageResource(contactMood.drawRes);
			}
			// set status label
			statusTextView
					.setText(StringEscapeUtils.unescapeJava(lastUser.getStatus()));
			statusTextView.setTextColor(getResources().getColor(
					contactMood.colorRes));
			inviteWrapper.setVisibility(View.GONE);
		} else {
			statusWrapper.setVisibility(View.GONE);
			if (contact.canInvite(this)) {
				inviteWrapper.setVisibility(View.VISIBLE);
				inviteWrapper.setOnClickListener(new InviteClickListener());
			} else
				inviteWrapper.setVisibility(View.GONE);
		}

		// Shown only for contacts flagged as on a ship.
		shipIcon.setVisibility(contact.isOnShip() ? View.VISIBLE : View.GONE);
		loadImage();

	}

	/**
	 * Shows the profile photo when the contact has one and it decodes. Without one, the initials
	 * are shown. When the image cannot be decoded but the file exists, the first ZenteRa user's
	 * image is marked out of sync, the file is deleted and a new download starts. Every exception
	 * is logged and swallowed, so the header keeps what it already showed.
	 */
	private void loadImage() {
		try {
			Log.d(TAG, "loadImage hasProfileImage "
					+ contact.hasProfileImage(this));
			if (!contact.hasProfileImage(this))
				contactInitials.setVisibility(View.VISIBLE);
			else {
				// Clears the view before recycling, so it never holds a recycled bitmap when
				// loadImage runs again through bindViews.
				if (contactImage != null) {
					contactImageView.setImageDrawable(null);
					contactImage.recycle();
				}

				// Decodes the image scaled to a square of single_contact_image_size on both sides.
				contactImage = ImageManager.readImage(this,
						contact.getProfileImageUri(this),
						getResources().getDimensionPixelSize(
								R.dimen.single_contact_image_size),
						getResources().getDimensionPixelSize(
								R.dimen.single_contact_image_size));

				Log.d(TAG, "loadImage contactImage " + contactImage);

				if (contactImage != null) { // show image
					contactInitials.setVisibility(View.GONE);
					contactImageView.setImageBitmap(contactImage);
					// Tapping the photo opens ProfileImageActivity for the user chosen by
					// getFirstUserForProfileImage.
					contactImageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									SingleContactActivity.this,
									ProfileImageActivity.class);

							intent.putExtra("extra-chattable",
									contact.getFirstUserForProfileImage(SingleContactActivity.this));
							startActivity(intent);
						}
					});

				} else {
					// let's check if we just have to download the image
					File file = new File(contact.getProfileImageUri(this)
							.getPath());
					Log.d(TAG, "loadImage file exists " + file.exists());
					// A file that exists but could not be decoded triggers the refetch. A missing
					// file leaves the header unchanged.
					if (file.exists()) {
						// we have to download
						ZenteraUser user = contact.getFirZenteraUser();
						// The user is flagged out of sync and saved before the file is deleted and
						// the download starts.
						user.setImageOutOfSync();
						user.saveInDatabase(this);
						file.delete();
						user.startImageDownload(this);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG,
					"loadPersonalImage Exception "
							+ ex.getLocalizedMessage());

		}

	}

	/**
	 * Runs off the UI thread. A missing array or a wrong element type throws inside the thread and
	 * is dropped there. An updated user of the shown contact reloads its infos and header.
	 */
	private BroadcastReceiver mContactPubsubUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Parcelable[] parcs = intent
								.getParcelableArrayExtra("extra-users-array");
						// Compares each received parcelable with each info's jabber id using
						// equals. The first match reloads the infos and rebinds the header, then
						// returns, so later matches cause no extra reload. A missing array makes
						// parcs null and the loop throws.
						for (Parcelable parc : parcs) {
							for (Info info : contact.getInfos()) {
								if (parc.equals(info.getJabberId())) {
									// updateInfos runs on this worker thread, and replaceContact
									// moves only the header rebinding to the UI thread. The info
									// list keeps its rows until another prepareInfoList.
									contact.updateInfos(SingleContactActivity.this);
									replaceContact(contact);
									return;
								}
							}
						}
					} catch (Exception e) {

						// eat this exception
					}
				}
			}).start();
		}
	};

	/**
	 * Any "event-pauses" broadcast rebuilds the whole info list on the UI thread, which also
	 * re-reads the media count and the settings properties.
	 */
	private BroadcastReceiver mPresenceChangeListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				SingleContactActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						prepareInfoList();
					}
				});
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The contact field is assigned on the calling thread, while the views are rebound on the UI
	 * thread.
	 */
	private void replaceContact(Contact newContact) {
		this.contact = newContact;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				bindViews();
			}
		});
	}

	/**
	 * Paired with onStop, so both receivers get broadcasts only while the activity is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mContactPubsubUpdated,
				new IntentFilter("event-pubsub-update"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPresenceChangeListener, new IntentFilter("event-pauses"));
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mContactPubsubUpdated);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mPresenceChangeListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.single_contact_menu, menu);
		updateOptionsMenu();

		return super.onCreateOptionsMenu(menu);
	}

	private void updateOptionsMenu() {
	}

	/**
	 * Home closes the screen and the add item opens the SIP dialog. Both return true to mark the
	 * item handled, while other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_add_new_info:
			addInfoAction();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Asks for a SIP address. On OK, the address is checked with Utils.verifiySipUri, rejected if
	 * discoveryExistingInfoSip finds it, and otherwise stored as a new info, added to the contact
	 * and shown by rebuilding the list.
	 */
	private void addInfoAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.new_sip_info));

		// Set up the input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sipAddress = input.getText().toString();
						if (!Utils.verifiySipUri(sipAddress)) {
							showDialog(getString(R.string.error_label),
									getString(R.string.sip_invalid), null,
									getString(android.R.string.ok));
							return;
						}

						// The duplicate check looks at info rows of every contact, so an address
						// already saved for someone else is also rejected.
						Info info = discoveryExistingInfoSip(sipAddress);

						if (info != null) {
							showDialog(getString(R.string.error_label),
									getString(R.string.sip_already_present),
									null, getString(android.R.string.ok));
							return;
						} else {
							info = new Info(sipAddress, contact.getAlias(),
									"vnd.android.cursor.item/sip_v2",
									contact.getId(), 0L,
									1);
							// If saving throws, nothing is reported, and the info is still added
							// to the in-memory contact and listed.
							try {
								info.saveInDatabase(SingleContactActivity.this);
							} catch (Exception e) {

							}
							contact.addInfo(info);
							prepareInfoList();
						}

					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * Selects info rows whose value equals the address and whose status has bit 1 set, with no
	 * filter on contact, and returns the first one or null. For example, status 3 matches because
	 * 3 & 1 is 1, while status 2 does not.
	 */
	private Info discoveryExistingInfoSip(String sipAddress) {
		String selection = "value = ? AND ";
		selection += "(status & ?) <> 0 ";

		String[] selectionArgs = { sipAddress, String.valueOf(1) };

		Cursor c = getContentResolver().query(InfoContract.CONTENT_URI, null,
				selection, selectionArgs, null);

		Info[] infos = Info.createInfos(c);

		return (infos.length > 0) ? infos[0] : null;
	}

	/**
	 * When offline, only a dialog is shown. Otherwise a progress dialog covers a worker thread
	 * that runs callLockRequest and saves the contact on success, then the UI thread dismisses the
	 * progress, reports a failure and refreshes the list.
	 */
	private void callLoackAction() {
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention),
					getString(R.string.networking_needed), null,
					getString(android.R.string.ok));
		} else {
			progress = ProgressDialog.show(this, getString(R.string.wait_label),
					getString(R.string.operation_in_progress));
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean result = contact.callLockRequest(SingleContactActivity.this);
					if (result) {
						try {
							contact.saveInDatabase(SingleContactActivity.this);
						} catch (Exception e) {

						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progress != null && progress.isShowing())
								progress.dismiss();
							updateOptionsMenu();
							if (!result)
								showDialog(getString(R.string.attention),
										getString(R.string.generic_error),
										null, getString(android.R.string.ok));
							// Redrawing the list calls SettingsRow.getView again for a visible
							// settings row, and its bindViews resets both block switches from the
							// contact's current ACL state.
							mInfoAdapter.notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Same flow as callLoackAction, with chatLockRequest as the request.
	 */
	private void chatLoackAction() {
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention),
					getString(R.string.networking_needed), null,
					getString(android.R.string.ok));
		} else {
			progress = ProgressDialog.show(this, getString(R.string.wait_label),
					getString(R.string.operation_in_progress));
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean result = contact.chatLockRequest(SingleContactActivity.this);
					if (result) {
						try {
							contact.saveInDatabase(SingleContactActivity.this);
						} catch (Exception e) {

						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progress != null && progress.isShowing())
								progress.dismiss();
							updateOptionsMenu();
							if (!result)
								showDialog(getString(R.string.attention),
										getString(R.string.generic_error),
										null, getString(android.R.string.ok));
							// Redraws the settings row, whose bindViews re-reads the block
							// switches from the contact.
							mInfoAdapter.notifyDataSetChanged();

						}
					});
				}
			}).start();
		}
	}

	/**
	 * Each row builds its own view. Every subclass except SettingsRow ignores convertView and
	 * inflates a new one on each call.
	 */
	private abstract class Row {
		public abstract View getView(int position, View convertView,
				ViewGroup parent);
	}

	private class DividerRow extends Row {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.single_contact_list_divider, parent, false);

			// A null click listener still makes the view clickable in Android, so taps on the
			// divider are consumed by the row itself.
			view.setOnClickListener(null);

			return view;
		}
	}

	private class SectionTitleRow extends Row {

		private String title;

		public SectionTitleRow(String title) {
			this.title = title;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.single_contact_section_title_row, parent, false);
			TextView titleTv = (TextView) view.findViewById(R.id.title);
			titleTv.setText(title);
			view.setOnClickListener(null);

			return view;
		}
	}

	/**
	 * Phone rows pass a null long-click listener, so only SIP rows respond to long presses.
	 */
	private class InfoRow extends Row {

		private int iconRes;
		private Info info;
		private OnClickListener infoCL;
		private OnLongClickListener infoLCL;

		public InfoRow(Info info, int iconRes, OnClickListener infoClickListener,
				OnLongClickListener infLCL) {
			this.info = info;
			this.iconRes = iconRes;
			this.infoCL = infoClickListener;
			this.infoLCL = infLCL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.single_contact_info_row, parent, false);
			TextView infoValue = (TextView) view.findViewById(R.id.info_value);
			ImageView infoIcon = (ImageView) view.findViewById(R.id.info_icon);

			infoValue.setText(info.getDisplayInfo(SingleContactActivity.this));
			infoIcon.setImageResource(iconRes);
			view.setOnClickListener(infoCL);
			view.setOnLongClickListener(infoLCL);
			// If the layout has no root_view, findViewById returns null, the call throws, and the
			// row keeps its layout background.
			try {
				view.findViewById(R.id.root_view).setBackgroundResource(R.drawable.simple_backgorund_shape);
			} catch (Exception ex) {

			}
			return view;
		}

	}

	/**
	 * Reuses the info row layout and fills its right label with the media count.
	 */
	private class MediaRow extends Row {

		private int mediaCount;

		public MediaRow(int mediaCount) {
			this.mediaCount = mediaCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.single_contact_info_row, parent, false);
			TextView infoValue = (TextView) view.findViewById(R.id.info_value);
			ImageView infoIcon = (ImageView) view.findViewById(R.id.info_icon);
			TextView count = (TextView) view.findViewById(R.id.ringht_label);
			count.setText(String.valueOf(mediaCount));
			count.setVisibility(View.VISIBLE);

			infoValue.setText(R.string.media);
			infoIcon.setImageResource(R.drawable.ic_photo_camera_orange_48dp);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SingleContactActivity.this,
							MediaActivity.class);

					// Passes every ZenteRa identity of the contact, so media from all of them is
					// shown.
					ArrayList<ZenteraUser> users = new ArrayList<>();

					for (Info info : contact.getInfos()) {
						if (info.getJabberId() != null)
							users.add(info.getJabberId());
					}

					// Also passes the contact so MediaActivity gets it as well as the identity
					// list.
					intent.putParcelableArrayListExtra(
							"extra-chattable-array-list", users);
					intent.putExtra("extra-contact", contact);

					startActivity(intent);

				}
			});
			return view;
		}

	}

	/**
	 * Adapter over listDataSource that uses each position as its item id and lets each Row build
	 * its own view.
	 */
	private class InfosListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listDataSource.length;
		}

		@Override
		public Object getItem(int position) {
			return listDataSource[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads the current array on every call, so after prepareInfoList swaps the array and
			// notifies, the new rows are drawn.
			return listDataSource[position].getView(position, convertView,
					parent);
		}

	}

	/**
	 * Builds the rows in a fixed order. For example, a ZenteRa contact with two phone infos, one
	 * SIP info and 4 media messages gets Divider, Title(out), Info, Info, Divider, Title(sip),
	 * Info, Divider, Media(4), Settings, which is 10 rows.
	 */
	private void prepareInfoList() {
		Info[] infos = contact.getInfos();

		List<Row> rows = new ArrayList<>();

		rows.add(new DividerRow());

		SectionTitleRow zenteraOutSection = null;
		SectionTitleRow sipHostingSeciont = null;

		// Two passes put all phone infos before all SIP infos whatever their order in the array.
		// An info that reports both types appears in both sections.
		for (Info info : infos) {
			if (info.isPhoneType()) {

				// The section title is added only when the first phone info is met, so a contact
				// with no phone infos gets no title.
				if (zenteraOutSection == null) {
					zenteraOutSection = new SectionTitleRow(
							getString(R.string.zentera_out));
					rows.add(zenteraOutSection);
				}
				
				rows.add(new InfoRow(info, R.drawable.ic_call_white_24dp,
						new PhoneInfoClickListener(info), null));
			}

		}

		for (Info info : infos) {

			if (info.isSipType()) {

				if (sipHostingSeciont == null) {
					// The extra divider separates the SIP section only when a phone section
					// precedes it.
					if (zenteraOutSection != null)
						rows.add(new DividerRow());

					sipHostingSeciont = new SectionTitleRow(
							getString(R.string.sip_hosting));
					rows.add(sipHostingSeciont);
				}

				rows.add(new InfoRow(info, R.drawable.ic_call_white_24dp,
						new SipInfoClickListener(info),
						new SipInfoLongClickListener(info)));
			}
		}

		if (contact.isZentera()) {
			int mediaCount = getMediaCount();
			// The media row and its divider are left out when the count is 0.
			if (mediaCount > 0) {
				rows.add(new DividerRow());
				rows.add(new MediaRow(mediaCount));
			}
		}

		if (contact.isZentera()) {
			rows.add(new SettingsRow());
		}

		// The new array replaces the old one in one assignment, then the adapter is notified.
		listDataSource = rows.toArray(new Row[rows.size()]);

		mInfoAdapter.notifyDataSetChanged();

	}

	/**
	 * Counts media messages of types 3 and 6 exchanged with any of the contact's ZenteRa
	 * identities. The OR list always ends with "0 = 1", so the trailing OR stays valid and an
	 * empty list matches nothing. With two identities the clause reads "(interlocutor_jid = ? OR
	 * interlocutor_jid = ? OR  0 = 1)". The arguments are the two types, then the identities, in
	 * placeholder order.
	 */
	private int getMediaCount() {
		String selection = "type IN (?,?) AND ";
		// The parentheses keep this OR inside the group. A message counts if status bit 1 is set,
		// or if ttl is at most 0 and that bit is clear.
		selection += "( status & 1 <> 0 OR ";

		selection += "ttl <= 0 AND status & 1 = 0 ) AND ";

		selection += "mediaServer = 1 AND ";

		selection += "context_jid IS NULL AND ";

		List<String> selectionArgs = new ArrayList<>();

		selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_IMAGE));
		selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_VIDEO));

		Info[] infos = contact.getInfos();

		selection += "(";

		for (Info info : infos) {
			if (info.getJabberId() != null) {
				selection += "interlocutor_jid = ? OR ";
				selectionArgs.add(info.getJabberId().getJidName());
			}
		}

		selection += " 0 = 1)";

		// Only getCount is used, so the sortingTimestamp order does not change the result.
		Cursor c = getContentResolver().query(
				MessagesWithMediaInfoContract.CONTENT_URI, null,
				selection, selectionArgs.toArray(new String[selectionArgs.size()]),
				"sortingTimestamp DESC ");

		int count = 0;

		// A null cursor counts as 0.
		if (c != null) {
			count = c.getCount();
			c.close();
		}

		return count;
	}

	/**
	 * Builds "key IN( ?,\"0\") AND jid IN(?,?,\"0\")" for keys {"mute"} and two identities a and
	 * b, with arguments [mute, a, b]. The "0" after the last "?," keeps each list well-formed even
	 * when nothing was added.
	 */
	private ContextProperty[] getPropiertyByKey(String[] key) {
		String selection = "key IN( ";
		List<String> selectionArgs = new ArrayList<>();

		for (String k : key) {
			selection += "?,";
			selectionArgs.add(k);
		}

		selection += "\"0\") AND ";

		selection += "jid IN(";

		Info[] infos = contact.getInfos();

		for (Info info : infos) {
			if (info.getJabberId() != null) {
				selection += "?,";
				selectionArgs.add(info.getJabberId().getJidName());
			}
		}

		selection += "\"0\")";

		Cursor c = getContentResolver().query(
				ContextPropriertiesContract.CONTENT_URI, null,
				selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), null);

		// The cursor goes straight to ContextProperty.createFromCursor, and callers use only the
		// length of the result.
		return ContextProperty.createFromCursor(c);
	}

	/**
	 * Uses the same selection as getPropiertyByKey and deletes every row with any listed key for
	 * any of the contact's identities.
	 */
	private void DeletePropiertyByKey(String[] key) {
		String selection = "key IN( ";
		List<String> selectionArgs = new ArrayList<>();

		for (String k : key) {
			selection += "?,";
			selectionArgs.add(k);
		}

		selection += "\"0\") AND ";

		selection += "jid IN(";

		Info[] infos = contact.getInfos();

		for (Info info : infos) {
			if (info.getJabberId() != null) {
				selection += "?,";
				selectionArgs.add(info.getJabberId().getJidName());
			}
		}

		selection += "\"0\")";

		getContentResolver().delete(ContextPropriertiesContract.CONTENT_URI,
				selection,
				selectionArgs.toArray(new String[selectionArgs.size()]));
	}

	/**
	 * Writes one row per ZenteRa identity, with the current time as status. A failed save is
	 * printed and the rest are still written.
	 */
	private void SavePropierty(String key, String value, long status) {
		Info[] infos = contact.getInfos();

		// A contact without any jabber id gets no rows, so a later getPropiertyByKey still finds
		// nothing.
		for (Info info : infos) {
			if (info.getJabberId() != null) {

				ContextProperty property = new ContextProperty(info.getJabberId()
						.getJidName(), key, value, status);
				try {
					property.saveInDatabase(SingleContactActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The tutorial has three pages. Whether it shows depends on a stored row for TUTORIAL_KEY.
	 */
	private class SingleContactTutorialItem implements TutorialItem {

		private int currentPosition = 0;

		private final static String TUTORIAL_KEY = "tutorial_single_contact";

		private boolean hasBeenDisplayed = false;

		public SingleContactTutorialItem() {
			String selection = "tutorialKey = ? ";
			String[] selectionArgs = { this.getTutorialKey() };

			Cursor c = getContentResolver().query(TutorialContracts.CONTENT_URI, null,
					selection, selectionArgs, null);
			if (c != null) {
				// Each row overwrites hasBeenDisplayed, so only the last matching row decides.
				// With no row, the flag stays false and the tutorial shows.
				while (c.moveToNext()) {
					hasBeenDisplayed = c
							.getInt(c.getColumnIndex("status")) == TutorialContracts.STATUS_DISPLAYED;
				}
				c.close();
			}
		}

		@Override
		public View getTutorialView(Context context, int position) {

			View view = null;
			currentPosition = position;
			// Pages 0 to 2 have layouts, and any other position returns null. Page 0 uses a ship
			// variant when the local user is on a ship.
			if (position == 0) {
				if (ZenteraConfigurationManager.IMOnShip(SingleContactActivity.this))
					view = getLayoutInflater().inflate(
							R.layout.tutorial_single_contact_layout_1_ship, null);
				else
					view = getLayoutInflater().inflate(
							R.layout.tutorial_single_contact_layout_1, null);

			} else if (position == 1) {
				view = getLayoutInflater().inflate(
						R.layout.tutorial_single_contact_layout_2, null);
			} else if (position == 2) {
				view = getLayoutInflater().inflate(
						R.layout.tutorial_single_contact_layout_3, null);
			}

			return view;
		}

		@Override
		public boolean mustShowTotorial() {
			return hasBeenDisplayed == false;
		}

		@Override
		public String getTutorialKey() {
			return TUTORIAL_KEY;
		}

		/**
		 * Inserts a displayed-status row, so the next constructor finds it and mustShowTotorial
		 * returns false.
		 */
		@Override
		public void onDismissTutorial() {
			hasBeenDisplayed = true;

			ContentValues cv = new ContentValues();

			cv.put("tutorialKey", this.getTutorialKey());
			cv.put("status", TutorialContracts.STATUS_DISPLAYED);

			SingleContactActivity.this.getContentResolver().insert(
					TutorialContracts.CONTENT_URI, cv);

		}

		@Override
		public int getCurrentPosition() {
			return currentPosition;
		}

	}

	/**
	 * The checks run in order: call permissions, network, then no other call in progress. Only
	 * then does makeCallOut run on a worker thread, where a false result is logged and an
	 * exception is swallowed.
	 */
	private class PhoneInfoClickListener implements View.OnClickListener {
		private Info info;

		public PhoneInfoClickListener(Info info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			// When checkPermissions returns false, nothing else happens in this listener.
			if (checkPermissions(getCallPermissionsArray())) {
				if (!NetworkManager.isOnLine(SingleContactActivity.this)) {
					showDialog(getString(R.string.attention),
							getString(R.string.networking_needed), null,
							getString(android.R.string.ok));
				} else if (isCallInProgress()) {
					showDialog(getString(R.string.attention),
							getString(R.string.you_already_have_call), null,
							getString(android.R.string.ok));
				} else {

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (!info.makeCallOut(SingleContactActivity.this, mSipService))
									Log.e(TAG, "makeCallOut failed");
							} catch (Exception e) {

							}
						}

					}).start();
				}
			}
		}
	}

	/**
	 * Offers one option, delete. Choosing it removes the info from the contact and the database
	 * and rebuilds the list.
	 */
	private class SipInfoLongClickListener implements
			View.OnLongClickListener {

		private Info info;

		public SipInfoLongClickListener(Info info) {
			this.info = info;
		}

		@Override
		public boolean onLongClick(View v) {
			String[] menuOption = { getString(R.string.delete) };
			ActionSelectedCallbackHandler handler = new ActionSelectedCallbackHandler() {

				@Override
				public void onItemSelected(int choise) {

					if (choise == 0) {
						contact.removeInfo(info);
						info.deleteFromDatabase(SingleContactActivity.this);
						prepareInfoList();
					}

				}
			};
			prepareSelectList(menuOption, getString(R.string.select), handler)
					.show();

			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	/**
	 * Same checks as PhoneInfoClickListener, plus a refusal when the local user is on a ship,
	 * before makeCallToSip runs on a worker thread.
	 */
	private class SipInfoClickListener implements View.OnClickListener {

		private Info info;

		public SipInfoClickListener(Info info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (checkPermissions(getCallPermissionsArray())) {
				if (!NetworkManager.isOnLine(SingleContactActivity.this)) {
					showDialog(getString(R.string.attention),
							getString(R.string.networking_needed), null,
							getString(android.R.string.ok));
				} else if (isCallInProgress()) {
					showDialog(getString(R.string.attention),
							getString(R.string.you_already_have_call), null,
							getString(android.R.string.ok));
				} else if (ZenteraConfigurationManager.IMOnShip(SingleContactActivity.this)) {
					showDialog(getString(R.string.attention),
							getString(R.string.unable_sip_calls_ship), null,
							getString(android.R.string.ok));
				} else {

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (!info.makeCallToSip(SingleContactActivity.this,
										mSipService))
									Log.e(TAG, "makeCallToSip failed");

							} catch (Exception e) {

							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * After the same permission, network and call-in-progress checks, calls the contact's most
	 * recent ZenteRa user by jid on a worker thread.
	 */
	private class CallClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (checkPermissions(getCallPermissionsArray())) {
				if (!NetworkManager.isOnLine(SingleContactActivity.this)) {
					showDialog(getString(R.string.attention),
							getString(R.string.networking_needed), null,
							getString(android.R.string.ok));
				} else if (isCallInProgress()) {
					showDialog(getString(R.string.attention),
							getString(R.string.you_already_have_call), null,
							getString(android.R.string.ok));
				} else {
					final ZenteraUser recentZenteraUser = contact
							.getMostRecentZenteraUser(SingleContactActivity.this);

					// Does nothing when the contact has no ZenteRa user.
					if (recentZenteraUser != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {

								recentZenteraUser
										.makeCallWithJid(SingleContactActivity.this,
												mSipService);
							}
						}).start();
					}

				}
			}
		}
	}

	/**
	 * Opens the chat with the most recent ZenteRa user and finishes this screen, so going back
	 * from the chat does not return here.
	 */
	private class ChatClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			final ZenteraUser recentZenteraUser = contact
					.getMostRecentZenteraUser(SingleContactActivity.this);

			if (recentZenteraUser != null) {
				Intent intent = new Intent(SingleContactActivity.this,
						ChatActivity.class);
				intent.putExtra("extra-chattable", recentZenteraUser);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Returns the one cached settings view every time. The parent is used only for the first
	 * inflation.
	 */
	private class SettingsRow extends Row {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			

			if (converViewForSettingsRow == null)
				converViewForSettingsRow = getLayoutInflater().inflate(
						R.layout.single_settings_layout, parent, false);

			View view = converViewForSettingsRow;

			// Calls the inner findViews(View), not the activity's findViews().
			findViews(view);

			view.setOnClickListener(null);
			
			return view;
		}
		
		private void findViews(View convertView) {
			// A null arrow means this is the first binding, when the fields are looked up. States
			// and listeners are set again on every rebuild.
			if (chatSettingsArrow == null) { // first time

				chatSettingsArrow = (ImageView) convertView.findViewById(R.id.setting_chat_arrow);
				
				callSettingsArrow = (ImageView) convertView.findViewById(R.id.setting_call_arrow);
				
				chatSubLayout = (LinearLayout) convertView.findViewById(R.id.settings_chat_sub);
				
				callSubLayout = (LinearLayout) convertView.findViewById(R.id.settings_call_sub);
				
				blockChatSwitch = (Switch) convertView.findViewById(R.id.block_chat_switch);
				muteChatSwitch = (Switch) convertView.findViewById(R.id.mute_chat_switch);
				
				// The archive option is hidden once, on the first binding only.
				convertView.findViewById(R.id.archive_conversation_layout).setVisibility(View.GONE);
				
				sendDisplayedSwitch = (Switch) convertView.findViewById(R.id.send_display_switch);
				textInNotificationSwitch = (Switch) convertView.findViewById(R.id.show_notification_switch);
				
				blockCallsSwitch = (Switch) convertView.findViewById(R.id.block_call_switch);
			}
			bindViews();
		}
		
		/**
		 * Arrow icons follow the current sub-layout visibility, so an expanded section keeps its
		 * up arrow across rebuilds.
		 */
		private void bindViews() {
			chatSettingsArrow.setImageResource((chatSubLayout.getVisibility() == View.VISIBLE) ?
					R.drawable.ic_keyboard_arrow_up_white_48dp: R.drawable.ic_keyboard_arrow_down_white_48dp);
			
			callSettingsArrow.setImageResource((callSubLayout.getVisibility() == View.VISIBLE) ?
					R.drawable.ic_keyboard_arrow_up_white_48dp : R.drawable.ic_keyboard_arrow_down_white_48dp);
			
			// Listeners are removed before setChecked, so restoring the state does not start a
			// lock request. They are attached again below.
			blockChatSwitch.setOnCheckedChangeListener(null);
			blockCallsSwitch.setOnCheckedChangeListener(null);
			// A checked switch means blocked, so it shows the inverse of the ACL being enabled.
			blockChatSwitch.setChecked(!contact.isChatAclEnabled(SingleContactActivity.this));
			blockCallsSwitch.setChecked(!contact.isCallAclEnabled(SingleContactActivity.this));	
			
			///////////////////////////
			// SET LISTENERS //
			///////////////////////////
			chatSettingsArrow.setOnClickListener(new ArrowClickListener(chatSubLayout, chatSettingsArrow));
			callSettingsArrow.setOnClickListener(new ArrowClickListener(callSubLayout, callSettingsArrow));
			
			blockChatSwitch.setOnCheckedChangeListener(new ChatSwitchChangedListener());
			blockCallsSwitch.setOnCheckedChangeListener(new CallSwitchChangedListener());

			/////////////////////
			// PROPRIERTIES //
			////////////////////
			muteChatSwitch.setOnCheckedChangeListener(null);
			textInNotificationSwitch.setOnCheckedChangeListener(null);
			sendDisplayedSwitch.setOnCheckedChangeListener(null);
			ContextProperty[] propriety = getPropiertyByKey(new String[] { "mute" });
			// Mute shows on when any "mute" row exists for any identity.
			muteChatSwitch.setChecked(propriety.length > 0);
			
			propriety = getPropiertyByKey(new String[] { "hide_notification_text" });
			textInNotificationSwitch.setChecked(propriety.length > 0);
			
			propriety = getPropiertyByKey(new String[] { "key_hide_display" });
			// This switch is inverted: it shows on when no "key_hide_display" row exists.
			sendDisplayedSwitch.setChecked(propriety.length == 0);
			
			// SET PROPRIERTIES LISTENERS //
			muteChatSwitch.setOnCheckedChangeListener(new MuteSwitchChangeListener());
			textInNotificationSwitch.setOnCheckedChangeListener(new HideTextInNotificationChangeListener());
			sendDisplayedSwitch.setOnCheckedChangeListener(new HideDisplayChangeListener());
		}	
	}
	
	/**
	 * Toggles its sub-layout between VISIBLE and GONE and swaps the arrow between up and down to
	 * match.
	 */
	private class ArrowClickListener implements OnClickListener {
		private LinearLayout subLayout;
		private ImageView arrowImageView;
		
		public ArrowClickListener(LinearLayout subLayout, ImageView arrowImageView) {
			super();
			this.subLayout = subLayout;
			this.arrowImageView = arrowImageView;
		}

		@Override
		public void onClick(View v) {
			if (subLayout.getVisibility() == View.VISIBLE) {
				subLayout.setVisibility(View.GONE);
				arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_white_48dp);
			}
			else {
				subLayout.setVisibility(View.VISIBLE);
				arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_white_48dp);
				
			}
			
		}
		
	}
	
	private class CallSwitchChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isChecked is not passed on. callLoackAction decides the request from the contact
			// alone.
			callLoackAction();
			
		}
	}
	
	private class ChatSwitchChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			chatLoackAction();
			
		}
	}
	
	private class HideTextInNotificationChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked saves a "hide_notification_text" row for each identity, and unchecked
			// deletes them all.
			if (!isChecked)
				DeletePropiertyByKey(new String[] { "hide_notification_text" });
			else
				SavePropierty("hide_notification_text", "1", System.currentTimeMillis());
			
		}
	}
	
	private class HideDisplayChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Inverted like its binding. Turning it on deletes "key_hide_display", while turning
			// it off saves that row only after the warning is confirmed. The negative action
			// writes nothing, so the next rebuild reads no row and shows the switch on again.
			if (isChecked)
				DeletePropiertyByKey(new String[] { "key_hide_display" });
			else
				showDialog(getString(R.string.attention),
						getString(R.string.displayed_alert_text), new DialogCallbackHandler() {

							@Override
							public void positiveAction() {
								SavePropierty("key_hide_display", "1",
										System.currentTimeMillis());
							}

							@Override
							public void negativeAction() {

							}
						}, getString(android.R.string.ok));
			
		}
		
	}
	
	private class MuteSwitchChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unmuting also deletes "key_hide_notification", so no leftover notification choice
			// remains.
			if (!isChecked)
				DeletePropiertyByKey(new String[] { "mute", "key_hide_notification" });
			else {
				// The mute row is saved before the question, so it is stored whatever the answer
				// is.
				SavePropierty("mute", "1",
						System.currentTimeMillis());

				showDialog(
						getString(R.string.attention),
						getString(R.string.show_notifications_ask),
						new DialogCallbackHandler() {

							// Yes keeps notifications by deleting "key_hide_notification", and No
							// saves that row to hide them.
							@Override
							public void positiveAction() {
								DeletePropiertyByKey(new String[] { "key_hide_notification" });
							}

							@Override
							public void negativeAction() {
								SavePropierty("key_hide_notification", "1",
										System.currentTimeMillis());
							}
						}, getString(R.string.yes), true,
						getString(R.string.no));

				
			}
			
		}
		
	}	

	/**
	 * Collects the invitable infos and their messages in two lists kept in the same order, so a
	 * chosen index maps back to its info. With exactly one, the invite goes out directly.
	 * Otherwise a select list is shown, which is empty when none can invite.
	 */
	private class InviteClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			Info[] infos = contact.getInfos();

			final List<Info> invitableInfos = new ArrayList<>();
			final List<String> inviteMessages = new ArrayList<>();

			for (Info info : infos) {
				if (info.canInvite(SingleContactActivity.this)) {
					invitableInfos.add(info);
					inviteMessages.add(info.getInviteMessage(SingleContactActivity.this));
				}
			}

			if (invitableInfos.size() == 1) {
				invitableInfos.get(0).sendInvite(SingleContactActivity.this);
			} else {
				ActionSelectedCallbackHandler handler = new ActionSelectedCallbackHandler() {
					@Override
					public void onItemSelected(int choise) {
						// choise indexes invitableInfos in the same order as the messages shown.
						Info info = invitableInfos.get(choise);
						if (info != null)
							info.sendInvite(SingleContactActivity.this);
					}
				};
				prepareSelectList(inviteMessages.toArray(new String[inviteMessages
						.size()]), getString(R.string.invite_label), handler)
						.show();
			}
		}
	}
}
