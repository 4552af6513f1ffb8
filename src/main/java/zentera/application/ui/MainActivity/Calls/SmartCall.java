/*
 * Wraps one call-log row read from a Cursor and turns it into what a call list row shows:
 * direction icon and color, a display name or number, and a profile photo or an initials color.
 * The constructor copies all cursor columns up front, so the object stays valid after the cursor
 * moves on. The photo data is not read from the cursor; it is looked up lazily on the first call
 * to hasProfileImage or getProfileImageUri, then cached in photoUri and hasPhoto. Display text and
 * initials both start from the alias, so an empty alias changes both.
 */
package zentera.application.ui.MainActivity.Calls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.utilis.Utils;

public class SmartCall {

    private final String alias, called, value;
    private final int status, unread;
    private final long timestamp, duration;
    /**
     * Lazy cache filled by loadPhotoUri; a null hasPhoto means the lookup has not run yet.
     */
    private Uri photoUri;
    private Boolean hasPhoto;
    private long contactId;

    /**
     * The cursor must already sit on a row that has these column names; it is neither advanced nor
     * closed here.
     */
    public SmartCall(Cursor c) {
        alias = c.getString(c.getColumnIndex("Contact_ALIAS"));
        status = c.getInt(c.getColumnIndex("Call_STATUS"));
        called = c.getString(c.getColumnIndex("called"));
        value = c.getString(c.getColumnIndex("value"));
        timestamp = c.getLong(c.getColumnIndex("timestamp"));
        duration = c.getLong(c.getColumnIndex("duration"));
        unread = c.getInt(c.getColumnIndex("unreaded"));
        contactId = c.getLong(c.getColumnIndex("Contact_ID"));
    }

    // status flags: 2 = outgoing, 4 = missed
    public int getCallTypeIcon() {
        // The outgoing bit is tested first, so a status with both the outgoing and missed bits set
        // shows the outgoing icon, while getCallIconColor would still make it red.
        return (status & CallContract.STATUS_OUTGOING) != 0
                ? R.drawable.ic_call_made_white_48dp
                : (status & CallContract.STATUS_MISSED) != 0
                ? R.drawable.ic_call_missed_white_48dp
                : R.drawable.ic_call_received_white_48dp;
    }

    /**
     * Red only for missed calls; outgoing and received calls are both green.
     */
    public int getCallIconColor(Context context) {
        return isMissed() ? context.getResources().getColor(R.color.toctocapp_red) : context.getResources().getColor(R.color.toctocapp_green);
    }

    public boolean isMissed() {
        return (status & CallContract.STATUS_MISSED) != 0;
    }

    public boolean isOutgoing() {
        return (status & CallContract.STATUS_OUTGOING) != 0;
    }

    /**
     * Picks the first non-empty source in the order alias, value, called, and tries to format each
     * as a phone number first. If the formatted result is empty, it falls back to the raw text,
     * and an alias that falls back is also Java-unescaped.
     */
    public String getDisplayValue(Context context) {
        String result;
        // getAlias maps a null alias to "", so a missing alias takes the same branch as an empty
        // one.
        if (!StringUtils.isNullOrEmpty(getAlias())) {
            String phone = zentera.application.utilis.Utils.E164ToPhone(context, getAlias());
            if (!StringUtils.isNullOrEmpty(phone)) {
                result = phone;
            } else {
                result = StringEscapeUtils.unescapeJava(getAlias());
            }
        } else if (!StringUtils.isNullOrEmpty(getValue())) {
            result = zentera.application.utilis.Utils.E164ToPhone(context, getValue());
            if (StringUtils.isNullOrEmpty(result)) {
                result = getValue();
            }
        } else {
            result = zentera.application.utilis.Utils.E164ToPhone(context, getCalled());
            if (StringUtils.isNullOrEmpty(result)) {
                result = getCalled();
            }

        }
        return result;
    }

    public String getAlias() {
        return alias != null ? alias : "";
    }

    public String getValue() {
        return value;
    }

    public String getCalled() {
        return called;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getUnread() {
        return unread;
    }

    public boolean hasProfileImage(Context context) {
        // loadPhotoUri always assigns hasPhoto, so the lookup runs at most once for each instance.
        if (hasPhoto == null && photoUri == null)
            loadPhotoUri(context);
        return hasPhoto;
    }

    public Uri getProfileImageUri(Context context) {
        if (hasPhoto == null && photoUri == null)
            loadPhotoUri(context);
        return photoUri;
    }

    /**
     * Finds a photo in one of two ways. It uses the called address directly when that is a Jabber
     * ID. Otherwise, for a known contact (contactId > 0), it queries the active-contact provider
     * for that contact's JID. Only the first matching row is used.
     */
    private void loadPhotoUri(Context context) {
        if (Utils.isJabberId(getCalled())) {
            photoUri = ZenteraUser.getProfileImageUri(context, getCalled());
        } else
        if(contactId > 0) {
            ContentResolver resolver = context.getContentResolver();
            String []projection = new String[]{"ZenteraUser_JID"};
            String selection = "Contact_ID = ? AND Info_CONTACTID = ? AND ZenteraUser_JID IS NOT NULL";
            String[] selectionArgs = new String[]{String.valueOf(contactId), String.valueOf(contactId)};
            Cursor cursor = resolver.query(ContactWithInfosActiveContract.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String jid = cursor.getString(cursor.getColumnIndex("ZenteraUser_JID"));
                    photoUri = ZenteraUser.getProfileImageUri(context, jid);
                }
                cursor.close();
            }
        }


        // A URI alone is not enough: hasPhoto is true only if the file behind it exists. The file
        // path comes from the content resolver, or from the URI's own path when that lookup yields
        // nothing.
        if (photoUri == null )
            hasPhoto = false;
        else {
            String photoPath = zentera.application.utilis.Utils.getRealPathFromURI(context, photoUri);
            if (StringUtils.isNullOrEmpty(photoPath)) {
                photoPath = photoUri.getPath();
            }
            File file = new File(photoPath);
            hasPhoto = file.exists();
        }
    }

    public String getInitilas(Context context) {
        return zentera.application.utilis.Utils.getAliasPreview(context, getAlias());
    }

    public Drawable getBackgroundDrawable(Context context) {
        String initials = getInitilas(context);
        int id = 0;
        int index =0;
        // Sums the character codes of the initials to choose a stable color, for example "AB"
        // gives 65 + 66 = 131. Any reordering of the same letters gets the same color, and null
        // initials give id 0.
        while (initials != null && index < initials.length()) {
            id += (int) initials.charAt(index);
            index++;
        }
        return new ColorDrawable(context.getResources().getColor(zentera.application.utilis.Utils.getBackgroundColor(id)));
    }

    public long getContactId() {
        return contactId;
    }
}
