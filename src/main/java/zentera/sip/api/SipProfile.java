/*
 * Maps a SIP account between a SipProvider row and public fields. The Cursor constructor fills the
 * fields from a row, and getDbContentValues turns them back into column values for an insert or
 * update. Both directions use the same column names. The proxy list is stored as one text value
 * joined with "|". Fields whose column is absent from the row keep the defaults set on their
 * declarations.
 */
package zentera.sip.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, one row of the accounts table of SipProvider.
 */
public class SipProfile {

    public static final String AUTHORITY = "zentera.sip.db";
    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    /**
     * This is the collection URI for all accounts; ACCOUNT_ID_URI_BASE followed by a numeric id
     * addresses one row.
     */
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");
    public static final String FIELD_ID = "id";
    private static final String PROXIES_SEPARATOR = "|";

    /**
     * The value -1 marks a profile with no stored row, and getDbContentValues then leaves the id
     * out.
     */
    public Long id = -1L;
    public boolean active = true;
    public int priority = 100;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String realm;
    public String username;
    public String data;
    public int reg_timeout;
    public String[] proxies;
    public int transport;
    public boolean mwi_enabled;
    public boolean allow_contact_rewrite;
    public int ice_cfg_enable;
    public int ice_cfg_use;
    public int try_clean_registers;
    /**
     * When the row has no such column, -1 stays as the value.
     */
    public Integer use_zrtp = -1;
    public Integer use_srtp = -1;

    public SipProfile() {
    }

    /**
     * Reads the columns the cursor holds; the others keep their defaults.
     */
    public SipProfile(Cursor c) {
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, cv);
        // An id column that is present but null leaves id null, and getDbContentValues skips that
        // value as well.
        id = cv.containsKey(FIELD_ID) ? cv.getAsLong(FIELD_ID) : id;
        active = getInt(cv, "active", active ? 1 : 0) != 0;
        priority = getInt(cv, "priority", priority);
        // A missing string column gives null here, not a default.
        display_name = cv.getAsString("display_name");
        acc_id = cv.getAsString("acc_id");
        reg_uri = cv.getAsString("reg_uri");
        realm = cv.getAsString("realm");
        username = cv.getAsString("username");
        data = cv.getAsString("data");
        reg_timeout = getInt(cv, "reg_timeout", 0);
        String proxy = cv.getAsString("proxy");
        // TextUtils.split takes a regular expression, which is why the separator is escaped: "a|b"
        // gives {"a","b"}. An empty or null column gives null rather than an empty array.
        proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
        transport = getInt(cv, "transport", 0);
        mwi_enabled = getInt(cv, "mwi_enabled", 0) != 0;
        allow_contact_rewrite = getInt(cv, "allow_contact_rewrite", 0) != 0;
        ice_cfg_enable = getInt(cv, "ice_cfg_enable", 0);
        ice_cfg_use = getInt(cv, "ice_cfg_use", 0);
        try_clean_registers = getInt(cv, "try_clean_registers", 0);
        use_zrtp = getInt(cv, "use_zrtp", use_zrtp);
        use_srtp = getInt(cv, "use_srtp", use_srtp);
    }

    /**
     * Falls back to defaultValue when the column is missing, null or cannot be converted to an
     * integer.
     */
    private static int getInt(ContentValues cv, String key, int defaultValue) {
        Integer value = cv.getAsInteger(key);
        return value == null ? defaultValue : value;
    }

    public String getPassword() {
        return data;
    }

    /**
     * A new profile (id -1) leaves the id to the provider.
     */
    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // Leaving the id out lets the provider's AUTOINCREMENT assign one on insert.
        if (id != null && id != -1L) {
            cv.put(FIELD_ID, id);
        }
        cv.put("active", active ? 1 : 0);
        cv.put("priority", priority);
        cv.put("display_name", display_name);
        cv.put("acc_id", acc_id);
        cv.put("reg_uri", reg_uri);
        cv.put("realm", realm);
        cv.put("username", username);
        cv.put("data", data);
        cv.put("reg_timeout", reg_timeout);
        // The proxies are joined with the literal "|", which is the inverse of the split in the
        // Cursor constructor.
        cv.put("proxy", proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
        cv.put("transport", transport);
        cv.put("mwi_enabled", mwi_enabled ? 1 : 0);
        cv.put("allow_contact_rewrite", allow_contact_rewrite ? 1 : 0);
        cv.put("ice_cfg_enable", ice_cfg_enable);
        cv.put("ice_cfg_use", ice_cfg_use);
        cv.put("try_clean_registers", try_clean_registers);
        cv.put("use_zrtp", use_zrtp);
        cv.put("use_srtp", use_srtp);
        return cv;
    }
}
