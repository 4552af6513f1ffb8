/*
 * Names the Contact_with_infos_active source, giving its content URI and item MIME type but no
 * column constants.
 */
package zentera.application.contacts.contract;

import android.net.Uri;

public class ContactWithInfosActiveContract {
    public final static String TABLE_NAME = "Contact_with_infos_active";
    public final static Uri CONTENT_URI = Uri.parse("content://" + "zentera.application.provider" + "/" + TABLE_NAME);

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
