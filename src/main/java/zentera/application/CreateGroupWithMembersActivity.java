/*
 * Lets the user create a group chat in two steps: EditGroupActivity first collects a group name
 * and optional image, then this screen shows a searchable, checkable list of contacts. On confirm,
 * a background task creates the group from the checked contacts. If an image was chosen, a second
 * task then compresses and uploads it and attaches it to the group. The activity then waits for a
 * local "event-group-notification" broadcast carrying the new group's id before it opens the
 * group's details screen and finishes. The name, image URI, creation timestamp and
 * checked-contacts map are shared between the UI callbacks and these tasks.
 */
package zentera.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.service.GroupChatService;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ContactsSet;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupWithCreatorContract;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.utilis.CompressionManager;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class CreateGroupWithMembersActivity extends ZenteRaActivityWithSearch {

	private static final String TAG = "CreateGroupWithMembersActivity";
	private ListView contactsListView;
	private ContactsAdapter mContactsAdapter;
	private List<Contact> sortedContactsList = new ArrayList<Contact>();
	/**
	 * Selected contacts keyed by contact id. contactClick toggles entries, the adapter reads it to
	 * tick checkboxes, and GroupCreatorTask reads it to build the member list; confirmAction
	 * refuses to create a group while it is empty.
	 */
	private Map<Long, Contact> checkedContacts = new HashMap<Long, Contact>();
	private ContactsSet mContactsSet = new ContactsSet();
	/**
	 * Serializes the worker threads started by loadContacts, so only one at a time loads or reads
	 * mContactsSet.
	 */
	private final Object mContactsLock = new Object();
	/**
	 * Incremented for each load request; a finished load whose generation no longer matches is
	 * dropped.
	 */
	private int mLoadGeneration;
	private ImageLoader mImageLoad;
	private String groupName;
	/**
	 * Local part of the created group's JID, set by GroupCreatorTask and used both for the image
	 * upload and to recognise the matching broadcast.
	 */
	private String groupJabberId;
	private Uri groupImageUri;
	/**
	 * Creation timestamp handed to group creation; -1 means not yet assigned.
	 */
	private long creationTs;

	@Override
	protected void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);
		setContentView(R.layout.select_contact_layout);
		mImageLoad = new ImageLoader(this);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		contactsListView = (ListView) findViewById(R.id.contacts_list);
		mContactsAdapter = new ContactsAdapter();
		contactsListView.setAdapter(mContactsAdapter);
		creationTs = -1;
		// Show edit dialog
		if (savedInstance != null) {
			// On recreation the edit step is already done, so its results are restored and
			// contacts load at once with the current search query instead of reopening the editor.
			if (savedInstance.containsKey("extra-group-name"))
				groupName = savedInstance.getString("extra-group-name");
			if (savedInstance.containsKey("extra-group-image-uri"))
				groupImageUri = Uri.parse(savedInstance.getString("extra-group-image-uri"));
			if (savedInstance.containsKey("extra-group-creation-id"))
				creationTs = savedInstance.getLong("extra-group-creation-id");
			loadContacts(getSearchQuery());
		} else {
			// First launch: contacts are not loaded until the editor returns RESULT_OK to
			// onActivityResult.
			Intent intent = new Intent(this, EditGroupActivity.class);
			intent.putExtra("activity-title", getString(R.string.group_create));
			startActivityForResult(intent, ActivitiesContract.EDIT_GROUP_REQUEST_CODE);
		}
		// Stays registered until onDestroy, so a creation notice that arrives while the progress
		// dialog is up is still caught.
		LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceivedBroadcastReceiver,
				new IntentFilter("event-group-notification"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		switch (requestCode) {
		case ActivitiesContract.EDIT_GROUP_REQUEST_CODE: {
			// A missing image URI leaves groupImageUri unchanged; a null query loads the whole
			// list unfiltered. Cancelling the editor finishes this activity, so the member list is
			// never shown without a name.
			if (resultCode == Activity.RESULT_OK) {
				groupName = resultIntent.getStringExtra("extra-group-name");
				String uriStr = resultIntent.getStringExtra("extra-group-image-uri");
				if (uriStr != null)
					groupImageUri = Uri.parse(uriStr);
				loadContacts(null);
			} else {
				finish();
			}
			break;
		}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation is routed through onBackPressed so it also returns to the edit step.
			onBackPressed();
			break;
		case R.id.menu_confirm:
			confirmAction();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceivedBroadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		// While a name is set, back reopens the editor pre-filled instead of leaving. The fields
		// are cleared first so they come back only through the editor's result; cancelling it then
		// finishes the activity.
		if (!StringUtils.isNullOrEmpty(groupName)) {
			Intent intent = new Intent(this, EditGroupActivity.class);
			intent.putExtra("activity-title", getString(R.string.group_create));
			intent.putExtra("extra-group-name", groupName);
			if (groupImageUri != null)
				intent.putExtra("extra-group-image-uri", groupImageUri.toString());
			groupImageUri = null;
			groupName = null;
			startActivityForResult(intent, ActivitiesContract.EDIT_GROUP_REQUEST_CODE);
		} else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (groupName != null)
			outState.putString("extra-group-name", groupName);
		if (groupImageUri != null)
			outState.putString("extra-group-image-uri", groupImageUri.toString());
		// Saved even when -1, so onCreate restores exactly the same timestamp and a retry after
		// recreation reuses it.
		outState.putLong("extra-group-creation-id", creationTs);
		super.onSaveInstanceState(outState);
	}

	private void confirmAction() {
		// Creation needs connectivity and a messageService that exists and can chat; otherwise
		// only a networking notice is shown.
		if (NetworkManager.isOnLine(this) && messageService != null && messageService.canChat()) {
			if (checkedContacts.size() == 0)
				showDialog(getString(R.string.attention), getString(R.string.at_least_one_member_in_group), null,
						getString(android.R.string.ok));
			else {
				GroupCreatorTask mGroupCreatorTask = new GroupCreatorTask();
				// The thread-pool executor runs creation alongside other AsyncTasks instead of
				// queuing it on the default serial executor.
				mGroupCreatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		} else
			showDialog(getString(R.string.attention), getString(R.string.networking_needed), null,
					getString(android.R.string.ok));
	}

	/**
	 * Runs on a worker thread. The contact set is loaded only when empty, so later calls just
	 * filter by name (null means no filter) and sort by alias. The list of the latest request is
	 * swapped and the adapter notified on the UI thread, where the adapter reads it.
	 */
	private void loadContacts(final String name) {
		final int generation = ++mLoadGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mContactsLock) {
					if (mContactsSet == null || mContactsSet.isEmpty()) {
						mContactsSet = ContactsManager.loadContacts(CreateGroupWithMembersActivity.this, true,
								ZenteraConfigurationManager.IMOnShip(CreateGroupWithMembersActivity.this),
								new String[] {}, new String[] {});
					}
					final List<Contact> tmpSortedContactsList = mContactsSet.getAliasSortedContacts(
							CreateGroupWithMembersActivity.this, name, null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Example: typing "a" starts generation 1 and "ab" starts generation
							// 2; if the result for "a" arrives after that, mLoadGeneration is 2,
							// so it is discarded and cannot overwrite the newer list.
							if (generation != mLoadGeneration)
								return;
							sortedContactsList = tmpSortedContactsList;
							mContactsAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	public void contactClick(View v) {
		// The tag is the Contact that getView stored on the row; a click toggles membership by id,
		// and the adapter refresh redraws the checkboxes.
		Contact contact = (Contact) v.getTag();
		if (checkedContacts.containsKey(contact.getId()))
			checkedContacts.remove(contact.getId());
		else
			checkedContacts.put(contact.getId(), contact);
		mContactsAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		loadContacts(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Reads sortedContactsList, which is reassigned only on the UI thread by loadContacts.
	 */
	private class ContactsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sortedContactsList.size();
		}

		@Override
		public Contact getItem(int position) {
			return sortedContactsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return sortedContactsList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.contacts_list_row, parent, false);
			TextView alias = (TextView) view.findViewById(R.id.contact_alias);
			TextView contactStatus = (TextView) view.findViewById(R.id.contact_status);
			ImageView contactImage = (ImageView) view.findViewById(R.id.contact_profile_image);
			TextView initials = (TextView) view.findViewById(R.id.initials);
			TextView firstLetter = (TextView) view.findViewById(R.id.list_initial);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_check_box);
			ImageView shipIcon = (ImageView) view.findViewById(R.id.ship_icon);
			checkBox.setVisibility(View.VISIBLE);

			Contact contact = getItem(position);
			alias.setText(contact.getAlias());
			String aliasInitials = contact.getInitilas(CreateGroupWithMembersActivity.this);
			firstLetter.setVisibility(View.GONE);
			if (contact.isZentera()) {
				contactStatus.setVisibility(View.VISIBLE);
				contactStatus.setText(StringEscapeUtils.unescapeJava(contact.getZenteraStatus()));
			} else
				contactStatus.setVisibility(View.GONE);
			// Rows show either the loaded profile image or the initials over a background
			// drawable, never both.
			if (contact.hasProfileImage(CreateGroupWithMembersActivity.this)) {
				initials.setVisibility(View.GONE);
				mImageLoad.DisplayImage(contact.getProfileImageUri(CreateGroupWithMembersActivity.this), contactImage,
						getResources().getDimensionPixelSize(R.dimen.list_profile_image_size),
						getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
			} else {
				initials.setVisibility(View.VISIBLE);
				initials.setText(aliasInitials);
				contactImage.setImageDrawable(contact.getBackgroundDrawable(CreateGroupWithMembersActivity.this));
			}

			// Checked state comes from checkedContacts rather than the view, so selections survive
			// scrolling and refiltering.
			checkBox.setChecked(checkedContacts.containsKey(contact.getId()));
			shipIcon.setVisibility(contact.isOnShip() ? View.VISIBLE : View.GONE);
			checkBox.setTag(contact);
			view.setTag(contact);
			return view;
		}

	}

	/**
	 * Shows the inherited progress dialog. On failure onPostExecute dismisses it; on success it
	 * stays up until the broadcast receiver sees the group's notification.
	 */
	private class GroupCreatorTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(CreateGroupWithMembersActivity.this,
					getString(R.string.wait_label), getString(R.string.operation_in_progress));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Assigned only on the first attempt, so later retries pass the same timestamp.
			if (creationTs <= 0)
				creationTs = System.currentTimeMillis();
			List<ZenteraUser> members = new ArrayList<ZenteraUser>();
			// Each checked contact contributes its most recent ZenteraUser as a member.
			for (Long key : checkedContacts.keySet())
				members.add(checkedContacts.get(key).getMostRecentZenteraUser(CreateGroupWithMembersActivity.this));
			String fullGroupJid = GroupChatService.CreateChatGroup(CreateGroupWithMembersActivity.this, messageService,
					groupName, members.toArray(new ZenteraUser[members.size()]), creationTs);
			Log.d(TAG, "Group created fullGroupJid " + fullGroupJid);
			if (!StringUtils.isNullOrEmpty(fullGroupJid))
				groupJabberId = XmppStringUtils.parseLocalpart(fullGroupJid);
			Log.d(TAG, "Group created with jid " + groupJabberId);
			return Utils.isJabberId(groupJabberId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				if (progress != null && progress.isShowing())
					progress.dismiss();
				// A generic error is shown while still online and able to chat; otherwise the
				// failure is reported as a networking problem.
				if (NetworkManager.isOnLine(CreateGroupWithMembersActivity.this) && messageService != null
						&& messageService.canChat())
					showDialog(getString(R.string.error_label), getString(R.string.generic_error), null,
							getString(android.R.string.ok));
				else
					showDialog(getString(R.string.attention), getString(R.string.networking_needed), null,
							getString(android.R.string.ok));
			} else {
				Log.d(TAG, "onPostExecute groupImageUri " + groupImageUri);
				// The upload runs only after creation succeeds, because it needs groupJabberId;
				// its result is not consumed.
				if (groupImageUri != null) {
					ImageUploaderTask task = new ImageUploaderTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				}
			}
		}
	}

	/**
	 * Compresses the image with ImageManager using the 307200 limit, compresses the bytes again,
	 * and uploads them with their MD5. A status of 200 leads to the room's image being updated to
	 * that MD5. Empty output, any other status or any exception returns false.
	 */
	private class ImageUploaderTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				byte[] content = ImageManager.Compression(CreateGroupWithMembersActivity.this, groupImageUri,
						307200);
				byte[] compressed = CompressionManager.compress(content);
				if (compressed == null || compressed.length == 0) {
					Log.e(TAG, "Image generation failed ");
					return false;
				}
				String md5 = Utils.generateMD5(compressed);
				if (WebAPI.pushMedia(CreateGroupWithMembersActivity.this, compressed, md5, groupJabberId,
						"chat.messenger.example", "image") != 200) {
					Log.e(TAG, "pushMedia failed");
					return false;
				} else {
					return GroupChatService.updateImage(messageService, groupJabberId, "conference."
							+ ZenteraConfigurationManager.getOpenfireDomain(CreateGroupWithMembersActivity.this), md5);
				}
			} catch (Exception ex) {
				Log.e(TAG, "ImageUploaderTask doInBackground Exception " + ex.getLocalizedMessage());
				return false;
			}
		}
	}

	private BroadcastReceiver mNotificationReceivedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String nameJid = intent.getStringExtra("jid-name");
				// Notices for other groups, or any that arrive before creation has set
				// groupJabberId, are ignored.
				if (nameJid != null && groupJabberId != null && groupJabberId.equals(nameJid)) {
					if (progress != null && progress.isShowing())
						progress.dismiss();
					String selection = "Group_JABBERID = ? ";
					String[] selectionArgs = new String[] { groupJabberId };
					Cursor c = getContentResolver().query(GroupWithCreatorContract.CONTENT_URI, null, selection,
							selectionArgs, null);
					// Loads the new group joined with its creator by JID; the details screen opens
					// only if at least one row comes back.
					GroupChat[] mGroupChats = GroupChat.createGroupChatsWithCreator(c);
					if (mGroupChats.length > 0) {
						Intent sendintent = new Intent(getApplicationContext(), GroupChatDetailsActivity.class);
						sendintent.putExtra("extra-group-chat", mGroupChats[0]);
						startActivity(sendintent);
					}
					// Finishes even when no group row was found, so the screen closes once the
					// notification matches.
					finish();
				}
			} catch (Exception e) {
				Log.e(TAG, "mNotificationReceivedBroadcastReceiver onReceive Exception " + e.getLocalizedMessage());
			}
		}
	};

}
