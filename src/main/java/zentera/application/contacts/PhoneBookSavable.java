/*
 * Contract for records mirrored into the device phone book. It ties a local row (table, URI, key)
 * to its phone-book row id and toggles the saved-in-phone-book flag after a sync.
 */
package zentera.application.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public interface PhoneBookSavable {
    long getPhoneInfoId();
    void setPhoneInfoId(long phoneInfo);
    ContentValues createContentValues();
    PhoneBookSavable saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception;
    long getId();
    String getTableName();
    String getField();
    void setSavedInPhoneBook();
    void removeSavedInPhoneBook();
    Uri getContentUri();
    Uri getLocalContentUri();
    String getLocalKetField();
}
