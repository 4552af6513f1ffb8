/*
 * Names the deprecated Receipts_with_users resource with its table name, content URI and item MIME
 * type. It lists six columns, each prefixed Receipts_, that cover the same fields as
 * ReceiptContract.
 */
package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

@Deprecated
public class ReceiptsWithUsersContract {
	
	/** Database table name**/
	public static final String TABLE_NAME = "Receipts_with_users";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					ReceiptsWithUsersContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	ReceiptsWithUsersContract.TABLE_NAME;

	/**
	 * The prefix is Receipts_, plural, while ReceiptContract.TABLE_NAME is Receipt.
	 */
	public static final String FIELD_RECEIPT_UID_MESSAGE ="Receipts_UID_MESSAGE";
	
	public static final String FIELD_RECEIPT_UID_DOMAIN ="Receipts_UID_DOMAIN";
	
	public static final String FIELD_RECEIPT_JABBER_ID ="Receipts_JABBERID";
	
	public static final String FIELD_RECEIPT_TIMESTAMP ="Receipts_TIMESTAMP";
	
	public static final String FIELD_RECEIPT_STATUS ="Receipts_STATUS";
	
	/**
	 * Carries the prefix in front of ID, where ReceiptContract names its key _ID.
	 */
	public static final String FIELD_RECEIPT_ID ="Receipts_ID";
}
