package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for the ChatMessageDeleted table, keyed by message uid and uid_domain, with a status
 * saying which delete is still required.
 */
public class DeletedMessageContract {
	/** Database table name**/
	public static final String TABLE_NAME = "ChatMessageDeleted";
	
	/** Content URI **/
	public static final Uri CONTENT_URI = Uri.parse("content://zentera.application.provider/"
			+ DeletedMessageContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/zentera.application.provider."
			+ DeletedMessageContract.TABLE_NAME;
	
	/** creationTimestamp: creation timestamp of the message */
	public static final String FIELD_CREATION_TIMESTAMP = "creationTimestamp";
	
	/** "uid" field tag **/
	public static final String FIELD_UID = "uid";

	/** "uid_domain" field tag **/
	public static final String FIELD_UID_DOMAIN = "uid_domain";
	
	/** "status" field tag
	 * <pre>
	 * Numeric value which indicate the status of selected object:
	 * {@link DeletedMessageContract#STATUS_DELETE_REMOTE_REQUIRED}
	 * {@link DeletedMessageContract#STATUS_DELETE_REQUIRED}
	 * </pre>
	 * */
	public static final String FIELD_STATUS = "status";
	
	/**
	 * Octal 0002 is 2 and 001 is 1, so the two requirements are distinct bits.
	 */
	public static final int STATUS_DELETE_REMOTE_REQUIRED = 0002;
	public static final int STATUS_DELETE_REQUIRED  = 001;
}
