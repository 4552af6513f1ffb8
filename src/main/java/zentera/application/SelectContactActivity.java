/*
 * Lets the user pick a contact or a group chat as the target of a forward or a share, then opens
 * ChatActivity for it. onCreate prepares the list and passes the launching intent through
 * onNewIntent. onNewIntent reads the extras that decide whether a create-group row and group rows
 * appear, keeps any ACTION_SEND or ACTION_SEND_MULTIPLE data, and calls loadContacts. loadContacts
 * builds one raw SQL UNION, narrowed by the search text that arrives through onQueryTextChange,
 * and hands the cursor to ContactsAdapter. Row taps go through contactClick or groupClick to
 * clickForContact or clikForGroup. These either ask before forwarding the stored messages or pass
 * the saved share action, type and extras on to the chat.
 */
package zentera.application;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.ui.MainActivity.Contacts.ContactRow;
import zentera.application.ui.MainActivity.Contacts.GroupRow;
import zentera.application.ui.MainActivity.ContactsAdapter;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class SelectContactActivity extends ZenteRaActivityWithSearch {
	private static final String TAG = "SelectContactActivity";
	private ListView contactsListView;
	private ContactsAdapter mContactsAdapter;
	private ImageLoader mImageLoader;
	/**
	 * Set to false by onNewIntent for share intents, so shares never show the create-group row.
	 */
	private boolean showCreateGroup = false;
	/**
	 * When non-empty, every tap asks for confirmation and forwards these messages instead of
	 * passing share data.
	 */
	private Parcelable[] forwardingMessages;
	private boolean includeGroups;
	private boolean onlyLocalGroups;
	/**
	 * Share state set by manageSharedExtras and read only when a tap opens the chat.
	 */
	private Uri sharedUri;
	private String sharedText;
	private String shareAction;
	private String shareType;
	private Bundle shareExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_layout);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mImageLoader = new ImageLoader(this);
		findViews();
		// The launching intent goes through the same setup path that onNewIntent applies to any
		// later intent.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String title;
		if ((title = intent.getStringExtra("activity-title")) == null) 
			title = getString(R.string.select_contact_label);
		mActionBar.setTitle(title);
		showCreateGroup = intent.getBooleanExtra("can-create-groups", true);
		forwardingMessages = intent.getParcelableArrayExtra("extra-forwarding-messages");
		includeGroups = intent.getBooleanExtra("extra-include-groups", false);
		// This must run after the include-groups extra is read, because manageSharedExtras forces
		// includeGroups to true for shares. If the two lines swapped, a share without that extra
		// would hide groups.
		showCreateGroup &= manageSharedExtras(intent);
		onlyLocalGroups = intent.getBooleanExtra("extra-only-local-groups", false);	
		// A null filter loads the whole list without a LIKE clause.
		loadContacts(null);		
	}
	/**
	 * Records action, type and extras on every call. It returns false for ACTION_SEND or
	 * ACTION_SEND_MULTIPLE with a non-null type, and true otherwise. Example: a text/plain send
	 * stores EXTRA_TEXT in sharedText, turns on groups and returns false.
	 */
	private boolean manageSharedExtras(Intent intent){
		
		
		shareAction = intent.getAction();
		shareType = intent.getType();
		shareExtras = intent.getExtras();
		if (Intent.ACTION_SEND.equals(shareAction)
				&& shareType != null) {
			includeGroups = true;
			
			if ("application/pdf".equalsIgnoreCase(shareType)) {
				sharedUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
			} else if ("text/plain".equals(shareType)) {
				sharedText = intent
						.getStringExtra(Intent.EXTRA_TEXT);
			} else if (shareType.startsWith("image/")) {
				sharedUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
			} else if (shareType.startsWith("video/")) {
				sharedUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
			} else {
				// For any other type, a dialog opens whose OK closes the activity. The method
				// still returns false, so the list loads behind the dialog.
				DialogCallbackHandler dialogCallbackHandler = new DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						finish();
					}

					@Override
					public void negativeAction() {
					}
				};
				showDialog(getString(R.string.attention),
						getString(R.string.unsupported_file_type),
						dialogCallbackHandler, getString(android.R.string.ok));

			}
			return false;
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(shareAction)
				&& shareType != null) {
			// Multiple shares also include groups. Nothing is copied into sharedUri; the data
			// stays only in shareExtras.
			includeGroups = true;
			if (shareType.startsWith("image/")) {
				Log.d(TAG, "manageSharedExtras stai inviando immagini multiple");
				
			}
			return false;
		}
		// Non-share intents leave showCreateGroup as the extra set it.
		return true;
		
	}

	private void findViews() {
		contactsListView = (ListView) findViewById(R.id.contacts_list);

	}

	/**
	 * Wraps every branch in SELECT * FROM (...) t so that one optional LIKE applies to all rows.
	 * Parameters are added in the order their ? marks appear: the two JIDs, the domain, then the
	 * filter.
	 */
	private void loadContacts(String filter) {
		Log.d(TAG, "loadContacts onlyLocalGroups "+onlyLocalGroups);
		List<String> params = new ArrayList<String>();
		String jid = ZenteraConfigurationManager.getJabberId(this);
		String sqlQuery = "SELECT * FROM (";
		// A synthetic create-group row with section_pos 0, so it sorts ahead of contacts (2), the
		// groups header (5) and the group rows (6).
		sqlQuery += (showCreateGroup ? "SELECT 0 AS _id, 0 AS Contact_ID, NULL AS Contact_ALIAS, NULL AS lowContactAlias, NULL AS ZenteraUser_JID,  NULL AS ZenteraUser_DOMAIN, NULL AS ZenteraUser_STATUS, NULL AS ZenteraUser_MOOD, 1 AS \"ACL_CHAT_ENABLED\", 1 AS \"ACL_CALL_ENABLED\", \"CREATE_GROUP_SECTION\" as ROW_TYPE, 0 AS \"COUNT\",0 AS section_pos UNION " : "");
		// Gives one row per Contact_ID that has a JID. The ACL columns count infos whose
		// ZenteraUser_ACL has bit 2 (chat) or bit 1 (call). For example, a single info with ACL 3
		// yields 1 for chat and 1 for call.
		sqlQuery += "SELECT Contact_ID AS _id, Contact_ID, ifnull(Contact_ALIAS, ifnull(Info_ALIAS, Info_VALUE) ) AS Contact_ALIAS,   LOWER(ifnull(Contact_ALIAS, ifnull(Info_ALIAS, Info_VALUE) )) AS lowContactAlias, ZenteraUser_JID, ZenteraUser_DOMAIN, ZenteraUser_STATUS, ZenteraUser_MOOD, \n" + "(SELECT count(*) FROM Contact_with_infos_active tin WHERE tin.Contact_ID = tout.Contact_ID AND ZenteraUser_ACL & 2 ) AS \"ACL_CHAT_ENABLED\", \n" + "(SELECT count(*) FROM Contact_with_infos_active tin WHERE tin.Contact_ID = tout.Contact_ID AND ZenteraUser_ACL & 1 ) AS \"ACL_CALL_ENABLED\",\n" + "\"Contact_ROW\" as ROW_TYPE, 0 AS \"COUNT\", 2 AS section_pos\n" + "FROM Contact_with_infos_active tout\n" + "WHERE  ZenteraUser_JID IS NOT NULL AND Contact_ID IN (SELECT DISTINCT(Contact_ID) FROM  Contact_with_infos_active WHERE ZenteraUser_JID IS NOT NULL ) \n" + "GROUP BY Contact_ID ";
		if (includeGroups) {
			// Adds a groups header, whose COUNT is the number of memberships held by the user's
			// JID, then one row per ChatGroup. In each group row, ACL_CHAT_ENABLED is 1 when the
			// user is a member and COUNT is the group's total membership. The WHERE on that alias
			// keeps only groups the user belongs to.
			sqlQuery += " UNION SELECT 0 AS _id, 0 AS Contact_ID, NULL AS Contact_ALIAS, NULL AS lowContactAlias, NULL AS ZenteraUser_JID,  NULL AS ZenteraUser_DOMAIN, NULL AS ZenteraUser_STATUS, NULL AS ZenteraUser_MOOD, 1 AS \"ACL_CHAT_ENABLED\", 1 AS \"ACL_CALL_ENABLED\", \"groups_SECTION\" as ROW_TYPE,\n (SELECT count(*) FROM ChatGroup cg JOIN  Membership m ON cg.jabberID = m.group_jid  AND m.user_jid = ?) AS \"COUNT\", \n5 AS section_pos UNION SELECT _ID AS _id,  _ID AS  Contact_ID ,  name AS Contact_ALIAS, lower(name) AS  lowContactAlias, jabberid AS ZenteraUser_JID,  domain AS ZenteraUser_DOMAIN, NULL AS ZenteraUser_STATUS, NULL AS  ZenteraUser_MOOD,  \n(SELECT count(*) FROM ChatGroup cg JOIN  Membership m ON cg.jabberID = m.group_jid  AND m.user_jid = ? WHERE cg.jabberid = cgout.jabberid ) AS  \"ACL_CHAT_ENABLED\", 0 AS \"ACL_CALL_ENABLED\", \"groups_LIST\" as ROW_TYPE,\n(SELECT count(*) FROM Membership m WHERE m.group_jid = cgout.jabberid)  AS \"COUNT\", 6 AS section_pos\n" + "FROM ChatGroup cgout\n" + "WHERE ACL_CHAT_ENABLED > 0 ";
			// One JID for each of the two membership subqueries above, in the same order.
			params.add(jid);
			params.add(jid);
		}

		// When groups are included, this clause extends the group branch's WHERE. It keeps only
		// groups on the conference subdomain of the configured server.
		if(onlyLocalGroups){
			sqlQuery += " AND ZenteraUser_DOMAIN = ? ";
			params.add("conference."+ZenteraConfigurationManager.getOpenfireDomain(this));
		} 	
		sqlQuery += " ORDER BY section_pos,lowContactAlias";
		sqlQuery+= ") t ";
		// The trimmed text is wrapped in % and matched against the lowercased alias. The
		// create-group and header rows have a NULL alias, so LIKE drops them during a search.
		if (!StringUtils.isNullOrEmpty(filter)) {
			sqlQuery += " WHERE t.lowContactAlias LIKE ? ";
			params.add("%" + filter.trim() + "%");
		}

		// The query runs on the calling thread, which is the search callback's thread for each
		// keystroke.
		Cursor mainCursor = DatabaseHelper.getInstance(this)
				.getDatabase()
				.rawQuery(
						sqlQuery,
						params.toArray(new String[params
								.size()]));

		// The first call creates and attaches the adapter; later calls only swap in the new
		// cursor.
		if (mContactsAdapter == null) {
			mContactsAdapter = new ContactsAdapter(this, mainCursor,
					mImageLoader, false, true);
			contactsListView.setAdapter(mContactsAdapter);
		} else {
			mContactsAdapter
					.setSearchingMode(!StringUtils.isNullOrEmpty(filter));
			mContactsAdapter.swapCursor(mainCursor);
		}
		mContactsAdapter.setSearchingMode(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because the adapter exists only after loadContacts has run once.
		if (mContactsAdapter != null)
			mContactsAdapter.unregisterObservers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void createGroupClick(View view) {
		Intent intent = new Intent(SelectContactActivity.this,
				CreateGroupWithMembersActivity.class);
		startActivity(intent);
		// Finishing means the back button from group creation does not return to this picker.
		finish();
	}
	
	/**
	 * Opens the group chat. With messages to forward, it first asks for confirmation and sends
	 * only those messages. Otherwise it copies the share action, type and extras so shared content
	 * reaches the chat.
	 */
	public void clikForGroup(final GroupChat groupChat) {
		if (forwardingMessages != null && forwardingMessages.length > 0) {
			DialogCallbackHandler dialogCallbackHandler = new DialogCallbackHandler() {

				@Override
				public void positiveAction() {
					Intent intent;
					intent = new Intent(SelectContactActivity.this,
							ChatActivity.class);
					intent.putExtra("extra-chattable", groupChat);
					intent.putExtra("extra-forwarding-messages",
							forwardingMessages);

					startActivity(intent);
					finish();
				}

				@Override
				public void negativeAction() {
				}
			};
			showDialog(
					getString(R.string.attention),
					getString(R.string.ask_for_forward,
							StringEscapeUtils.unescapeJava(groupChat.getAlias(this))),
					dialogCallbackHandler, getString(android.R.string.ok),
					true);
		} else {
			Intent intent;
			intent = new Intent(SelectContactActivity.this,
					ChatActivity.class);
			intent.setAction(shareAction);
			intent.setType(shareType);
			// Reuses the received extras, so EXTRA_STREAM or EXTRA_TEXT travel along with the new
			// extra-chattable entry. A fresh Bundle covers the null case.
			Bundle bundle = shareExtras != null? shareExtras : new Bundle() ;
			bundle.putParcelable("extra-chattable", groupChat);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}

	public void groupClick(View view) {
		// The row view's tag is expected to hold a GroupChat.
		GroupChat group = (GroupChat) view.getTag();

		clikForGroup(group);
	}

	/**
	 * Nothing happens when the contact has no ZenteraUser.
	 */
	private void clickForContact(Contact contact) {
		// The chat target is the contact's most recent ZenteraUser, not the row's own JID.
		ZenteraUser zenteraUser = contact.getMostRecentZenteraUser(this);
		if (zenteraUser != null) {
			if (forwardingMessages != null && forwardingMessages.length > 0) {
				final ZenteraUser recentZenteraUser = zenteraUser;
				DialogCallbackHandler dialogCallbackHandler = new DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						Intent intent;
						intent = new Intent(SelectContactActivity.this,
								ChatActivity.class);
						intent.putExtra("extra-chattable", recentZenteraUser);
						intent.putExtra("extra-forwarding-messages",
								forwardingMessages);

						startActivity(intent);
						finish();
					}

					@Override
					public void negativeAction() {
					}
				};
				showDialog(getString(R.string.attention),
						getString(R.string.ask_for_forward, contact.getAlias()),
						dialogCallbackHandler,
						getString(android.R.string.ok), true);
			} else {
				final ZenteraUser recentZenteraUser = zenteraUser;
				Intent intent;
				intent = new Intent(SelectContactActivity.this,
						ChatActivity.class);
				intent.setAction(shareAction);
				intent.setType(shareType);
				Bundle bundle = shareExtras != null? shareExtras : new Bundle() ;
				bundle.putParcelable("extra-chattable", recentZenteraUser);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}
	}

	public void contactClick(View view) {
		ContactRow contactRow = (ContactRow) view.getTag();
		// GroupRow is a subtype of ContactRow, so group rows must be checked first.
		if (contactRow instanceof GroupRow){
			// Looks the group up by JID through the provider. Only the first match is used, and no
			// match means the tap does nothing.
			Cursor cursor = getContentResolver()
					.query(GroupChatContract.CONTENT_URI, null,
							"jabberid = ? ",
							new String[] { contactRow.getJabberID() }, null,
							null);
			GroupChat[] groupArray = GroupChat
					.createGroupChats(cursor);
			if (groupArray.length > 0)
				clikForGroup(groupArray[0]);
		} else {
			// Contacts are matched on Info_JABBERID. The first contact built from the cursor
			// receives the click.
			Cursor cursor = getContentResolver()
					.query(ContactWithInfosActiveContract.CONTENT_URI, null,
							"Info_JABBERID = ? ",
							new String[] { contactRow.getJabberID() }, null,
							null);
			Contact[] contactArray = Contact
					.createContactsWithInfosArray(cursor);
			if (contactArray.length > 0)
				clickForContact(contactArray[0]);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Reload the contact list filtered by the search text.
		loadContacts(newText);

		// Returning false reports the event as not consumed, so the default SearchView handling
		// still applies.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Don't care about this.
		return false;
	}
}
