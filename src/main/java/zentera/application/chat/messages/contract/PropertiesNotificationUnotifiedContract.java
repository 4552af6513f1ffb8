/*
 * Names the properties_notification_unotified resource with its content URI, its item MIME type
 * and two column names, jabberid and unread_notification.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class PropertiesNotificationUnotifiedContract { 

	/** Database table name**/
	public static final String TABLE_NAME = "properties_notification_unotified";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertiesNotificationUnotifiedContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertiesNotificationUnotifiedContract.TABLE_NAME;
	
	/**
	 * Uses the same string as PropertiesContract.FIELD_JABBER_ID.
	 */
	public static final String FIELD_JABBERID = "jabberid";
	
	/**
	 * Identical to PropertiesNotificationUnreadContract.FIELD_UNREAD_NOTIFICATION; only the table
	 * name tells the two contracts apart.
	 */
	public static final String FIELD_UNREAD_NOTIFICATION = "unread_notification"; 
}
