package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

public class ChatMessageContract {
	/** Database table name**/
	public static final String TABLE_NAME = "ChatMessage";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					ChatMessageContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	ChatMessageContract.TABLE_NAME;
	
	/** creationTimestamp: creation timestamp of the message */
	public static final String FIELD_CREATION_TIMESTAMP = "creationTimestamp";
	
	
	/** sortingTimestamp: timestamp used to sort the messages */
	public static final String FIELD_SORTING_TIMESTAMP = "sortingTimestamp";
	
	/** "uid" field tag **/
	public static final String FIELD_UID = "uid";

	/** "uid_domain" field tag **/
	public static final String FIELD_UID_DOMAIN = "uid_domain";
	
	/** "interlocutor_jid" field tag 
	 * JabberID of the message interlocutor*/
	public static final String FIELD_INTERLOCUTOR_JID = "interlocutor_jid";
	
	/** "context_jid" field tag
	 * JabberID of the context JID*/
	public static final String FIELD_CONTEXT_JID = "context_jid";

	/** "type" field tag 
	 * ChatMessageContract.TYPE_*
	 * */
	public static final String FIELD_TYPE = "type";
	/** Message status generic error */
	public static final int STATUS_GENERIC_ERROR=  -1;	
	/**
	 * Leading zeros make these octal literals, and each status is a distinct power of two (1, 2,
	 * 4, 8, 16 and so on), so statuses can be OR-ed into one value. STATUS_GENERIC_ERROR is -1,
	 * which has every bit set, so test it by equality and not with a mask.
	 */
	public static final int STATUS_OUTBOUND = 000001;
	/** The message has been readed by the user */
	public static final int STATUS_READED  = 000002;
	/** The message has been sent but no receipt has been received yet */
	public static final int STATUS_SENDING = 000004;
	/** The message has been sent and at least one receipt has been received */
	public static final int STATUS_ACKED = 0000010;
	/**
	 * Octal 020 is 16 and the next flag, octal 040, is 32.
	 */
	public static final int STATUS_RECEIPTED = 000020;
	public static final int STATUS_READED_FROM_RECEIVER = 000040;
	
	/** The message has been successful sent and at least received a "displayed" ack*/
	public static final int STATUS_DISPLAYED_ACK = 000100;
	/**
	 * Octal 0200 is 128.
	 */
	public static final int STATUS_NEGATIVE_ACK = 000200;
	/**
	 * Octal 01000 is 512. STATUS_FIRST_FOR_CONTEXT below is octal 0400, which is 256, so
	 * declaration order does not follow bit order.
	 */
	public static final int STATUS_CANCELLED_BY_USER =01000;	
	
	public static final int STATUS_FIRST_FOR_CONTEXT =00400;
	
	/** All the messages had be transferred from a context to another context */
	public static final int STATUS_MESSAGES_TRANSFERED =02000;	
	/** The message has specified that displayed notification is not need **/
	public static final int STATUS_NO_DISPLAYED = 04000;
	
	/** "text" field tag **/
	public static final String FIELD_TEXT = "text";
	
	
	/** "thumb" field tag **/
	public static final String FIELD_THUMB ="thumb";
	
	/** "md5_media" field tag**/
	public static final String FIELD_MD5_MEDIA ="md5_media";
	
	/** "ttl" field tag**/
	public static final String FIELD_TTL ="ttl";
	
	/** "ttl_base_ts" field tag **/
	public static final String FIELD_TTL_BASE_TS ="ttl_base_ts";
	
	/** "user_location" field tag**/
	public static final String FIELD_USER_LOCATION ="user_location";
	
	/** TYPE_GHOST Used by default **/
	public static final int TYPE_GHOST = -1;
	/**
	 * Octal 001 to 007 equal decimal 1 to 7. TYPE_SIGNALATION_FOR_TIMER is plain decimal 10, and 8
	 * and 9 are not assigned here. Types are single codes, not flags.
	 */
	public static final int TYPE_TEXT = 001;
	public static final int TYPE_SIGNALATION =002;
	public static final int TYPE_IMAGE = 003;
	public static final int TYPE_MOOD = 004;
	public static final int TYPE_AUDIO = 005;
	public static final int TYPE_VIDEO = 006;
	public static final int TYPE_DOMAIN_TRANSFER = 007;
	public static final int TYPE_SIGNALATION_FOR_TIMER= 10;
	/** Message deleted remotely **/
	public static final int TYPE_DELETED_REMOTE = 11;
	public static final int TYPE_PDF = 12;
	public static final int TYPE_URL = 13;
	public static final int TYPE_CONTACT = 14;
	
	
	/** _ID: primary key */
	public static final String FIELD_ID = "_ID";	
	
	/** Default domain of the message uid */
	public static final String DEFAULT_UID_DOMAIN="chat.messenger.example";
	
	
}
