package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for messages_unreaded, which pairs a user's JabberID with a count of unread messages.
 * The column names keep the "Message_unreaded_" prefix and mixed casing exactly as stored.
 */
public class MessageUnreadedContract {
	/** Database table name**/
	public static final String TABLE_NAME = "messages_unreaded";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					MessageUnreadedContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	MessageUnreadedContract.TABLE_NAME;
	
	
	/** JabberID of the user */
	public static final String FIELD_MESSAGE_UNREADED_JID= "Message_unreaded_JID";
	
	
	/** Number of unreaded messages */
	public static final String FIELD_MESSAGE_UNREADED_COUNT= "Message_unreaded_COUNT";
}
