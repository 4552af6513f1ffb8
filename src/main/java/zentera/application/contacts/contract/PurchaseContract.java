/*
 * Names the Purchase table, its _ID, registered, price, date and status columns and its item MIME
 * type, with no content URI.
 */
package zentera.application.contacts.contract;

public class PurchaseContract {
    public final static String TABLE_NAME = "Purchase";

    public final static String FIELD_ID = "_ID";
    public final static String FIELD_REGISTERED = "registered";
    public final static String FIELD_PRICE = "price";
    public final static String FIELD_DATE = "date";
    public final static String FIELD_STATUS = "status";

    public final static String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider" + "." + TABLE_NAME;
}
