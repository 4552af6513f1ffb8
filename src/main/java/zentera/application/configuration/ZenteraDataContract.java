package zentera.application.configuration;

import android.net.Uri;

/**
 * Names for the key/value ZenteraData table; queries must use these exact strings.
 */
public class ZenteraDataContract {

    /* record IDentifier (_id) */
    public static final String FIELD_ID = "_ID";

    public static final String TABLE_NAME = "ZenteraData";
    public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.ZenteraData";

    public static final Uri CONTENT_URI = Uri.parse("content://zentera.application.provider/ZenteraData");

    public static final String FIELD_KEY = "key";
    public static final String FIELD_VALUE = "value";
}
