/*
 * Stores string settings as key/value rows in a conf table inside its own database file, opened on
 * the screen's shared activity context.
 */
package app.ui2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmelin.workout.quarotia.BaseScreen;

public class ConfigDatabase extends BaseDatabase {

	public ConfigDatabase (){
		
		// The base constructor opens the database, which runs onCreate below on first open, so
		// conf exists before any get or set.
		super(BaseScreen.activity, "configlite.db");
	}

	/**
	 * Returns defaultValue when the tag has no row or the query fails.
	 */
	public final String getConfig(String tag, String defaultValue) {

		String value = defaultValue;
		
		try {
			Cursor cur = database.rawQuery("select v from conf where k=?", new String[] { String.valueOf(tag) });
			if (cur != null) {
				if ( cur.moveToNext()) {
					value = cur.getString(0);
				}
				cur.close();
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return value;
	}

	/**
	 * Updates the first row with this tag or inserts one; failures are dropped without logging.
	 */
	public final void setConfig(String tag, String text) {
		try {
			Cursor cur = database.rawQuery("select rowid from conf where k=?", new String[] { String.valueOf(tag) });
			
			long rowId = -1;

			if (cur != null) {

				if (cur.moveToNext()) {
					rowId = cur.getLong(0);
				}
				cur.close();
			}
			ContentValues contentvalue = new ContentValues();
			contentvalue.put("k", tag);
			contentvalue.put("v", text);

			if (rowId == -1) {
				database.insert("conf", null, contentvalue);
			}
			else {
				database.update("conf", contentvalue, "rowid=" + rowId, null);
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists conf(k  TEXT, v  TEXT );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
	}
}
