/*
 * Keeps one row per workout entry in the plus table of its own SQLite file, filtered by year,
 * month and day columns that hold Calendar field values, while times holds milliseconds. The
 * writable database is opened in the constructor, so each method uses database directly. Queries
 * compare those columns with quoted numbers, built by dayWhereClause or inline.
 */
package app.calendar2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui2.BaseDatabase;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Per-day workout entries, stored in the "plus" table.
 */
public class DailyDetailDatabase extends BaseDatabase {

    public DailyDetailDatabase(Context context) {
        super(context, "dailydetaillite.db");
        // Open the writable database right away
        database = getWritableDatabase();
    }

    /**
     * Fields 1, 2 and 5 are Calendar.YEAR, MONTH (zero-based) and DAY_OF_MONTH. The clause starts
     * with a space, and the final quote is closed at the end.
     */
    private final String dayWhereClause(Calendar date, boolean includeDay) {
        StringBuilder builder = new StringBuilder();
        if (includeDay) {
            builder.append(" year='").append(date.get(1))
                .append("' and month='").append(date.get(2))
                .append("' and day='").append(date.get(5));
        } else {
            builder.append(" year='").append(date.get(1))
                .append("' and month='").append(date.get(2));
        }
        builder.append("'");
        return builder.toString();
    }

    public final long insertEntry(GregorianCalendar date, String imagePath) {
        try {
            ContentValues values = new ContentValues();
            values.put("times", Long.valueOf(date.getTimeInMillis()));
            // The program name comes from QuarotiaDatabase at insert time, not from a caller
            // argument.
            values.put("program", QuarotiaDatabase.getCurrentSettingName());
            values.put("icon", imagePath);
            values.put("year", Integer.valueOf(date.get(1)));
            values.put("month", Integer.valueOf(date.get(2)));
            values.put("day", Integer.valueOf(date.get(5)));
            // Returns the new row id, or -1 when the insert fails.
            return database.insert("plus", null, values);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return -1L;
        }
    }

    public final void fillDayCounts(Calendar date, int[] counts) {
        try {
            // Counts are zeroed first, then each row adds one at its day index, so the array needs
            // 32 slots to hold day 31.
            for (int i = 0; i < counts.length; i++) {
                counts[i] = 0;
            }

            Cursor cursor = rawQuery("select day from plus where year='" + date.get(1) + "' and month='" + date.get(2) + "'");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    counts[cursor.getInt(0)]++;
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    public final void deleteDay(Calendar date) {
        try {
            database.delete("plus", dayWhereClause(date, true), null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final boolean deleteEntryAndCheckDayEmpty(long rowId, Calendar date) {
        try {
            // Returns true only when no rows remain for that date after the delete; it returns
            // false when any step fails.
            database.delete("plus", "rowid=" + rowId, null);

            Cursor cursor = rawQuery("select rowid from plus where " + dayWhereClause(date, true));
            if (cursor != null) {
                boolean isEmpty = cursor.getCount() == 0;
                cursor.close();
                return isEmpty;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final Cursor queryDay(Calendar date) {
        // Rows come back in time order with the columns times, program, icon and rowid.
        return rawQuery("select times, program, icon, rowid from plus where year='" + date.get(1) + "' and month='" + date.get(2) + "' and day='" + date.get(5) + "' order by times");
    }

    // ------------------------------------------------------------------
    // SQLiteOpenHelper callbacks
    // ------------------------------------------------------------------

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key columns; rows are addressed by SQLite's implicit rowid.
        db.execSQL(
                "create table if not exists plus("
                + "year  INTEGER, "
                + "month INTEGER, "
                + "day   INTEGER, "
                + "times  INTEGER, "
                + "icon    TEXT,"
                + "program TEXT"
                + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
