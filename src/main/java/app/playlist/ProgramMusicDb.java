/*
 * SQLite helper over a table of rows tagged by column i, where every query uses QuarotiaDatabase's
 * current index. resetProgram deletes the current index's rows, and getProgramRows returns their m
 * and p values.
 */
package app.playlist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.SqlUtils;
import app.tts.events.NoOpCorruptionHandler;
import app.ui2.ErrorLogger;

public class ProgramMusicDb extends SQLiteOpenHelper {

  private final SQLiteDatabase database;

  public ProgramMusicDb() {
    super(BaseScreen.activity, "pgrammusic13958696", null, 1, new NoOpCorruptionHandler());
    database = getWritableDatabase();
  }

  /**
   * Opens its own helper and closes it after deleting; any failure is only logged.
   */
  public static void resetProgram() {
    try {
      final ProgramMusicDb db = new ProgramMusicDb();
      db.deleteProgram();
      db.close();
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
  }

  public void deleteProgram() {
    final String where = "i=" + QuarotiaDatabase.getCurrentIndex();
    SqlUtils.deleteRows(database, where);
  }

  /**
   * Returns only rows with c=0, in rowid order. The caller owns the cursor and must close it.
   */
  public final Cursor getProgramRows() {
    final String query = "select m, p from t where i=" + QuarotiaDatabase.getCurrentIndex() + " and c=0 order by rowid asc";
    return database.rawQueryWithFactory(null, query, null, null, null);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("create table if not exists t(i INTEGER, m INTEGER, c INTEGER, p TEXT,t TEXT);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
  }
}
