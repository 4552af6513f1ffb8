/*
 * Defines the Info table: its name, content URI, columns, status codes, the kind strings for
 * phone, mail and sip entries, and its item MIME type.
 */
package zentera.application.contacts.contract;

import android.net.Uri;
import android.provider.ContactsContract;

/*
+-----------------+--------------+------+-----+---------+----------------+
| Field           | Type         | Null | Key | Default | Extra          |
+-----------------+--------------+------+-----+---------+----------------+
| id              | int(11)      | NO   |     | 0       |                |
| contactId       | bigint(255)  | NO   |     | 0       |                |
| value           | varchar(255) | YES  |     | (null)  |                |
| alias           | varchar(255) | NO   |     | (null)  |                |
| lastModified    | bigint(255)  | YES  |     | (null)  |                |
| type            | varchar(255) | YES  |     | (null)  |                |
| jabberid        | varchar(255) | YES  |     | (null)  |                |
| status          | int(11)      | NO   |     | 2       |                |

| idPhoneInfo     | blob         | YES  |     | (null)  |                |
+-----------------+--------------+------+-----+---------+----------------+
 */
public class InfoContract {
    public final static String TABLE_NAME = "Info";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String FIELD_ID = "_ID";

    public final static String FIELD_CONTACT_ID = "contactId";
    public final static String FIELD_VALUE = "value";
    public final static String FIELD_ALIAS = "alias";
    public final static String FIELD_LASTMODIFIED = "lastModified";
    public final static String FIELD_TYPE = "type";
    public final static String FIELD_JABBER_ID = "jabberid";
    public final static String FIELD_STATUS = "status";
    public static final String FIELD_ID_PHONE_INFO = "idPhoneInfo";


    /**
     * Same values as ContactContract's status codes, declared here as ints, so a status read from
     * either table compares against the same numbers.
     */
    public final static int STATUS_DELETED = 0;
    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_IN_BOOK = 2;

    /**
     * All three kind strings share the vnd.android.cursor.item/ prefix; the phone string comes
     * from the platform's ContactsContract Phone constant, while the mail and sip strings are
     * written out as literals.
     */
    public final static String TYPE_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            TYPE_MAIL = "vnd.android.cursor.item/email_v2",
            TYPE_SIP = "vnd.android.cursor.item/sip_v2";

    /**
     * Ends in .Info and is built from the same provider prefix as every other MIME_TYPE here.
     */
    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
