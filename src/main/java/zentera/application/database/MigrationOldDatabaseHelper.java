/*
 * Opens a SQLite database by a fixed name at version 49 and reads single key/value entries from
 * its bgphone_data table. onCreate and onUpgrade are empty, so this helper creates and alters no
 * schema.
 */
package zentera.application.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MigrationOldDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = MigrationOldDatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "bgphoneDB2";
	private static final Integer DATABASE_VERSION = 49;
	
	public MigrationOldDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Scans every row whose chiave equals field and returns valore from the last one read, or null
	 * when none match.
	 */
	public String getValueFromFild(String field) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String where = " chiave = ?";
		String[] params = {field};
		Cursor c = db.query("bgphone_data", null, where, params, null, null, null);
		
		String v = null;
		if (c != null) {
			
			while (c.moveToNext()) {
				v = c.getString(c.getColumnIndex("valore"));
			}

			c.close();
		}
		
		return v;
	}
}
