package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Deprecated contract for the Receipt table. Its statuses are octal bit flags.
 */
@Deprecated
public class ReceiptContract {
	/** Database table name**/
	public static final String TABLE_NAME = "Receipt";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					ReceiptContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	ReceiptContract.TABLE_NAME;
	
	/** uidMessage: primary key of the message **/	
	public static final String FIELD_UID_MESSAGE = "uidMessage";
	
	/** uid_domain: domain of the message uid **/	
	public static final String FIELD_UID_DOMAIN = "uid_domain";
	
	/** "jabberid" field tag **/
	public static final String FIELD_JABBER_ID = "jabberid";
	
	/** 
	 * timestamp: server timestamp
	 * **/	
	public static final String FIELD_TIMESTAMP= "timestamp";
	
	/** field "status" indicate the status, possible value
	 * STATUS_*
	 * */
	public static final String FIELD_STATUS= "status";
	
	/**
	 * In octal, ACK is 8, RECEIPTED 16, READED 32, PLAYED 64, LIKE 128, DONTLIKE 256, PREFERRED
	 * 512 and LOVE 1024. ACK, RECEIPTED and READED have the same values as ChatMessageContract
	 * ACKED, RECEIPTED and READED_FROM_RECEIVER.
	 */
	public static final int STATUS_ACK = 0010;
	
	
	public static final int STATUS_RECEIPTED = 0020;
	
	public static final int STATUS_READED = 0040;
	
	public static final int STATUS_LIKE = 0200;
	public static final int STATUS_DONTLIKE = 0400;
	public static final int STATUS_PREFERRED = 01000;
	public static final int STATUS_PLAYED = 0100;
	public static final int STATUS_LOVE = 02000;
	/**
	 * STATUS_NONE is 0, so it is matched by equality, since masking with it is always zero.
	 */
	public static final int STATUS_NONE = 00000;
	
	
	/** 
	 * 	_ID: primary key
	 */
	public static final String FIELD_ID = "_ID";
	
}
