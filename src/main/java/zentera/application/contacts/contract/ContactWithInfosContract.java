/*
 * Names the Contact_with_infos source, its content URI, MIME type and contact columns under a
 * Contact_ prefix.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

public class ContactWithInfosContract {
    public final static String TABLE_NAME = "Contact_with_infos";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String FIELD_CONTACT_ID = "Contact_ID";
    public final static String FIELD_CONTACT_ALIAS = "Contact_ALIAS";
    public final static String FIELD_CONTACT_STATUS = "Contact_STATUS";
    public final static String FIELD_CONTACT_IDRUBRICADEVICE = "Contact_IDRUBRICADEVICE";
    /**
     * Alone among these columns it has no Contact_ prefix; the column string to query is
     * lowContactAlias.
     */
    public final static String FIELD_CONTACT_LOW_ALIAS = "lowContactAlias";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
