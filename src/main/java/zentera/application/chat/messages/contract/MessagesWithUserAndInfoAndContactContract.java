/*
 * Names the messages_with_users_and_info_and_contact resource with its table name, content URI
 * under the zentera.application.provider authority and item MIME type. It also lists column names
 * that each carry a table prefix.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class MessagesWithUserAndInfoAndContactContract {
	/** Database table name**/
	public static final String TABLE_NAME = "messages_with_users_and_info_and_contact";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					MessagesWithUserAndInfoAndContactContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	MessagesWithUserAndInfoAndContactContract.TABLE_NAME;
	
	/**
	 * Each column name is a table name, an underscore and an uppercase suffix, so ChatGroup_ID and
	 * ChatMessage_ID stay distinct, while ChatMessageContract names its own key plainly _ID.
	 */
	public static final String FIELD_CHATGROUP_ID = "ChatGroup_ID";		
	public static final String FIELD_CHAT_GROUP_STATUS= "ChatGroup_STATUS";
	public static final String FIELD_CHAT_GROUP_TTL= "ChatGroup_TTL";
	public static final String FIELD_CHAT_MESSAGE_STATUS= "ChatMessage_STATUS";
	public static final String FIELD_MESSAGE_MEDIA_INFO_ID= "MessageMediaInfo_ID";
	public static final String FIELD_CHAT_MESSAGE_ID= "ChatMessage_ID";
	public static final String FIELD_CHAT_GROUP_JABBER_ID= "ChatGroup_JABBER_ID";
	public static final String FIELD_CHAT_GROUP_DOMAIN= "ChatGroup_DOMAIN";
	public static final String FIELD_CHAT_MESSAGE_TYPE= "ChatMessage_TYPE";
}
