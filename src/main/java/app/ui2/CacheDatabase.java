/*
 * Keeps text values in one table t, keyed by id (k) and section name (s), with index (i) and stage
 * (c) columns for indexed entries. The plain methods match on k and s only, and the indexed ones
 * match on all four. isAbsent, hasValue and getIndexed fall back to the section named by the
 * settings file name when it is set. Except in onCreate, each database call sits in a try block,
 * so failures surface as null, -1 or no change.
 */
package app.ui2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calendar.CorruptionHandler;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class CacheDatabase extends SQLiteOpenHelper {
	
	private SQLiteDatabase database;

	/**
	 * getWritableDatabase runs onCreate on first open, so table t exists before any other method
	 * is called.
	 */
	public CacheDatabase() {
		super(BaseScreen.activity, "ksv_lite.db", null, 1, new CorruptionHandler());
		database = getWritableDatabase();
	}

	/**
	 * Upserts through findRowId, which matches on id and section only, so the first such row is
	 * updated even if it carries an index and stage; a new row leaves i and c null.
	 */
	public final void save(String section, long id, String text) {

		try {

			long rowId = findRowId(section, id);
			ContentValues contentvalue = new ContentValues();
			contentvalue.put("k", id);
			contentvalue.put("s", section);
			contentvalue.put("v", text);

			if (rowId == -1) {
				database.insert("t", null, contentvalue);
			}
			else {
				database.update("t", contentvalue, "rowid=" + rowId, null);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void remove(String section, long id) {
		try {
			// Removes every row with this id and section, indexed ones included; String.valueOf
			// turns a null section into the text null.
			database.delete("t", "k=" + id + " and s=?", new String[] { String.valueOf(section) });
		}
		catch (Exception e) {}
	}

	public final void removeIndexed(String section, long id, int index, int stage) {
		try {
			database.delete("t", "k=" + id + " and s=? and i='" + index + "' and c='" + stage + "'", new String[] { String.valueOf(section) });
		}
		catch (Exception e) {}
	}

	public final void removeAll(String section, long... keys) {

		try {
			// All deletes share one transaction; an empty keys array commits a transaction that
			// deletes nothing.
			database.beginTransaction();

			for (long k : keys) {
				database.delete("t", "k=" + k + " and s=?", new String[] { String.valueOf(section) });
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Returns true only when no row matches; for other ids, when a settings file name is set, a
	 * row in that section also counts as present.
	 */
	public final boolean isAbsent(String section, long id) {
		boolean absent = true;
		// these ids are looked up in the given section only, without the settings file fallback
		if (id != 1483618989774L && id != 1472013378448L && id != 1471924456370L && id != 1472825076016L && id != 1471794579118L
				&& QuarotiaDatabase.settingsFileName != null) {
			long rowId = findRowId(section, id);
			if (rowId == -1) {
				rowId = findRowId(QuarotiaDatabase.settingsFileName, id);
			}
			absent = rowId == -1;
		}
		else {
			absent = findRowId(section, id) == -1;
		}
		return absent;
	}

	public final String getString(String section, long id) {
		String result = null;
		try {
			// Returns the value of the first matching row, or null when none matches, the cursor
			// is null or the query fails.
			Cursor cur = database.rawQueryWithFactory(null, "select v from t where k='" + id + "' and s=?", new String[] { String.valueOf(section) }, null);

			if (cur != null) {

				if (cur.moveToNext()) {
					result = cur.getString(0);
				}
				cur.close();
			}
		}
		catch (Exception e) {

		}
		return result;
	}

	public final String getIndexed(String section, long id, int index, int stage) {

		String result = null;
		try {
			Cursor cur = database.rawQueryWithFactory(null, "select v from t where k='" + id + "' and s=? and i='" + index
					+ "' and c='" + stage + "'", new String[] { String.valueOf(section) }, null);

			if (cur != null) {

				if (cur.moveToNext()) {
					result = cur.getString(0);
				}
				cur.close();
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		// A missing indexed value falls back to the same id, index and stage in the settings-file
		// section.
		if (result == null) {
			result = getDefault(id, index, stage);
		}
		return result;
	}

	/**
	 * Returns null without querying when no settings file name is set.
	 */
	public final String getDefault(long id, int index, int stage) {

		String result = null;
		if (QuarotiaDatabase.settingsFileName != null) {
			try {
				Cursor cur = database.rawQueryWithFactory(null, "select v from t where k='" + id + "' and s=? and i='" + index
						+ "' and c='" + stage + "'", new String[] { String.valueOf(QuarotiaDatabase.settingsFileName) }, null);

				if (cur != null) {

					if (cur.moveToNext()) {
						result = cur.getString(0);
					}
					cur.close();
				}
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		return result;
	}

	public final SQLiteDatabase getDatabase() {
		return database;
	}

	public void onCreate(SQLiteDatabase db) {
		// Created on first open; index and stage stay null for rows written by save.
		db.execSQL("create table if not exists t (k INTEGER, s TEXT, v TEXT, i INTEGER, c INTEGER);");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public final boolean hasValue(String section, long id) {
		boolean hasValue = true;
		// these ids are looked up in the given section only, without the settings file fallback
		if (id != 1470578931039L && id != 1470630010071L && id != 1472013378448L && id != 1483618989774L && QuarotiaDatabase.settingsFileName != null) {
			hasValue = findRowId(section, id) != -1 || findRowId(QuarotiaDatabase.settingsFileName, id) != -1;
		}
		else {
			hasValue = findRowId(section, id) != -1;
		}
		return hasValue;
	}

	public final long findRowId(String section, long id) {
		// -1 is returned both when no row matches and when the query fails.
		long result = -1;

		try {
			Cursor cur = database.rawQueryWithFactory(null, "select rowid from t where k='" + id + "' and s=?", new String[] { String.valueOf(section) }, null);

			if (cur != null) {

				if (cur.moveToNext()) {
					result = cur.getLong(0);
				}
				cur.close();
			}
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * Unlike save, the lookup matches all four keys, so each index and stage pair of an id and
	 * section gets its own row.
	 */
	public final void saveIndexed(String section, long id, int index, int stage, String text) {
		try {
			Cursor cur = database.rawQueryWithFactory(null, "select rowid from t where k='" + id + "' and s=? and i='" + index
					+ "' and c='" + stage + "'", new String[] { String.valueOf(section) }, null);

			long rowId = -1;

			if (cur != null) {

				if (cur.moveToNext()) {
					rowId = cur.getLong(0);
				}
				cur.close();
			}
			ContentValues contentvalue = new ContentValues();
			contentvalue.put("k", id);
			contentvalue.put("s", section);
			contentvalue.put("v", text);
			contentvalue.put("i", index);
			contentvalue.put("c", stage);

			if (rowId == -1) {
				database.insert("t", null, contentvalue);
			}
			else {
				database.update("t", contentvalue, "rowid=" + rowId, null);
			}

		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
