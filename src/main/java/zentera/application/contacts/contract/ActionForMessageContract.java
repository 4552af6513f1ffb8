/*
 * Names the ActionForMessage table, its columns and its item MIME type as constants. It mirrors
 * ActionForGroupMessageContract except that its jid column holds a zenteraUser jid instead of a
 * group jid.
 */
package zentera.application.contacts.contract;

/*
+----------------------+---------------+----------+
| Field                | Type          | Nullable |
+----------------------+---------------+----------+
| id                   | INTEGER       | false    |
| id_notification      | INTEGER       | false    |
| zenteraUser_jid       | String        | false    |
| timestamp            | INTEGER       | true     |
| status               | INTEGER       | false    |
+----------------------+---------------+----------+
 */
public class ActionForMessageContract {
    public final static String TABLE_NAME = "ActionForMessage";

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_ID_NOTIFICATION = "id_notification";
    /**
     * The constant name and the column string differ; the stored column is zenteraUser_jid.
     */
    public final static String FIELD_TOCTOCUSER_JID = "zenteraUser_jid";
    public final static String FIELD_TIMESTAMP = "timestamp";
    public final static String FIELD_STATUS = "status";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;

}
