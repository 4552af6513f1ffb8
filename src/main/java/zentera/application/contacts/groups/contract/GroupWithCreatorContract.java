/*
 * Holds the URI, MIME type and column names for group_with_crator, whose columns carry a Group_
 * prefix and match the ChatGroup fields of GroupChatContract one for one.
 */
package zentera.application.contacts.groups.contract;

import android.net.Uri;

public class GroupWithCreatorContract {
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.group_with_crator";
	public static final Uri CONTENT_URI = Uri
			.parse("content://zentera.application.provider/group_with_crator");
	public static final String TABLE_NAME ="group_with_crator";

	/**
	 * A cursor from this URI must be read with these prefixed names; the unprefixed names in
	 * GroupChatContract belong to the ChatGroup table.
	 */
	public static final String FIELD_GROUP_ID = "Group_ID";
	public static final String FIELD_GROUP_JABBER_ID = "Group_JABBERID";
	public static final String FIELD_GROUP_NAME = "Group_NAME";
	public static final String FIELD_GROUP_CREATION_DATE = "Group_CREATION_DATE";
	public static final String FIELD_GROUP_STATUS = "Group_STATUS";
	public static final String FIELD_GROUP_MD5_IMAGE = "Group_MD5_IMAGE";
	public static final String FIELD_GROUP_DOMAIN   = "Group_DOMAIN";
	public static final String FIELD_GROUP_JID_CREATOR   = "Group_JID_CREATOR";
	public static final String FIELD_GROUP_TTL = "Group_TTL";
}
