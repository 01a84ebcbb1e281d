/*
 * Keeps a per-day counter in the SQLite table myrecord of recordlite.db, with one row per year,
 * month and day. recordDay inserts a date or raises its num, and recordDays wraps many such calls
 * in one transaction. hasDay, loadDays and queryAll read the rows back. All methods share the
 * single writable connection opened when the object is built.
 */
package app.calendar2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import app.calendar.CorruptionHandler;
import app.ui2.ErrorLogger;

public class JournalDatabase extends SQLiteOpenHelper {
    /**
     * Field initializers run after the super constructor, so the database name and error handler
     * are set before this opens the database, which creates the table through onCreate on first
     * use.
     */
    private SQLiteDatabase db = getWritableDatabase();

    public JournalDatabase(Context context) {
        super(context, "recordlite.db", null, 1, new CorruptionHandler());
    }

    public final void recordDay(int i, int i2, int i3) {
        // Errors are swallowed without logging, so a caller can't tell a failed count from a
        // successful one.
        try {
            var rawQuery = db.rawQuery("select num, rowid from myrecord where year=" + i + " and month=" + i2 + " and day=" + i3, null);
            if (rawQuery != null) {
                var daysValues = new ContentValues();
                daysValues.put("year", Integer.valueOf(i));
                daysValues.put("month", Integer.valueOf(i2));
                daysValues.put("day", Integer.valueOf(i3));
                // An empty result inserts a new row whose num takes the column default of 0.
                // Otherwise the found row's num goes up by one, so three calls for the same date
                // leave num at 0, then 1, then 2.
                if (!rawQuery.moveToNext() || rawQuery.getCount() == 0) {
                    db.insert("myrecord", null, daysValues);
                } else {
                    var i4 = rawQuery.getInt(0) + 1;
                    long j = rawQuery.getLong(1);
                    daysValues.put("num", Integer.valueOf(i4));
                    db.update("myrecord", daysValues, "rowid=" + j, null);
                }
                rawQuery.close();
            }
        } catch (Exception unused) {
        }
    }

    public final void deleteDay(int i, int i2, int i3) {
        try {
            // Removes every row for that date, whatever its count.
            db.delete("myrecord", "year=" + i + " and month=" + i2 + " and day=" + i3, null);
        } catch (Exception unused) {
        }
    }

    public final boolean hasDay(int i, int i2, int i3) {
        var z = false;
        try {
            // The day is quoted, but the column's INTEGER affinity turns the text into a number,
            // so it matches the same rows as the unquoted form.
            var query = db.rawQuery("select rowid from myrecord where year=" + i + " and month=" + i2 + " and day='" + i3 + "'", null);
            if (query != null) {
                // True when at least one row exists for the date; failures are logged and give
                // false.
                z = query.moveToNext();
                query.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return z;
    }

    public final boolean recordDays(List<int[]> list) {
        db.beginTransaction();
        try {
            // Array elements are read here, outside recordDay's own catch, so a null or short
            // array throws and leaves the transaction without setTransactionSuccessful. The whole
            // batch then rolls back and false is returned. An empty list commits nothing and
            // returns true.
            for (var iArr : list)
                recordDay(iArr[0], iArr[1], iArr[2]);
            db.setTransactionSuccessful();
        } catch (Exception unused) {
            try {
                db.endTransaction();
                return false;
            } catch (Exception e2) {
                ErrorLogger.log(e2);
                return false;
            }
        } catch (Throwable th) {
            try {
                db.endTransaction();
            } catch (Exception e3) {
                ErrorLogger.log(e3);
            }
            throw th;
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return true;
    }

    public Cursor queryAll() {
        Cursor cursor = null;
        try {
            // Returns null when the query fails; otherwise the caller owns the cursor and must
            // close it.
            cursor = db.rawQuery("select year, month, day, rowid from myrecord", null);
        } catch (Exception unused) {
        }
        return cursor;
    }

    public final void loadDays(int i, int i2, int[] iArr) {
        // The array is zeroed first, so after a query failure it holds zeros or only the days
        // already marked.
        for (var i3 = 0; i3 < iArr.length; i3++)
            iArr[i3] = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select day, rowid from myrecord where year=" + i + " and month=" + i2, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int i4 = cursor.getInt(0);
                    // Day numbers index the array directly, so day 31 needs a length of at least
                    // 32, and larger days are skipped.
                    if (i4 < iArr.length) {
                        iArr[i4] = 1;
                    }
                }
            }
        } catch (Exception unused) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            return;
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                    ErrorLogger.log(e2);
                }
            }
            throw th;
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e3) {
                ErrorLogger.log(e3);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        // Rows carry no explicit key, and the methods address them through SQLite's implicit
        // rowid.
        sQLiteDatabase.execSQL("create table if not exists myrecord(year  INTEGER, month INTEGER, day   INTEGER, num   INTEGER DEFAULT 0,name  TEXT);");
    }
}
