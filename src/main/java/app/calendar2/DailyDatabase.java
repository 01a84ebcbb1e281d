/*
 * Stores one row per calendar day in table my of dailylite.db, keyed by year, zero-based month and
 * day, with a note, newline-joined photo paths in camera, and an icon. Most writers find the day's
 * rowid with dateClause, build ContentValues with putDate, then update or insert. Readers return
 * cursors that callers must close. The list queries alias rowid as _id and return columns in the
 * order DailyRowAdapter reads them. Nearly every method catches its own exceptions, so a failure
 * shows up as -1, null or no change rather than a throw.
 */
package app.calendar2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.BaseDatabase;
import app.ui2.ErrorLogger;

import java.io.File;
import java.util.Calendar;

public class DailyDatabase extends BaseDatabase {

	/**
	 * Opens a writable handle at once, so every method can use database directly; the caller
	 * closes it, as setCamera does.
	 */
	public DailyDatabase(Context context) {
		super(context, "dailylite.db");
		database = getWritableDatabase();
	}

	public static void setCamera(Calendar calendar, String path) {
		try {
			// Opens its own instance on BaseScreen.activity, replaces the day's photo paths and
			// closes it; errors are logged, not thrown.
			DailyDatabase database = new DailyDatabase(BaseScreen.activity);
			database.replaceCamera(calendar, path);
			database.close();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	// SQL fragments

	private final String dateClause(Calendar date) {

		// Month comes from Calendar.MONTH and is zero-based, so the 5th of March gives "month=2
		// and day=5".
		return "year=" + date.get(Calendar.YEAR) + " and month=" + date.get(Calendar.MONTH) + " and day=" + date.get(Calendar.DAY_OF_MONTH);

	}

	private final void putDate(ContentValues cv, Calendar date) {

		cv.put("year", date.get(Calendar.YEAR));

		cv.put("month", date.get(Calendar.MONTH));

		cv.put("day", date.get(Calendar.DAY_OF_MONTH));

	}

	// Query

	public final Cursor queryNotes(Calendar date) {

		return rawQuery("select rowid, note from my where " + dateClause(date));

	}

	/**
	 * Returns the rowid of the first row matching the date, or -1 when no row matches or the query
	 * returns null.
	 */
	public final long findRowId(Calendar date) {

		Cursor c = rawQuery("select rowid from my where " + dateClause(date));

		long rowId = -1;

		if (c != null) {

			if (c.moveToNext() && c.getCount() != 0) {

				rowId = c.getLong(0);
			}

			c.close();

		}

		return rowId;

	}

	public final long addPhoto(File photo, Calendar calendar) {

		try {

			// Reads the current camera value so the new photo can be appended to it rather than
			// overwrite it.
			Cursor cursor = database.rawQuery("select rowid, camera from my where " + dateClause(calendar), null);

			if (cursor != null) {

				long rowId = -1;

				String previous = null;

				if (cursor.moveToFirst()) {

					rowId = cursor.getLong(0);
					previous = cursor.getString(1);
				}

				cursor.close();

				ContentValues cv = new ContentValues();

				putDate(cv, calendar);

				// Paths are newline-separated: with previous "a.jpg" and a new "b.jpg" the stored
				// value becomes "a.jpg\nb.jpg".
				cv.put("camera", previous == null ? photo.getAbsolutePath() :
						(previous + "\n" + photo.getAbsolutePath()));

				// rowId stays -1 when the date has no row; it goes to upsert with the values, and
				// upsert's result is returned. Any exception yields -1.
				return upsert("my", rowId, cv);

			}

		} catch (Exception ignored) {
		}

		return -1;

	}

	/**
	 * Unlike addPhoto, this overwrites the whole camera value with path, so earlier paths are
	 * lost.
	 */
	public final void replaceCamera(Calendar date, String path) {

		try {

			Cursor cursor = database.rawQuery("select rowid, camera from my where " + dateClause(date), null);

			if (cursor != null) {

				long rowId = -1;

				if (cursor.moveToFirst()) {

					rowId = cursor.getLong(0);
				}

				cursor.close();

				ContentValues cv = new ContentValues();

				putDate(cv, date);

				cv.put("camera", path);

				upsert("my", rowId, cv);

			}

		} catch (Exception ignored) {
		}

	}

	public final void setIcon(Calendar date, String icon) {

		try {

			ContentValues cv = new ContentValues();

			if (icon == null) {

				cv.putNull("icon");

			} else {

				cv.put("icon", icon);

			}

			// An existing row gets only its icon column written; the date columns are added only
			// when a new row has to be inserted.
			long rowId = findRowId(date);

			if (rowId == -1) {

				putDate(cv, date);

				database.insert("my", null, cv);

			} else {
				database.update("my", cv, "rowid=" + rowId, null);
			}

		} catch (Exception ignored) {
		}

	}

	/**
	 * Saves a daily record and returns its rowId. Only updates the note if a
	 * non-null note parameter is supplied. The passed rowId is not used; the
	 * row is looked up by date.
	 *
	 * @return The entry's rowId.
	 */
	public final long saveDay(long rowId, Calendar date, String note, String camera) {

		rowId = findRowId(date);

		final ContentValues cv = new ContentValues();

		cv.put("year", date.get(Calendar.YEAR));

		cv.put("month", date.get(Calendar.MONTH));

		cv.put("day", date.get(Calendar.DAY_OF_MONTH));

		// Leaving note or camera out of the values when it is null keeps whatever the existing row
		// already holds.
		if (note != null) {

			cv.put("note", note);

		}

		if (camera != null) {

			cv.put("camera", camera);

		}

		return upsert("my", rowId, cv);

	}

	/**
	 * Clears a daily note and, in legacy mode, the legacy training note
	 */
	public final void clearNote(long rowId, Calendar date) {
		ContentValues cv = new ContentValues();
		cv.putNull("note");
		// Only the note column is nulled; the row remains even when camera and icon are also
		// empty.
		database.update("my", cv, "rowid=" + rowId, null);
		if (QuarotiaDatabase.legacyMode) {
			QuarotiaDatabase.clearNote(date, false);
		}
	}

	/**
	 * Delete an entire day
	 */
	public final void deleteRow(long rowId) {

		if (QuarotiaDatabase.legacyMode) {

			try {
				// In legacy mode the date is read back from the row first, because the legacy note
				// is addressed by date and cannot be found once the row is gone.
				Cursor cursor = database.rawQuery("select year, month, day from my where rowid=" + rowId, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						Calendar calendar = Calendar.getInstance();
						// Calendar.set(year, month, day) changes only the date fields; the time of
						// day stays the current one.
						calendar.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
						QuarotiaDatabase.clearNote(calendar, false);
					}
					cursor.close();
				}
				database.delete("my", "rowid=" + rowId, null);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else {
			database.delete("my", "rowid=" + rowId, null);
		}

	}

	public final void removePhoto(long rowId, String path) {

		try {

			Cursor cursor = rawQuery("select camera, icon from my where rowid=" + rowId);

			if (cursor != null) {

				if (cursor.moveToNext()) {

					String paths = cursor.getString(0);

					if (paths != null) {

						String[] splitPaths = paths.split("\\n");

						// A single stored path is treated as the one being removed. The whole row
						// goes if there is no icon; otherwise only camera is nulled.
						if (splitPaths.length == 1) {

							if (cursor.getString(1) == null) {

								deleteRow(rowId);

							} else {

								ContentValues values = new ContentValues();

								values.putNull("camera");

								database.update("my", values, "rowid=" + rowId, null);

							}

						} else {

							// Rebuilds the list without any occurrence of path: "a\nb\nc" minus
							// "b" gives "a\nc". If nothing is left, newPaths stays null and camera
							// is nulled.
							String newPaths = null;

							for (int j = 0; j < splitPaths.length; j++) {

								if (!splitPaths[j].equals(path)) {

									if (newPaths == null) {

										newPaths = splitPaths[j];

									} else {

										newPaths += "\n" + splitPaths[j];

									}

								}

							}

							ContentValues values = new ContentValues();

							values.put("camera", newPaths);

							database.update("my", values, "rowid=" + rowId, null);

						}

					}

				}

				cursor.close();

			}

		} catch (Exception e) {

		}

	}

	public Cursor queryPhotoDays() {

		Cursor cursor = null;

		try {

			// rowid is aliased as _id for cursor adapters, and the newest days come first. The
			// method returns null if the query throws.
			cursor = database.rawQuery("select rowid _id, year, month, day, note, camera from my where camera is not null "
					+ "order by year desc, month desc, day desc", null);

		} catch (Exception e) {

		}

		return cursor;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// No key column is declared; rows are addressed through SQLite's implicit rowid.
		db.execSQL("create table if not exists my" +
				"(year  INTEGER, month INTEGER, day   INTEGER," +
				" note    TEXT," +
				"camera  TEXT," +
				"icon    TEXT);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Queries the entries with a photo or a note for a specific month.
	 */
	public final Cursor queryMonth(int year, int month) {

		try {

			// month must be zero-based like Calendar.MONTH. Only days with a photo or a note are
			// returned.
			return database.rawQuery(
					"select rowid _id, year, month, day, note, camera from my where year=" + year + " and " +
							"month=" + month + " and " +
							"(camera is not null or note is not null) order by year desc, month desc, day desc",
					null);

		} catch (Exception e) {

			return null;
		}

	}

	public Cursor queryRow(long rowId) {
		try {
			return database.rawQuery("select note, camera, year, month, day from my where rowid=" + rowId, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the icon of each day of the given month into icons and marks every
	 * day that has a record in savedFlags. Both arrays are indexed by day of
	 * month and are cleared first.
	 */
	public final void loadMonthIcons(Calendar date, String[] icons, boolean[] savedFlags) {

		try {

			// Clears icons.length entries in both arrays, so savedFlags must be at least as long
			// as icons.
			for (int i = 0; i < icons.length; i++) {

				icons[i] = null;

				savedFlags[i] = false;
			}

			Cursor cursor = rawQuery("select day, icon from my where year=" + date.get(Calendar.YEAR) + " and month=" + date.get(Calendar.MONTH));

			if (cursor != null) {

				while (cursor.moveToNext()) {

					final int day = cursor.getInt(0);

					// The day of month is used directly as the index, so index 0 is unused and day
					// 31 needs arrays of at least 32 slots.
					icons[day] = cursor.getString(1);

					savedFlags[day] = true;

				}

				cursor.close();

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
