/*
 * Names the Role table, its _ID, name and status columns and its item MIME type; no content URI is
 * declared.
 */
package zentera.application.contacts.contract;

/*
id | name | status
 */
public class RoleContract {
    public final static String TABLE_NAME = "Role";

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_NAME = "name";
    public final static String FIELD_STATUS = "status";


    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
