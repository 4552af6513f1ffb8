/*
 * Exposes the app's SQLite tables and other queryable names through one content authority. A
 * static UriMatcher turns each registered path into an integer code, and getTable turns that code
 * back into the name used in SQL. query, insert, update and delete all route through that lookup,
 * while each write method keeps its own list of codes it refuses. Database access goes through the
 * DatabaseHelper fetched in onCreate, and change notifications go out on the content resolver so
 * observers of a URI can reload. applyBatch wraps a list of operations in one transaction by
 * calling back into these same methods.
 */
package zentera.application.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderCustom extends ContentProvider {
	
	private static final String TAG = "ContentProviderCustom";

	/**
	 * Every path is registered under this authority and every getType result embeds it; resolver
	 * calls reach this class only when it matches the provider's declared authority.
	 */
	public static final String AUTHORITY = "zentera.application.provider";
	
	private static final int URI_ROOT_CODE = 0;
	
	private static final int URI_INFO_CODE = 1;

	private static final int URI_CONTACT_CODE = 2;
	
	private static final int URI_ZENTERA_USER_CODE = 3;

	private static final int URI_INFO_WITH_JABBERID_CODE = 4;

	private static final int URI_CONTACT_WITH_INFOS_CODE = 5;

	private static final int URI_CONTACT_WITH_INFOS_ACTIVE_CODE = 6;

	private static final int URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE = 7;

	private static final int URI_CHAT_MESSAGE_CODE = 9;

	private static final int URI_CHAT_MESSAGE_WITH_USERS = 10;

	private static final int URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT = 11;

	private static final int URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED = 12;

	/**
	 * Out of numeric order with its neighbours; codes only need to be distinct, and 1 to 37 are
	 * each used once.
	 */
	private static final int URI_CONTEXT_PROPRIERTIES_CODE = 8;

	private static final int URI_CHAT_MESSAGE_UNREADED = 13;

	private static final int URI_CHAT_MESSAGE_MEDIA_INFO_CODE = 14;

	private static final int URI_CHAT_MESSAGE_WITH_MEDIA_INFO = 15;

	private static final int URI_PROPERTIES_CODE = 16;

	private static final int URI_PROPERTIES_NOTIFICATION_CODE = 17;

	private static final int URI_CALL_CODE = 18;

	private static final int URI_CALL_GROUPED_CODE = 19;

	private static final int URI_CALL_RECENT_CODE = 20;

	private static final int URI_CHAT_GROUP_CODE = 21;

	private static final int URI_MEMBERSHIP_CODE = 22;

	private static final int URI_ROLE_CODE = 23;

	private static final int URI_NOTIFICATION_CODE = 24;

	private static final int URI_ACTION_FOR_GROUP_MESSAGE_CODE = 25;

	private static final int URI_ACTION_FOR_MESSAGE_CODE = 26;

	private static final int URI_PURCHASE_CODE = 27;

	private static final int URI_ZENTERA_DATA_CODE = 28;

	private static final int URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE = 29;

	private static final int URI_GROUP_WITH_CREATOR_CODE = 30;

	private static final int URI_PROPERTIES_WITH_USER_CODE = 31;

	private static final int URI_PROPERTIES_NOTIFICATION_UNREAD = 32;

	private static final int URI_PROPERTIES_NOTIFICATION_UNOTIFIED = 33;

	private static final int URI_PROPERTIES_NOTIFICATIONS_MESSAGES = 34;

	private static final int URI_TUTORIAL_CODE = 35;

	private static final int URI_NOTIFIED_MESSAGES_CODE = 36;

	private static final int URI_DELETED_MESSAGE_CODE = 37;
	
	/**
	 * Filled once per process by the static block; the constructor argument 0 is the root node's
	 * code. A URI matching no registered path gives UriMatcher.NO_MATCH, which every switch below
	 * treats as unknown.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(0);
    
    /**
     * Set in onCreate; the database calls below dereference it without a null check.
     */
    private DatabaseHelper mDatabaseHelper;
	
	static {
		sUriMatcher.addURI(AUTHORITY, "Info", URI_INFO_CODE);
		sUriMatcher.addURI(AUTHORITY, "Contact", URI_CONTACT_CODE);
		sUriMatcher.addURI(AUTHORITY, "zenteraUser", URI_ZENTERA_USER_CODE);
		
		sUriMatcher.addURI(AUTHORITY, "Infos_with_JabberId", URI_INFO_WITH_JABBERID_CODE);
		sUriMatcher.addURI(AUTHORITY, "Contact_with_infos", URI_CONTACT_WITH_INFOS_CODE);
		sUriMatcher.addURI(AUTHORITY, "Contact_with_infos_active", URI_CONTACT_WITH_INFOS_ACTIVE_CODE);
		sUriMatcher.addURI(AUTHORITY, "zentera_user_with_associated_infos_and_contacts", URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE);

		sUriMatcher.addURI(AUTHORITY, "ChatMessage", URI_CHAT_MESSAGE_CODE);
		sUriMatcher.addURI(AUTHORITY, "messages_with_users", URI_CHAT_MESSAGE_WITH_USERS);
		sUriMatcher.addURI(AUTHORITY, "messages_with_users_and_info_and_contact", URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT);
		sUriMatcher.addURI(AUTHORITY, "messages_with_users_and_info_and_contact_grouped", URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED);
		
		sUriMatcher.addURI(AUTHORITY, "contextProperties", URI_CONTEXT_PROPRIERTIES_CODE);
		sUriMatcher.addURI(AUTHORITY, "messages_unreaded", URI_CHAT_MESSAGE_UNREADED);
		
		sUriMatcher.addURI(AUTHORITY, "MessageMediaInfo", URI_CHAT_MESSAGE_MEDIA_INFO_CODE);
		sUriMatcher.addURI(AUTHORITY, "messages_with_media_info", URI_CHAT_MESSAGE_WITH_MEDIA_INFO);
		sUriMatcher.addURI(AUTHORITY, "Properties", URI_PROPERTIES_CODE);
		sUriMatcher.addURI(AUTHORITY, "PropertyNotification", URI_PROPERTIES_NOTIFICATION_CODE);
		sUriMatcher.addURI(AUTHORITY, "Call", URI_CALL_CODE);
		
		sUriMatcher.addURI(AUTHORITY, "GroupCall", URI_CALL_GROUPED_CODE);
		sUriMatcher.addURI(AUTHORITY, "recentCallView", URI_CALL_RECENT_CODE);
		sUriMatcher.addURI(AUTHORITY, "ChatGroup", URI_CHAT_GROUP_CODE);
		sUriMatcher.addURI(AUTHORITY, "Membership", URI_MEMBERSHIP_CODE);
		sUriMatcher.addURI(AUTHORITY, "Role", URI_ROLE_CODE);
		
		sUriMatcher.addURI(AUTHORITY, "Notification", URI_NOTIFICATION_CODE);
		sUriMatcher.addURI(AUTHORITY, "ActionForGroupMessage", URI_ACTION_FOR_GROUP_MESSAGE_CODE);
		sUriMatcher.addURI(AUTHORITY, "ActionForMessage", URI_ACTION_FOR_MESSAGE_CODE);
		sUriMatcher.addURI(AUTHORITY, "Purchase", URI_PURCHASE_CODE);
		sUriMatcher.addURI(AUTHORITY, "ZenteraData", URI_ZENTERA_DATA_CODE);
		
		sUriMatcher.addURI(AUTHORITY, "Membership_with_zenteraUsers", URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE);
		sUriMatcher.addURI(AUTHORITY, "group_with_crator", URI_GROUP_WITH_CREATOR_CODE);
		sUriMatcher.addURI(AUTHORITY, "Properties_with_users", URI_PROPERTIES_WITH_USER_CODE);
		sUriMatcher.addURI(AUTHORITY, "properties_notification_unread", URI_PROPERTIES_NOTIFICATION_UNREAD);
		sUriMatcher.addURI(AUTHORITY, "properties_notification_unotified", URI_PROPERTIES_NOTIFICATION_UNOTIFIED);
		sUriMatcher.addURI(AUTHORITY, "properties_notifcations_messages", URI_PROPERTIES_NOTIFICATIONS_MESSAGES);
		sUriMatcher.addURI(AUTHORITY, "tutorial", URI_TUTORIAL_CODE);
		sUriMatcher.addURI(AUTHORITY, "notifiedMessages", URI_NOTIFIED_MESSAGES_CODE);
		sUriMatcher.addURI(AUTHORITY, "ChatMessageDeleted", URI_DELETED_MESSAGE_CODE);
	}

	/**
	 * Maps a URI to the name it reads and writes through its matcher code. Every registered code
	 * has a case, so only unregistered URIs give null, and callers use null to mean skip the
	 * operation.
	 */
	private String getTable(Uri uri) {
		String table = null;
		switch (sUriMatcher.match(uri)) {
		
		case URI_INFO_CODE: 
			table = "Info";
			break;
		case URI_CONTACT_CODE: 
			table = "Contact";
			break;
		case URI_ZENTERA_USER_CODE: 
			table = "zenteraUser";
			break;
		case URI_INFO_WITH_JABBERID_CODE: 
			table = "Infos_with_JabberId";
			break;
		case URI_CONTACT_WITH_INFOS_CODE: 
			table = "Contact_with_infos";
			break;
		case URI_CONTACT_WITH_INFOS_ACTIVE_CODE: 
			table = "Contact_with_infos_active";
			break;
		case URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE: 
			table = "zentera_user_with_associated_infos_and_contacts";
			break;
		case URI_CHAT_MESSAGE_CODE: 
			table = "ChatMessage";
			break;
		case URI_CHAT_MESSAGE_WITH_USERS: 
			table = "messages_with_users";
			break;
		case URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT: 
			table = "messages_with_users_and_info_and_contact";
			break;
		case URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED: 
			table = "messages_with_users_and_info_and_contact_grouped";
			break;
		case URI_CONTEXT_PROPRIERTIES_CODE: 
			table = "contextProperties";
			break;
		case URI_CHAT_MESSAGE_UNREADED: 
			table = "messages_unreaded";
			break;
		case URI_CHAT_MESSAGE_MEDIA_INFO_CODE: 
			table = "MessageMediaInfo";
			break;
		case URI_CHAT_MESSAGE_WITH_MEDIA_INFO: 
			table = "messages_with_media_info";
			break;
		case URI_PROPERTIES_CODE: 
			table = "Properties";
			break;
		case URI_PROPERTIES_NOTIFICATION_CODE: 
			table = "PropertyNotification";
			break;
		case URI_CALL_CODE: 
			table = "Call";
			break;
		case URI_CALL_GROUPED_CODE: 
			table = "GroupCall";
			break;
		case URI_CALL_RECENT_CODE: 
			table = "recentCallView";
			break;
		case URI_CHAT_GROUP_CODE: 
			table = "ChatGroup";
			break;
		case URI_MEMBERSHIP_CODE: 
			table = "Membership";
			break;
		case URI_ROLE_CODE: 
			table = "Role";
			break;
		case URI_NOTIFICATION_CODE: 
			table = "Notification";
			break;
		case URI_ACTION_FOR_GROUP_MESSAGE_CODE: 
			table = "ActionForGroupMessage";
			break;
		case URI_ACTION_FOR_MESSAGE_CODE: 
			table = "ActionForMessage";
			break;
		case URI_PURCHASE_CODE: 
			table = "Purchase";
			break;
		case URI_ZENTERA_DATA_CODE: 
			table = "ZenteraData";
			break;
		case URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE: 
			table = "Membership_with_zenteraUsers";
			break;
		case URI_GROUP_WITH_CREATOR_CODE: 
			table = "group_with_crator";
			break;
		case URI_PROPERTIES_WITH_USER_CODE: 
			table = "Properties_with_users";
			break;
		case URI_PROPERTIES_NOTIFICATION_UNREAD: 
			table = "properties_notification_unread";
			break;
		case URI_PROPERTIES_NOTIFICATION_UNOTIFIED:
			table = "properties_notification_unotified";
			break;
		case URI_PROPERTIES_NOTIFICATIONS_MESSAGES:
			table = "properties_notifcations_messages";
			break;
		case URI_TUTORIAL_CODE:
			table = "tutorial";
			break;
		case URI_NOTIFIED_MESSAGES_CODE:
			table = "notifiedMessages";
			break;
		case URI_DELETED_MESSAGE_CODE:
			table = "ChatMessageDeleted";
			break;
		}
		return table;
	}
	
	/**
	 * Removes rows matching selection from the URI's table and returns how many went. Codes listed
	 * in the switch are refused and leave the count at 0, as do unmatched URIs, whose table is
	 * null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int returnValue = 0;
		
		ContentValues cv = new ContentValues();
		
		boolean done = false;
		switch (sUriMatcher.match(uri)) {
		case URI_INFO_CODE: 
			done = true;
			break;
		case URI_CONTACT_CODE:
			done = true;
			break;
		case URI_INFO_WITH_JABBERID_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_ACTIVE_CODE: 
			done = true;
			break;
		case URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_USERS:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_MEDIA_INFO:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_UNREADED:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED:
			done = true;
			break;
		case URI_CALL_GROUPED_CODE: 
			done = true;
			break;
		case URI_CALL_RECENT_CODE: 
			done = true;
			break;
		case URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE: 
			done = true;
			break;
		case URI_GROUP_WITH_CREATOR_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_WITH_USER_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNREAD: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNOTIFIED: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATIONS_MESSAGES: 
			done = true;
			break;
		// Reached by every code not listed above, such as zenteraUser, ChatMessage and Call.
		default:
			if (!done) {
				
				String table = getTable(uri);
				
				if (table != null) {
					
					// SQLiteDatabase.delete with a null selection removes every row of the table
					// and returns that count.
					returnValue = mDatabaseHelper.getDatabase().delete(table, selection, selectionArgs);
				}
			}
			break;
		}
		
		// Runs for refused and unmatched URIs too, so observers are notified even when nothing was
		// deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return returnValue;
	}

	/**
	 * Builds an item MIME type of the form vnd.android.cursor.item/<authority>.<path>; for the
	 * Call path that is vnd.android.cursor.item/zentera.application.provider.Call.
	 * Infos_with_JabberId and unmatched URIs have no case and return null.
	 */
	@Override
	public String getType(Uri uri) {
		
		String type = null;
		
		switch (sUriMatcher.match(uri)){
		case ContentProviderCustom.URI_INFO_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Info";
			break;
		case ContentProviderCustom.URI_CONTACT_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Contact";
			break;
		case ContentProviderCustom.URI_ZENTERA_USER_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".zenteraUser";
			break;
		case ContentProviderCustom.URI_CONTACT_WITH_INFOS_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Contact_with_infos";
			break;
		case ContentProviderCustom.URI_CONTACT_WITH_INFOS_ACTIVE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Contact_with_infos_active";
			break;
		case ContentProviderCustom.URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".zentera_user_with_associated_infos_and_contacts";
			break;
		case ContentProviderCustom.URI_CONTEXT_PROPRIERTIES_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".contextProperties";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ChatMessage";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_USERS:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".messages_with_users";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_UNREADED:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".messages_unreaded";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_MEDIA_INFO_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".MessageMediaInfo";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_MEDIA_INFO:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".messages_with_media_info";
			break;
		case ContentProviderCustom.URI_PROPERTIES_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Properties";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".messages_with_users_and_info_and_contact";
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".messages_with_users_and_info_and_contact_grouped";
			break;
		case ContentProviderCustom.URI_PROPERTIES_NOTIFICATION_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".PropertyNotification";
			break;
			
		case URI_CALL_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Call";
			break;
		case URI_CALL_GROUPED_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".GroupCall";
			break;
		case URI_CALL_RECENT_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".recentCallView";
			break;
		case URI_CHAT_GROUP_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ChatGroup";
			break;
		case URI_MEMBERSHIP_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Membership";
			break;
		case URI_ROLE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Role";
			break;
		case URI_NOTIFICATION_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Notification";
			break;
		case URI_ACTION_FOR_GROUP_MESSAGE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ActionForGroupMessage";
			break;
		case URI_ACTION_FOR_MESSAGE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ActionForMessage";
			break;
		case URI_PURCHASE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Purchase";
			break;
		case URI_ZENTERA_DATA_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ZenteraData";
			break;
		case URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Membership_with_zenteraUsers";
			break;
		case URI_GROUP_WITH_CREATOR_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".group_with_crator";
			break;
		case URI_PROPERTIES_WITH_USER_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".Properties_with_users";
			break;
		case URI_PROPERTIES_NOTIFICATION_UNREAD:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".properties_notification_unread";
			break;
		case URI_PROPERTIES_NOTIFICATION_UNOTIFIED:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".properties_notification_unotified";
			break;
		case URI_PROPERTIES_NOTIFICATIONS_MESSAGES:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".properties_notifcations_messages";
			break;
		case URI_TUTORIAL_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".tutorial";
			break;
		case URI_NOTIFIED_MESSAGES_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".notifiedMessages";
			break;
		case URI_DELETED_MESSAGE_CODE:
			type = "vnd.android.cursor.item/" + AUTHORITY + ".ChatMessageDeleted";
			break;
		}
		
		return type;
	}

	/**
	 * Adds one row and returns the URI with its new row id appended, or null when the code is
	 * refused, the URI is unmatched, or the insert reports -1. The switch picks one of three
	 * paths: done skips the write, confict replaces any row that clashes on a unique or primary
	 * key, and all other codes use insertOrThrow, which raises SQLException instead of returning
	 * -1.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		Uri retUri = null;
		
		boolean done = false;
		// Set for contextProperties, Membership, tutorial and notifiedMessages, where inserting an
		// existing key replaces the old row instead of failing.
		boolean confict = false;
		switch (sUriMatcher.match(uri)) {
		case URI_INFO_CODE: 
			break;
		case URI_CONTACT_CODE:
			break;
		case URI_ZENTERA_USER_CODE: 
			// The insert still goes on to the zenteraUser table whatever saveUserImages returns.
			saveUserImages(cv);
			break;
		case URI_INFO_WITH_JABBERID_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_ACTIVE_CODE: 
			done = true;
			break;
		case URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE: 
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_USERS:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_MEDIA_INFO:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_UNREADED:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED:
			done = true;
			break;
		case ContentProviderCustom.URI_CONTEXT_PROPRIERTIES_CODE:
			confict = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_MEDIA_INFO_CODE:
			// MessageMediaInfo bypasses the shared path below and returns straight from its own
			// replace-on-conflict insert.
			retUri = saveMessageMediaInfo(uri, cv);
			return retUri;
		case URI_CALL_GROUPED_CODE:
			done = true;
			break;
		case URI_CALL_RECENT_CODE:
			done = true;
			break;
		case URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE: 
			done = true;
			break;
		case URI_GROUP_WITH_CREATOR_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_WITH_USER_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNREAD: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNOTIFIED: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATIONS_MESSAGES: 
			done = true;
			break;
		case URI_MEMBERSHIP_CODE:
		case URI_TUTORIAL_CODE:
		case URI_NOTIFIED_MESSAGES_CODE:
			confict = true;
			break;
			
			
		}
		
		// Refused codes fall through here with retUri still null and send no change notification.
		if (!done) {
		
			String table = getTable(uri);
			
			if (table == null) {
				
				retUri = null;
				
			} else {
				
				long rowId = 0;
				
				if (confict) {
					rowId = mDatabaseHelper.getDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				} else {
					rowId = mDatabaseHelper.getDatabase().insertOrThrow(table, null, cv);
				}
				
				
				if (rowId == -1) {
					
					retUri = null;
					
				} else {
					
					retUri = ContentUris.withAppendedId(uri, rowId);
					getContext().getContentResolver().notifyChange(retUri, null);
				}
			}
		}
		
		return retUri;
	}

	/**
	 * Writes to Properties whatever table the given URI names, replacing any row that clashes on a
	 * key. Returns that URI with the row id appended, or null when the insert reports -1; only a
	 * successful write sends a notification.
	 */
	private Uri saveReceipt(Uri uri, ContentValues cv) {
		Uri retUri = null;
		
		String table = "Properties";
		
		long rowId = mDatabaseHelper.getDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		if (rowId == -1) {
			
			retUri = null;
			
		} else {
			
			retUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(retUri, null);
		}
		
		return retUri;
	}

	/**
	 * Works like saveReceipt but on MessageMediaInfo, so saving media info again for an existing
	 * key overwrites the earlier row; the returned URI is the caller's URI plus the row id.
	 */
	private Uri saveMessageMediaInfo(Uri uri, ContentValues cv) {
		Uri retUri = null;
		
		String table = "MessageMediaInfo";
		
		long rowId = mDatabaseHelper.getDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		if (rowId == -1) {
			
			retUri = null;
			
		} else {
			
			retUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(retUri, null);
		}
		
		return retUri;
	}

	private boolean saveUserImages(ContentValues cv) {

		if (!cv.containsKey("jid")) {
			return false;
		}
		
		return false;
	}

	/**
	 * Applies the operations in order inside one transaction, each through operation.apply, which
	 * calls back into this provider's insert, update or delete. Operations whose URI resolves no
	 * table are skipped without a result, so the returned array can be shorter than the input:
	 * three operations with the middle one unmatched yield two results, and the second result then
	 * belongs to the third operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
		
		List<ContentProviderResult> results = new ArrayList<ContentProviderResult>();
		
		SQLiteDatabase database = mDatabaseHelper.getDatabase();
		
		try {
			database.beginTransaction();
			
			for (ContentProviderOperation operation : operations) {
				
				String table = getTable(operation.getUri());
				
				if (table != null) {
					
					// Change notifications sent by the called methods go out while the transaction
					// is still open, before its rows are committed.
					results.add(operation.apply(this, null, 0));
				}
			}
			// Reached only if every operation succeeded. After any exception, endTransaction rolls
			// back all writes and the exception is passed on to the caller.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Every exception, OperationApplicationException included, leaves as an unchecked
			// RuntimeException after the finally block has ended the transaction.
			throw new RuntimeException(e);
		} finally {
			
			// Runs on both paths, so the transaction opened above is closed before the method
			// returns or throws.
			database.endTransaction();

		}
		
        return results.toArray(new ContentProviderResult[results.size()]);
    }

	@Override
	public boolean onCreate() {
	
		// Returning false when no helper is obtained tells the system the provider failed to
		// start.
		mDatabaseHelper = DatabaseHelper.getInstance(getContext());
		
		return (mDatabaseHelper != null);
	}

	/**
	 * Reads from the URI's table with SELECT DISTINCT, so identical result rows are collapsed into
	 * one; there is no grouping or limit. An unmatched URI returns a null cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
		
		String table = getTable(uri);
		
		Cursor cursor = null;
        if (table != null) {
            cursor = mDatabaseHelper.getDatabase().query(true, table, projection, selection, selectionArgs, null, null, sort, null);
        }
        
        return cursor;
	}

	/**
	 * Changes rows matching where in the URI's table and returns how many changed; refused codes
	 * return 0 and, unlike delete, send no notification. Conflict mode REPLACE means an update
	 * that would break a unique key removes the clashing row instead of failing.
	 */
	@Override
	public int update(Uri uri, ContentValues cv, String where, String[] whereArgs) {
		int returnValue = 0;
		
		boolean done = false;
		switch (sUriMatcher.match(uri)) {
		case URI_INFO_CODE: 
			break;
		case URI_CONTACT_CODE:
			break;
		case URI_ZENTERA_USER_CODE: 
			saveUserImages(cv);
			break;
		case URI_INFO_WITH_JABBERID_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_CODE: 
			done = true;
			break;
		case URI_CONTACT_WITH_INFOS_ACTIVE_CODE: 
			done = true;
			break;
		case URI_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS_CODE: 
			done = true;
			break;
		// Listed without setting done, so ChatMessage takes the normal write path like any
		// unlisted code.
		case ContentProviderCustom.URI_CHAT_MESSAGE_CODE:
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_USERS:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WITH_MEDIA_INFO:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_UNREADED:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT:
			done = true;
			break;
		case ContentProviderCustom.URI_CHAT_MESSAGE_WHIT_USERS_AND_INFO_AND_CONTACT_GROUPED:
			done = true;
			break;
		case URI_CALL_GROUPED_CODE:
			done = true;
			break;
		case URI_CALL_RECENT_CODE:
			done = true;
			break;
		case URI_MEMBERSHIP_WITH_ZENTERA_USERS_CODE: 
			done = true;
			break;
		case URI_GROUP_WITH_CREATOR_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_WITH_USER_CODE: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNREAD: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATION_UNOTIFIED: 
			done = true;
			break;
		case URI_PROPERTIES_NOTIFICATIONS_MESSAGES: 
			done = true;
			break;
		}
		
		
		if (!done) {
		
			String table = getTable(uri);
			
			if (table != null) {
				
				returnValue = mDatabaseHelper.getDatabase().updateWithOnConflict(table, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			}
			
			// Sent for unmatched URIs as well, even though no table was updated and the count is
			// 0.
			getContext().getContentResolver().notifyChange(uri, null);
		}
    	
    	return returnValue;
	}

}
