/*
 * Holds one jid, key, value and timestamp entry and stores it through the content provider at
 * ContextPropriertiesContract.CONTENT_URI. saveInDatabase inserts when no row id is known yet and
 * keeps the id taken from the returned URI; otherwise it updates the row with that id. Calling it
 * twice on one object therefore updates the row rather than duplicating it. createFromCursor
 * rebuilds objects from query results with their row ids set.
 */
package zentera.application.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import zentera.application.contacts.contract.ContextPropriertiesContract;

public class ContextProperty {

    private String jid;
    private String key;
    private String value;
    private long timestamp;
    /**
     * Row id in the provider; 0 means not yet stored. It is set only after an insert or when read
     * from a cursor.
     */
    private long _ID;

    public ContextProperty( String jid_,String key_, String value_, long timestamp_) {
        this.jid=jid_;
        this.key=key_;
        this.value=value_;
        this.timestamp=timestamp_;
    }

    public ContextProperty saveInDatabase(Context context) throws IllegalStateException,
            NullPointerException, Exception {
        if(_ID!=0)
            updateInDatabase(context);
        else{


                Uri uri = context.getContentResolver().insert(
                        ContextPropriertiesContract.CONTENT_URI, this.createContentValues());
                if (uri == null)
                    throw new IllegalStateException("saveInDatabase uri returned null");


                // The inserted row's id is the URI's last path segment, so a URI ending in /7
                // gives 7; a non-numeric segment makes Long.valueOf throw NumberFormatException.
                this._ID = Long.valueOf(uri.getLastPathSegment());

        }
        return this;
    }

    /**
     * Returns how many rows matched the _ID; if that row no longer exists this is 0 and nothing is
     * inserted.
     */
    private int updateInDatabase(Context context) {
        String whereClause = "_ID = ?";
        String[] whereArgs = new String[]{String.valueOf(_ID)};

        return context.getContentResolver().update(
                ContextPropriertiesContract.CONTENT_URI,
                this.createContentValues(),
                whereClause,
                whereArgs);
    }

    private ContentValues createContentValues() {
        ContentValues cv = new ContentValues();

        // _ID is left out until it is assigned, so an insert lets the provider pick the id.
        if (_ID != 0)
            cv.put("_ID", _ID);


            cv.put(
                    "jid",
                    this.jid);

            cv.put(
                    "key",
                    this.key);

            cv.put(
                    "value",
                    this.value);

            cv.put(
                    "timestamp",
                    this.timestamp);

        return cv;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getID() {
        return _ID;
    }

    public static ContextProperty[] createFromCursor(Cursor c) {
        List<ContextProperty> propierties = new ArrayList<>();

        // A null cursor yields an empty array.
        if (c != null) {

            final int index_ID = c.getColumnIndex("_ID");
            final int index_jid = c.getColumnIndex("jid");
            final int index_key = c.getColumnIndex("key");
            final int index_value = c.getColumnIndex("value");
            final int index_timestamp = c.getColumnIndex("timestamp");

            while (c.moveToNext()) {


                final long _ID = c.getLong(index_ID);
                final String jid = c.getString(index_jid);
                final String key = c.getString(index_key);
                final String value = c.getString(index_value);
                final long timestamp = c.getLong(index_timestamp);

                ContextProperty cp = new ContextProperty(jid,key,value,timestamp);
                cp._ID = _ID;
                propierties.add(cp);

            }
            // The cursor is closed here, so callers must not use it afterwards.
            c.close();   
        }

        return propierties.toArray(new ContextProperty[propierties.size()]);





    }
}
