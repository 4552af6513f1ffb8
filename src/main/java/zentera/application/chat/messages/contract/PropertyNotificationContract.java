package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for the notification state of each Properties row, which it references through
 * propertyID.
 */
public class PropertyNotificationContract {
	/** Database table name**/
	public static final String TABLE_NAME = "PropertyNotification";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertyNotificationContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertyNotificationContract.TABLE_NAME;

	/**
	 * FIELD_ID: primary key
	 */
	public static final String FIELD_ID = "_ID";
	
	/**
	 * FIELD_PROPERTY_ID: reference of Properties field _id
	 */
	public static final String FIELD_PROPERTY_ID = "propertyID";
	
	/**
	 * FIELD_STATUS: status of property notification
	 */
	public static final String FIELD_STATUS = "status";
	
	/**
	 * These are plain values, not bit flags: NEW is 0, NOTIFIED is 1 and DISPLAYED is 2, declared
	 * here in descending order.
	 */
	public static final int STATUS_DISPLAYED = 2;
	
	
	public static final int STATUS_NOTIFIED = 1;
	
	public static final int STATUS_NEW = 0;
	
	
	
}
