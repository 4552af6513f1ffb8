/*
 * Holds the constants that code reading or writing purchase records through a content provider
 * depends on: the content URI, the item MIME type, the status codes a purchase can carry, and the
 * table and column names. No logic lives here, so each consumer must match these exact strings and
 * numbers when it builds queries.
 */
package zentera.application.billing.contract;

import android.net.Uri;

public class PurchaseContract {

    public static final Uri CONTENT_URI = Uri.parse("content://zentera.application.provider/Purchase" );

    public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.Purchase";

    //Purchase transaction codes
    public static final int CODE_INTERNAL_ERROR = 0;
    public static final int CODE_VALIDATION_FAILED = 1;
    public static final int CODE_VALIDATION_SUCCESS = 2;
    public static final int CODE_RECHARGED = 4;
    public static final int CODE_CONFIRMERD = 8;

    //Purchase item
    public static final String TABLE_NAME = "Purchase";
    public static final String FIELD_ID = "_ID";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_REGISTERED = "registered";
}
