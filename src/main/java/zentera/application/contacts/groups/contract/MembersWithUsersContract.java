/*
 * Holds the URI, MIME type and column names for Membership_with_zenteraUsers, whose Membership_
 * prefixed columns match the Membership table fields in MembershipContract.
 */
package zentera.application.contacts.groups.contract;

import android.net.Uri;

public class MembersWithUsersContract {
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.Membership_with_zenteraUsers";
	public static final Uri CONTENT_URI = Uri
			.parse("content://zentera.application.provider/Membership_with_zenteraUsers");
	public static final String TABLE_NAME ="Membership_with_zenteraUsers";

	/**
	 * Rows from this URI are read with these prefixed names, not with the plain names of
	 * MembershipContract.
	 */
	public static final String FIELD_MEMBERSHP_ID = "Membership_ID";
	public static final String FIELD_MEMBERSHIP_USER_JID = "Membership_USER_JID";
	public static final String FIELD_MEMBERSHIP_ID_ROLE = "Membership_ID_ROLE";
	public static final String FIELD_MEMBERSHIP_PERMISSION = "MEmbership_PERMISSION";
	public static final String FIELD_MEMBERSHIP_GROUP_JID = "Membership_GROUP_JID";
	public static final String FIELD_MEMBERSHIP_TIMESTAMP  = "Membership_TIMESTAMP";
}
