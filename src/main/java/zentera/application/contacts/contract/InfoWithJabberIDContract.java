/*
 * Names the Infos_with_JabberId source, whose columns combine Info fields and zenteraUser fields
 * in one row, and gives its content URI and item MIME type.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

public class InfoWithJabberIDContract {
    public final static String TABLE_NAME = "Infos_with_JabberId";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    /**
     * Info columns carry an Info_ prefix and zenteraUser columns a ZenteraUser_ prefix, so both ids
     * can appear in one row.
     */
    public final static String FIELD_INFO_ID = "Info_ID";

    /**
     * The nine Info_ columns cover the nine fields of InfoContract, each under its own prefixed
     * name.
     */
    public final static String FIELD_INFO_CONTACTID = "Info_CONTACTID";
    public final static String FIELD_INFO_VALUE = "Info_VALUE";
    public final static String FIELD_INFO_ALIAS = "Info_ALIAS";
    public final static String FIELD_INFO_LASTMODIFIED = "Info_LASTMODIFIED";
    public final static String FIELD_INFO_TYPE = "Info_TYPE";
    /**
     * The column string here is Info_IDPPHONEINPHO.
     */
    public final static String FILED_INFO_IDPHONEINFO = "Info_IDPPHONEINPHO";
    public final static String FIELD_INFO_JABBER_ID = "Info_JABBERID";
    public final static String FIELD_INFO_STATUS = "Info_STATUS";


    /**
     * The ten ZenteraUser_ columns cover the same ten fields as ZenteraUserContract; the profile
     * image column here is ZenteraUser_PROFILEMD5, while
     * ZenteraUserWithAssociatedInfosAndContactsContract names its own column with
     * PROFILE_IMAGE_MD5.
     */
    public final static String FIELD_TOCTOCUSER_ID = "ZenteraUser_ID";
    public final static String FIELD_TOCTOCUSER_DOMAIN = "ZenteraUser_DOMAIN";
    public final static String FIELD_TOCTOCUSER_JID = "ZenteraUser_JID";
    public final static String FIELD_TOCTOCUSER_NICKNAME = "ZenteraUser_NICKNAME";
    public final static String FIELD_TOCTOCUSER_MOOD = "ZenteraUser_MOOD";
    public final static String FIELD_TOCTOCUSER_PROFILE_MD5 = "ZenteraUser_PROFILEMD5";

    public final static String FIELD_TOCTOCUSER_ACL = "ZenteraUser_ACL";
    public final static String FIELD_TOCTOCUSER_TTL = "ZenteraUser_TTL";
    public final static String FIELD_TOCTOCUSER_STATUS = "ZenteraUser_STATUS";
    public final static String FIELD_TOCTOCUSER_VALUE = "ZenteraUser_VALUE";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
