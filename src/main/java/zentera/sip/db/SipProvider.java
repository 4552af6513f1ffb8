/*
 * Serves the SIP accounts table through a content provider, matching each URI to either all
 * accounts or one account by numeric id. For the single-account form, query, update and delete add
 * an "id = ?" condition to the caller's selection, taking the id from the last segment of the URI.
 * Every successful insert and every update or delete notifies ACCOUNT_URI. Query cursors register
 * for notifications on the URI they were asked for. The helper opens the database lazily and
 * creates the table on first use.
 */
package zentera.sip.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import zentera.sip.api.SipProfile;

/**
 * The SIP accounts ({@link SipProfile#ACCOUNT_URI}, and one account under
 * {@link SipProfile#ACCOUNT_ID_URI_BASE}/id), in a database of their own.
 */
public class SipProvider extends ContentProvider {

    private static final String DATABASE_NAME = "zentera_sip.db";
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    /**
     * The bare path maps to ACCOUNTS and the path followed by a number maps to ACCOUNTS_ID; "/#"
     * matches only digits, so match rejects accounts/abc.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
        URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
    }

    /**
     * Column names must match the keys SipProfile reads and writes, and SQLite fills id when an
     * insert leaves it out.
     */
    private static final String CREATE_TABLE_ACCOUNTS = "CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER, priority INTEGER, display_name TEXT, " +
            "acc_id TEXT, reg_uri TEXT, realm TEXT, username TEXT, data TEXT, reg_timeout INTEGER, " +
            "proxy TEXT, transport INTEGER, mwi_enabled INTEGER, allow_contact_rewrite INTEGER, " +
            "ice_cfg_enable INTEGER, ice_cfg_use INTEGER, try_clean_registers INTEGER, " +
            "use_zrtp INTEGER, use_srtp INTEGER);";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // This is database version 1, and the helper's onCreate runs only when the database does
        // not exist yet.
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE_ACCOUNTS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get the dir type and single accounts get the item type; match throws for
        // unknown URIs.
        return (match(uri) == ACCOUNTS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + "vnd.zentera.sip.account";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (match(uri) == ACCOUNTS_ID) {
            // For example, accounts/3 with the selection "active = 1" becomes (active = 1) AND (id
            // = ?), and "3" is appended after the caller's arguments.
            selection = DatabaseUtils.concatenateWhere(selection, SipProfile.FIELD_ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URI accepts inserts, because the database chooses the id; a
        // single-account URI throws here.
        if (match(uri) != ACCOUNTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and no notification is sent in that case.
        if (id < 0) {
            return null;
        }
        notifyChange();
        // For example, row id 3 gives ACCOUNT_ID_URI_BASE with 3 appended.
        return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (match(uri) == ACCOUNTS_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, SipProfile.FIELD_ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        int count = mOpenHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values, selection, selectionArgs);
        // The notification is sent even when no row matched.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) == ACCOUNTS_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, SipProfile.FIELD_ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        // On the collection URI with no selection, every account row is deleted.
        int count = mOpenHelper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME, selection, selectionArgs);
        notifyChange();
        return count;
    }

    private int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // Unknown URIs throw here instead of returning NO_MATCH, so every public method rejects
        // them before touching the database.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private void notifyChange() {
        Context context = getContext();
        // The collection URI is always notified, whichever URI was changed.
        context.getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
    }
}
