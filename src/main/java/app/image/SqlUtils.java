/*
 * Runs SQLite deletes on table t and collects the first column of a raw query as longs; both
 * helpers log errors instead of throwing.
 */
package app.image;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui2.ErrorLogger;

import java.util.Collection;

public class SqlUtils {

    public static void deleteRows(SQLiteDatabase db, String condition) {
        try {
            db.delete("t", condition, null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void queryIds(SQLiteDatabase db, String sql, Collection<Long> target) {
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Each row adds its first column as a long; a failure partway leaves the ids
                    // read so far in target.
                    target.add(c.getLong(0));
                }
                c.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

}
