/*
 * Names the zentera_user_with_associated_infos_and_contacts source, its content URI and item MIME
 * type, and ten columns that match ZenteraUserContract's ten fields one for one under a shared
 * prefix.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

public class ZenteraUserWithAssociatedInfosAndContactsContract {
    /**
     * Unlike most table names here, this one is all lower case with underscores, and it is also
     * the last path segment of CONTENT_URI.
     */
    public final static String TABLE_NAME = "zentera_user_with_associated_infos_and_contacts";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);


    /**
     * Every column carries the zenteraUser_with_info_ prefix, not the ZenteraUser_ prefix of
     * InfoWithJabberIDContract. A column name from one contract cannot be used to read the other.
     */
    public final static String FIELD_TOCTOCUSER_ID = "zenteraUser_with_info_ID";
    public final static String FIELD_TOCTOCUSER_DOMAIN = "zenteraUser_with_info_DOMAIN";
    public final static String FIELD_TOCTOCUSER_JID = "zenteraUser_with_info_JID";
    public final static String FIELD_TOCTOCUSER_NICKNAME = "zenteraUser_with_info_NICKNAME";
    public final static String FIELD_TOCTOCUSER_MOOD = "zenteraUser_with_info_MOOD";
    /**
     * The column suffix PROFILE_IMAGE_MD5 follows ZenteraUserContract, whereas
     * InfoWithJabberIDContract uses PROFILEMD5 for its profile column.
     */
    public final static String FIELD_TOCTOCUSER_PROFILE_IMAGE_MD5 = "zenteraUser_with_info_PROFILE_IMAGE_MD5";
    public final static String FIELD_TOCTOCUSER_ACL = "zenteraUser_with_info_ACL";
    public final static String FIELD_TOCTOCUSER_TTL = "zenteraUser_with_info_TTL";
    public final static String FIELD_TOCTOCUSER_STATUS = "zenteraUser_with_info_STATUS";
    public final static String FIELD_TOCTOCUSER_VALUE = "zenteraUser_with_info_VALUE";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
