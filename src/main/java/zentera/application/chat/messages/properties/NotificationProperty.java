/*
 * Wraps a Property with a numeric notification status and marks PropertyNotification rows by
 * OR-ing a status into them. Rows are chosen either by an explicit list of property IDs or, when
 * that list is empty, by every property on the given chat's messages.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zentera.application.chat.messages.Chattable;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Log;

public class NotificationProperty {

    private static final String TAG = "NotificationProperty";

    private Property mProperty;
    /**
     * Read by the checks below: 0 is new, 1 is notified and 2 is displayed.
     */
    private int status;

    public NotificationProperty(Property property, int status) {
        this.mProperty = property;
        this.status = status;
    }

    public boolean isNew() {
        return status == 0;
    }
    public boolean isNotified() {
        return status == 1;
    }
    public boolean isDisplayed() {
        return status == 2;
    }

    /**
     * The status is concatenated in as an integer and OR-ed, so bits already set stay set: a
     * stored 1 updated with 2 becomes 3.
     */
    public static void SetUnreadNotifications(Context context, Chattable chattable, int status, List<String> propertyIDS) {
        String propertySQ;

        // Group chats match on context_jid, while one-to-one chats need a null context_jid and
        // match the interlocutor. Each query has one placeholder, which getJidName fills.
        if (chattable.isContextJid()) {
            propertySQ = "SELECT p._ID " +
                         "FROM Properties p " +
                         "JOIN ChatMessage cm " +
                            "ON p.uidMessage = cm.uid " +
                            "AND p.uid_domain = cm.uid_domain " +
                            "WHERE cm.context_jid = ?";
        } else {
            propertySQ = "SELECT p._ID " +
                         "FROM Properties p " +
                         "JOIN ChatMessage cm " +
                            "ON p.uidMessage = cm.uid " +
                            "AND p.uid_domain = cm.uid_domain " +
                            "WHERE cm.context_jid IS NULL " +
                            "AND cm.interlocutor_jid = ?";
        }

        String sql;
        List<String> args = new ArrayList<>();
        if (propertyIDS.isEmpty()) {
            sql = "UPDATE PropertyNotification " +
                  "SET status = status | " + status + " " +
                  "WHERE propertyID IN (" + propertySQ + ")";
            args.add(chattable.getJidName());
        } else {
            // The leading literal 0 lets each ID append ", ?" the same way: IDs "5" and "9" give
            // IN (0, ?, ?) with args 5 and 9.
            StringBuilder sb = new StringBuilder("0");
            for(String id : propertyIDS) {
                sb.append(", ?");
                args.add(id);
            }
            sql = "UPDATE PropertyNotification " +
                  "SET status = status | " + status + " " +
                  "WHERE propertyID IN (" + sb.toString() + ")";
        }
        Log.d(TAG, "setUnreadNotificationCount query " + sql);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.getDatabase().execSQL(sql, args.toArray(new String[args.size()]));
    }
}
