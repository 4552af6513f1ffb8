/*
 * Names the contextProperties table, with its key, value, jid and timestamp columns, plus a set of
 * fixed key strings.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

public class ContextPropriertiesContract {
    public final static String TABLE_NAME = "contextProperties";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_KEY = "key";
    public final static String FIELD_VALUE = "value";
    public final static String FIELD_JID = "jid";
    public final static String FIELD_TIMESTAMP = "timestamp";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;


    /**
     * Three key strings carry no key_ prefix in their value and three do, so comparisons must use
     * these constants rather than names derived from them; KEY_MUTE is mute, while
     * KEY_HIDE_DISPLAY is key_hide_display.
     */
    public final static String KEY_MUTE = "mute";
    public final static String KEY_LAST_TTL = "last_ttl";
    public final static String KEY_HIDE_NOTIFICATION_TEXT = "hide_notification_text";

    public final static String KEY_HIDE_NOTIFICATION = "key_hide_notification";
    public final static String KEY_HIDE_DISPLAY = "key_hide_display";
    public final static String KEY_REQUIRE_LOCAL_DELETE = "key_require_local_delete";
}
