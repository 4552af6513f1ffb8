package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Declares only the table name, content URI and item MIME type for messages_with_media_info. No
 * column names are declared here.
 */
public class MessagesWithMediaInfoContract {
	/** Database table name**/
	public static final String TABLE_NAME = "messages_with_media_info";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					MessagesWithMediaInfoContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	MessagesWithMediaInfoContract.TABLE_NAME;		
			
}
