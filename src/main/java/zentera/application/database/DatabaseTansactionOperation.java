/*
 * Holds one table write as final fields: table name, column values, where clause and its
 * arguments, all set once by the constructor; the ContentValues and array objects themselves stay
 * mutable.
 */
package zentera.application.database;

import android.content.ContentValues;

public class DatabaseTansactionOperation {

	public final String tableName;

	public final ContentValues cv;

	public final String[] whereArgs;

	public final String whereClause;

	public DatabaseTansactionOperation(String tableNmae, ContentValues cv, String whereClase, String[] whereArgs) {
		this.tableName = tableNmae;
		this.cv = cv;
		this.whereArgs = whereArgs;
		this.whereClause = whereClase;
	}
}
