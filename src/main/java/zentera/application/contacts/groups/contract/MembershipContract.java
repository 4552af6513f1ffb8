/*
 * Holds the URI, MIME type and column names for the Membership table, which ties a user jid to a
 * group jid with a role, a permission mask and a timestamp.
 */
package zentera.application.contacts.groups.contract;

import android.net.Uri;

public class MembershipContract {
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.Membership";
	public static final Uri CONTENT_URI = Uri
			.parse("content://zentera.application.provider/Membership");	
	public static final String TABLE_NAME = "Membership";
	public final static String FIELD_ID = "_ID";
	public final static String FIELD_USER_JID = "user_jid";
	public final static String FIELD_ID_ROLE = "id_role";
	public final static String FIELD_PERMISSION = "permission";
	public final static String FIELD_GROUP_JID = "group_jid";
	public final static String FIELD_TIMESTAMP = "timestamp";
	
	/**
	 * Permissions are separate bits ORed into one mask, e.g. invite plus name gives 0x05, while
	 * PERMISSION_NONE is the empty mask.
	 */
	public static final short PERMISSION_INVITE = 0x01;
	public static final short PERMISSION_IMAGE  = 0x02;
	public static final short PERMISSION_NAME  	= 0x04;
	public static final short PERMISSION_NONE  	= 0x00;
	
	public static final short ROLE_MEMBER = 0x0;
	public static final short ROLE_ADMIN = 0x01;
}
