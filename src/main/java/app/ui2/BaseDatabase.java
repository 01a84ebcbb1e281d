/*
 * Opens a version-1 SQLite database with a writable handle ready from construction, and gives
 * subclasses a row upsert and a raw query that both swallow errors.
 */
package app.ui2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calendar.CorruptionHandler;

public abstract class BaseDatabase extends SQLiteOpenHelper {

	protected SQLiteDatabase database; 

	public BaseDatabase(Context context, String name) {
		super(context, name, null, 1, new CorruptionHandler());
		database = getWritableDatabase();
	}

	/**
	 * Pass -1 as rowId to insert, which returns the new row id; an update, or any failure, returns
	 * -1.
	 */
	public final long upsert(String tableName, long rowId, ContentValues contentvalue){

		try {
			if (rowId == -1) { 
				return database.insert(tableName, null, contentvalue);
			}
			else {
				database.update(tableName, contentvalue, "rowid=" + rowId, null);
			}
		}
		catch ( Exception ex){ 
			ex.printStackTrace(); 
		}
		return -1;
	}

	public final Cursor rawQuery(String sql) {
		
		try {

			return database.rawQuery(sql, null);
		}
		catch (Exception ex) {
			return null; 
		}
	}

}
