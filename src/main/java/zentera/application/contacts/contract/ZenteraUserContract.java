/*
 * Defines the zenteraUser table: its name, content URI, ten column names, a status code, two acl
 * values, its MIME type and the fixed jids of the ship and staff entries.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

/*
id | Domain | value | nickname | mood | profileImageMd5 | status | acl
 */
public class ZenteraUserContract {
    public final static String TABLE_NAME = "zenteraUser";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_DOMAIN = "domain";
    public final static String FIELD_JID = "jid";
    public final static String FIELD_VALUE = "value";
    public final static String FIELD_NICKNAME = "nickname";
    public final static String FIELD_MOOD = "mood";
    public final static String FIELD_PROFILE_IMAGE_MD5 = "profileImageMd5";
    public final static String FIELD_STATUS = "status";
    public final static String FIELD_ACL = "acl";
    public final static String FIELD_TTL = "ttl";


    /**
     * A status value of 4, distinct from the 0, 1 and 2 used by Contact and Info.
     */
    public static final int STATUS_IMAGE_UPDATED = 4;

    /**
     * 1 and 2 are separate single bits, so both can be held in one int, 3, without overlap.
     */
    public static final int ACL_ENABLE_CALL = 1;
    public static final int ACL_ENABLE_CHAT = 2;

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;

    /**
     * Fixed jids given to every ShipUser and every ZenteraUserStaff, each 32 characters long.
     */
    public final static String SHIP_USER_JABBERID = "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee";
    public final static String STAFF_JABBERID = "ffffffffffffffffffffffffffffffff";
}
