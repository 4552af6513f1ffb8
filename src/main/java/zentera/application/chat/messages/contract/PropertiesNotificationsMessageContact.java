/*
 * Lists the properties_notifcations_messages table name, its content URI and item MIME type. It
 * also names columns that mix property, property notification and message fields. The URI path and
 * MIME type use this exact spelling of TABLE_NAME.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class PropertiesNotificationsMessageContact {
	/** Database table name**/
	public static final String TABLE_NAME = "properties_notifcations_messages";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertiesNotificationsMessageContact.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertiesNotificationsMessageContact.TABLE_NAME;
	
	/**
	 * Same string as PropertyNotificationContract.FIELD_PROPERTY_ID.
	 */
	public static final String FIELD_PROPERTY_ID = "propertyID";
	
	public static final String FIELD_UID_MESSAGE= "uidMessage";
	
	public static final String FIELD_UID_DOMAIN = "uid_domain";
	
	public static final String FIELD_JABBERID= "jabberid";
	
	public static final String FIELD_TIMESTAMP = "timestamp";
	
	public static final String FIELD_CLIENT_TIMESTAMP = "client_timestamp";
	
	/**
	 * Must equal PropertiesContract.FIELD_PROPERTY_VALUE, properyValue, character for character.
	 */
	public static final String FIELD_PROPERTY_VALUE = "properyValue";
	
	public static final String FIELD_PROPERTY_KEY = "propertyKey";
	
	/**
	 * user_status is distinct from the status column below, which shares its name with
	 * PropertyNotificationContract.FIELD_STATUS.
	 */
	public static final String FIELD_USER_STATUS = "user_status";
	
	public static final String FIELD_ALIAS = "alias";
	
	/** status field **/
	public static final String FIELD_STATUS = "status";
	
	/** Type of message **/
	public static final String FIELD_TYPE = "type";
	
	public static final String FIELD_MOOD = "mood";
	
	public static final String FIELD_TEXT = "text";
	
	/**
	 * Same name as ChatMessageContract.FIELD_CONTEXT_JID.
	 */
	public static final String FIELD_CONTEXT_JID= "context_jid";

	
	
	
	
}
