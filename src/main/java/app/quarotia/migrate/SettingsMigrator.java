/*
 * Moves per-item settings from the given database into QuarotiaDatabase. Each list item is
 * checked: its title must differ from its numeric value, and db must hold a row with a marker key
 * for it. For such items the code writes a flag row, then rewrites the rows of five known keys
 * under packed keys; other keys are dropped. All writes go through one compiled INSERT OR REPLACE,
 * whose t and i parameters are bound once per item and reused by every insertRow call until the
 * next item. execute runs the copy and then closes the statement.
 */
package app.quarotia.migrate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.list2.ListLiteHelper;
import app.ui2.CacheDatabase;
import app.ui2.ErrorLogger;

/**
 * Copies per-item settings found in db into the table t of QuarotiaDatabase, remapping each known
 * key to a packed key.
 */
public class SettingsMigrator {
    private final CacheDatabase seenKeys = new CacheDatabase();
    /**
     * Parameters follow the column list: 1 is t, 2 is i, 3 is k2, 4 is k and 5 is v.
     */
    private final SQLiteStatement insertStatement;
    private final SQLiteDatabase db;
    private final SQLiteDatabase database;

    /**
     * The current item's numeric value, bound as column i for all of that item's rows.
     */
    private int lastValue;

    public SettingsMigrator(SQLiteDatabase db) {
        this.db = db;
        database = QuarotiaDatabase.getDatabase();
        insertStatement = database.compileStatement("INSERT OR REPLACE INTO t (t, i, k2, k, v) VALUES (?, ?, ?, ?, ?)");
    }

    /**
     * Binds only k, k2 and v; t and i keep whatever migrateRows bound last, so this must run after
     * those are set. A null value writes nothing.
     */
    private void insertRow(int key, int key2, String value) {
        if (value == null)
            return;
        insertStatement.bindLong(4, key);
        insertStatement.bindLong(3, key2);
        insertStatement.bindString(5, value);
        insertStatement.executeInsert();
    }

    public static void migrate(SQLiteDatabase db) {
        new SettingsMigrator(db).execute();
    }

    // Copies the rows stored per list item in the old table into the new key layout
    private void migrateRows() {
        Cursor cursor;
        try {
            ListLiteHelper helper = new ListLiteHelper();
            cursor = helper.listItems();

            if (cursor == null) {
                // With no cursor there is nothing to copy, but the helper is still closed.
                helper.close();
                return;
            }

            while (cursor.moveToNext()) {
                // Column 0 is the title and column 2 is the numeric value.
                String title = cursor.getString(0);
                lastValue = cursor.getInt(2);
                String value = lastValue + "";
                // An item whose title is its own number, such as title "12" with value 12, is
                // skipped.
                if (!title.equals(value)) {
                    insertStatement.bindLong(2, lastValue);
                    insertStatement.bindLong(1, 1);

                    // Items with no row for this key in the source get no rows at all, not even
                    // the flag row.
                    Cursor cursor2 = db.rawQueryWithFactory(null, "select rowid from t where k=1470673470260 and s='" + value + "'", null,
                            null, null);
                    boolean has = cursor2.moveToNext();
                    cursor2.close();

                    if (!has)
                        continue;

                    // A flag row with k2 0, written once per migrated item before its settings.
                    insertRow(9123860, 0, "1");

                    // Ordered by i, then c, so the rows are inserted in that order.
                    cursor2 = db.rawQueryWithFactory(null, "select k, v, c, i" +
                            " from t where s='" + value + "' order by i, c", null, null, null);

                    while (cursor2.moveToNext()) {
                        long k = cursor2.getLong(0);
                        int i = cursor2.getInt(3);
                        int c = cursor2.getInt(2);
                        String v = cursor2.getString(1);

                        // Each known key maps to a packKey slot built from the row's i and c. Rows
                        // with a null value are skipped.
                        if (k == 1470669683157L) {
                            if (v == null)
                                continue;
                            int exercise_protocol = QuarotiaDatabase.packKey(1, i, c, true);
                            insertRow(9142046, exercise_protocol, v);
                        } else if (k == 1470669784443L) {
                            if (v == null)
                                continue;
                            int exercise_count = QuarotiaDatabase.packKey(2, i, c, true);
                            insertRow(9142046, exercise_count, v);
                        } else if (k == 1470669549595L) {
                            if (v == null)
                                continue;
                            int exercise_name = QuarotiaDatabase.packKey(3, i, c, true);
                            insertRow(16558534, exercise_name, v);
                        } else if (k == 1470744000032L) {
                            if (v == null)
                                continue;
                            // The column is fixed at 1 here, so all rows of this key with the same
                            // i pack to one key.
                            int exercise_info = QuarotiaDatabase.packKey(3, i, 1, true);
                            insertRow(9142046, exercise_info, v);
                        } else if (k == 1471272917789L) {
                            if (v == null)
                                continue;
                            // Writes two keys when i > 0 and one otherwise. For i = 3 it writes
                            // packKey(5, 3, 1) and packKey(0, 3, 1). For i = 1 it writes
                            // packKey(0, 0, 1) and packKey(0, 1, 1). For i = 0 it writes only
                            // packKey(0, 0, 1).
                            if (i > 1) {
                                int t = QuarotiaDatabase.packKey(5, i, 1, true);
                                insertRow(9142046, t, v);
                            } else {
                                if (i == 1) {
                                    int t = QuarotiaDatabase.packKey(0, 0, 1, true);
                                    insertRow(9142046, t, v);
                                }
                            }
                            int t = QuarotiaDatabase.packKey(0, i, 1, true);
                            insertRow(9142046, t, v);
                        }
                    }

                    cursor2.close();
                }
            }
            cursor.close();
            helper.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void execute() {
        try {
            // migrateRows catches and logs its own errors, so the closes below still run after a
            // failed copy.
            migrateRows();
            seenKeys.close();
            insertStatement.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
