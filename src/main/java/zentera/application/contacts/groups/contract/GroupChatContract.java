/*
 * Names the ChatGroup table, its content URI, MIME type and columns, plus bit flags kept in its
 * status column; AllThumbsDownloader picks groups whose STATUS_IMAGE_DOWNLOADED bit is clear and
 * sets that bit after asking for their thumbnails.
 */
package zentera.application.contacts.groups.contract;

import android.net.Uri;

public class GroupChatContract {
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.ChatGroup";
	public static final Uri CONTENT_URI = Uri
			.parse("content://zentera.application.provider/ChatGroup");
	public static final String TABLE_NAME ="ChatGroup";

	public static final String FIELD_ID = "_ID";
	public static final String FIELD_JABBERID = "jabberid";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_CREATION_DATE = "creation_date";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_MD5_IMAGE = "md5Image";
	public static final String FIELD_DOMAIN   = "domain";
	public static final String FIELD_JID_CREATOR   = "jid_creator";
	public static final String FIELD_TTL   = "ttl";


	/**
	 * Each flag is a distinct bit, so several combine with | in one status value and are tested
	 * with &, e.g. 0x01 | 0x04 gives 0x05.
	 */
	public static final short STATUS_MEMBER = 0x01;
	public static final short STATUS_ACL_CHAT_ENABLE = 0x02;
	public static final short STATUS_IMAGE_DOWNLOADED = 0x04;
	public static final short STATUS_IMAGE_NOTIFICATION_LOCKED = 0x10;
}
