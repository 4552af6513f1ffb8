/*
 * Names the Notification table, its _ID and name columns and its item MIME type; no content URI is
 * declared.
 */
package zentera.application.contacts.contract;

/*
id | name
 */
public class NotificationContract {
    public final static String TABLE_NAME = "Notification";

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_NAME = "name";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
