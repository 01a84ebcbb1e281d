/*
 * Keeps integer values in one SQLite table t, keyed by kid, vid, seq and type, behind a static
 * open helper. getInstance must run first: the constructor opens the writable database and stores
 * it in the static field that queryValue, putValue and upsert read. Writes look up the row id for
 * the key, then update that row or insert a new one stamped with a creation time. Failures are
 * logged through ErrorLogger and turn into default results or dropped writes.
 */
package app.valuestore;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.tts.events.NoOpCorruptionHandler;
import app.ui2.ErrorLogger;

public class NewLiteStore extends SQLiteOpenHelper {
  private static NewLiteStore instance = null;
  /**
   * Set only by the constructor; release leaves it pointing at the closed database, which is why
   * getInstance checks isOpen.
   */
  private static SQLiteDatabase database = null;

  public static final void release() {
    try {
      if (instance != null) {
        instance.close();
        instance = null;
      }
    } catch (final Exception e) {
      ErrorLogger.logException(e);
    }
  }
  public static final int queryValue(long kid, long vid, int seq, long type, int defaultResult) {
    // The numbers are concatenated straight into the SQL text; with no matching row or a failure,
    // defaultResult comes back.
    return queryInt(database, "select iv from t where seq="+seq+" and kid="+kid+" and vid="+vid+" and type="+type, defaultResult);
  }
  public static final int queryInt(SQLiteDatabase db, String query, int defaultValue) {
    try {
      Cursor cursor = db.rawQueryWithFactory(null, query, null, null, null);
      // Only the first row's first column is read; with no rows defaultValue is returned
      // unchanged.
      if (cursor.moveToNext()) {
        defaultValue = cursor.getInt(0);
      }
      cursor.close();
    } catch(Exception e) {
      ErrorLogger.logException(e);
    }
    return defaultValue;
  }

  private NewLiteStore(final Activity activity) {
    super(activity, "valueslite.db", null, 1, new NoOpCorruptionHandler());
    // getWritableDatabase runs onCreate when the file is new, so table t exists before any query.
    database = getWritableDatabase();
    try {
      // A failure to enable write-ahead logging is logged and construction continues.
      database.enableWriteAheadLogging();
    } catch (final Exception e) {
      ErrorLogger.logException(e);
    }
  }

  public static final NewLiteStore getInstance(final Activity activity) {
    try {
      // When instance is non-null the constructor has already set database, so isOpen is not
      // reached with a null database.
      if ( instance == null || !database.isOpen() ) {
        instance = new NewLiteStore(activity);
      }
    } catch(Exception e) {
      // If construction throws, the previous instance, possibly null, is returned.
      ErrorLogger.logException(e);
    }
    return instance;
  }

  public static final long queryRowId(SQLiteDatabase db, String where) {
    long result = -1L;
    try {
      // Returns -1 when no row matches or the query fails; upsert treats -1 as absent.
      Cursor cursor = db.rawQueryWithFactory(null, "select rowid from t where "+where, null, null);
      if ( cursor != null) {
        if (cursor.moveToNext())
          result = cursor.getLong(0);
        cursor.close();
      }
    } catch(Exception e) {
      ErrorLogger.logException(e);
    }
    return result;
  }

  public static final void putValue(long kid, long vid, int seq, long type, int iv) {
    try {
      ContentValues cv = new ContentValues();
      cv.put("iv", iv);
      upsert(kid, vid, seq, type, cv);
    } catch(Exception e) {
      ErrorLogger.logException(e);
    }
  }
  // Inserts a new row for the key, or updates the existing one.
  private static final void upsert(long kid, long vid, int seq, long type, ContentValues cv) {
    // The row is looked up first because a plain insert of an existing key would conflict with the
    // primary key.
    long rowid = queryRowId(database, "kid="+kid+" and vid="+vid+" and seq="+seq+" and type="+type);
    // The key columns go into cv so inserts carry them; updates rewrite the same values.
    cv.put("kid", kid);
    cv.put("vid", vid);
    cv.put("seq", seq);
    cv.put("type", type);
    if (rowid == -1L) {
      // created is set only on insert, so updates keep the first write time.
      cv.put("created", System.currentTimeMillis());
      database.insert("t", null, cv);
    } else {
      database.update("t", cv, "rowid="+rowid, null);
    }
  }
  public static final void putFlag(long kid, long vid, int seq, long type, boolean value) {
    // Flags share the table with integers, stored in iv as 1 or 0.
    putValue(kid, vid, seq, type, value ? 1 : 0);
  }
  @Override
  public void onCreate(final SQLiteDatabase db) {
    try {
      // The primary key over kid, vid, seq and type allows one row per key combination.
      db.execSQL("create table if not exists t ("
          + "kid     INTEGER, "
          + "vid     INTEGER DEFAULT 0,"
          + "seq     INTEGER DEFAULT 0,"
          + "type    INTEGER DEFAULT 0,"
          + "state   INTEGER DEFAULT 0,"
          + "iv      INTEGER, "
          + "tv      TEXT, "
          + "rv      REAL,"
          + "created    INTEGER,"
          + "PRIMARY KEY (kid, vid, seq, type)"
          + ");"
      );
    }catch(Exception e) {
      ErrorLogger.logException(e);
    }
  }
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
  }
}
