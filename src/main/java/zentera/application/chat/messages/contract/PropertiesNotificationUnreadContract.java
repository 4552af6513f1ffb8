/*
 * Names the properties_notification_unread resource with its table name, content URI and item MIME
 * type, plus the two columns jabberid and unread_notification.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class PropertiesNotificationUnreadContract {

	/** Database table name**/
	public static final String TABLE_NAME = "properties_notification_unread";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertiesNotificationUnreadContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertiesNotificationUnreadContract.TABLE_NAME;
	
	/**
	 * Matches the jabberid column name in PropertiesContract and
	 * PropertiesNotificationUnotifiedContract.
	 */
	public static final String FIELD_JABBERID = "jabberid";
	
	/**
	 * Same string as in PropertiesNotificationUnotifiedContract, so code reading either URI can
	 * use one column name.
	 */
	public static final String FIELD_UNREAD_NOTIFICATION = "unread_notification";
}
