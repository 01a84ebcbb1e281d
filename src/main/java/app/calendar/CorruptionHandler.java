/*
 * Handles SQLite corruption callbacks by doing nothing inside onCorruption.
 */
package app.calendar;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public class CorruptionHandler implements DatabaseErrorHandler {
	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
		
	}
}
