/*
 * Declares only the table name, content URI and item MIME type for
 * messages_with_users_and_info_and_contact_grouped. The URI and MIME type are both built by
 * appending TABLE_NAME, so changing it changes all three.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class MessagesWithUserAndInfoAndContactContractGrouped {
	/** Database table name**/
	public static final String TABLE_NAME = "messages_with_users_and_info_and_contact_grouped";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					MessagesWithUserAndInfoAndContactContractGrouped.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	MessagesWithUserAndInfoAndContactContractGrouped.TABLE_NAME;
}
