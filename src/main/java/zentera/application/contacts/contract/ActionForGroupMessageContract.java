package zentera.application.contacts.contract;

/*
+----------------------+---------------+----------+
| Field                | Type          | Nullable |
+----------------------+---------------+----------+
| id                   | INTEGER       | false    |
| id_notification      | INTEGER       | false    |
| group_jid            | String        | false    |
| timestamp            | INTEGER       | true     |
| status               | INTEGER       | false    |
 +----------------------+---------------+----------+
 */
public class ActionForGroupMessageContract {
    public final static String TABLE_NAME = "ActionForGroupMessage";

    /**
     * The id column in the table above is stored under the name _ID.
     */
    public final static String FIELD_ID = "_ID";
    public final static String FIELD_ID_NOTIFICATION = "id_notification";
    public final static String FIELD_GROUP_JID = "group_jid";
    public final static String FIELD_TIMESTAMP = "timestamp";
    public final static String FIELD_STATUS = "status";

    /**
     * Gives vnd.android.cursor.item/zentera.application.provider.ActionForGroupMessage. The same
     * prefix is used for every table here.
     */
    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
