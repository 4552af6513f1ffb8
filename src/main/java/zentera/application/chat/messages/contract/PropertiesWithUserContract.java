/*
 * Gives the Properties_with_users table name, content URI and item MIME type. Its column names are
 * built as a source table name plus an underscore, mostly Properties_ and once
 * PropertyNotification_.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class PropertiesWithUserContract {

	/** Database table name**/
	public static final String TABLE_NAME = "Properties_with_users";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertiesWithUserContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertiesWithUserContract.TABLE_NAME;	
	

	public static final String FIELD_PROPERTIES_ID ="Properties_ID";
	
	public static final String FIELD_PROPERTIES_JABBER_ID ="Properties_JABBERID";
	
	
	public static final String FIELD_PROPERTIES_CLIENT_TIMESTAMP ="Properties_CLIENT_TIMESTAMP";
	
	public static final String FIELD_PROPERTIES_TIMESTAMP ="Properties_TIMESTAMP";
	
	/**fields KEY**/
	public static final String FIELD_PROPERTIES_KEY ="Properties_PROPERTY_KEY";
	
	/**
	 * The names don't share one pattern: the key is Properties_PROPERTY_KEY but the value is
	 * Properties_VALUE, so each must be copied exactly.
	 */
	public static final String FIELD_PROPERTIES_VALUE ="Properties_VALUE";
	
	public static final String FIELD_PROPERTIES_UID_MESSAGE ="Properties_UID_MESSAGE";
	
	public static final String FIELD_PROPERTIES_UID_DOMAIN ="Properties_UID_DOMAIN";
	
	/**
	 * Prefixed with PropertyNotification, the TABLE_NAME of PropertyNotificationContract, not
	 * Properties.
	 */
	public static final String FIELD_PROPERTIES_NOTIFICATION_STATUS ="PropertyNotification_STATUS";
	
	
}
