/*
 * Defines the Contact table's name, content URI, column names, status codes and item MIME type.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

/*
+----------------------+---------------+----------+
| Field                | Type          | Nullable |
+----------------------+---------------+----------+
| id                   | INTEGER       | false    |
| alias                | String        | false    |
| status               | INTEGER       | false    |
| lastModified         | INTEGER       | false    |
| idRubricaDevice      | INTEGER       | false    |
+----------------------+---------------+----------+
 */
public class ContactContract {
    public final static String TABLE_NAME = "Contact";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_ALIAS = "alias";
    public final static String FIELD_STATUS = "status";
    public final static String FIELD_LAST_MODIFIED = "lastModified";
    public final static String FIELD_ID_RUBRICA_DEVICE = "idRubricaDevice";

    /**
     * These status codes are shorts, but they have the same values, 0, 1 and 2, as the int codes
     * in InfoContract.
     */
    public static final short STATUS_DELETED = 0;
    public static final short STATUS_ACTIVE = 1;
    public static final short STATUS_IN_BOOK = 2;

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
