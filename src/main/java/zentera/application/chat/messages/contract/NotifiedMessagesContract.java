package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for notifiedMessages. The column is "messageID" with a capital ID, unlike "messageId"
 * in MessageMediaInfoContract, so each string must be used as written.
 */
public class NotifiedMessagesContract {
	/** Database table name**/
	public static final String TABLE_NAME = "notifiedMessages";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					NotifiedMessagesContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	NotifiedMessagesContract.TABLE_NAME;
	
	/**
	 * FIELD_MESSAGE_ID: unique identification of the message
	 */
	public static final String FIELD_MESSAGE_ID = "messageID";
	
	/**
	 * FIELD_TIMESTAMP: timestamp of when message was notified
	 */
	public static final String FIELD_TIMESTAMP = "timestamp";
	
	
}
