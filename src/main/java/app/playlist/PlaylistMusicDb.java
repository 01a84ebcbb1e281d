/*
 * SQLite helper over one table of (music, playlist) pairs, whose primary key on the pair forbids
 * duplicates. The constructor opens the writable database at once, so each instance must be
 * closed; loadMusicIds opens, queries and closes in one call. Both save methods replace every row
 * for one id inside a transaction, so a failure rolls back and leaves the old rows.
 */
package app.playlist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenmelin.workout.quarotia.BaseScreen;

import app.image.SqlUtils;
import app.tts.events.NoOpCorruptionHandler;
import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistMusicDb extends SQLiteOpenHelper {

  private final SQLiteDatabase database;

  public PlaylistMusicDb() {
    super(BaseScreen.activity, "playlistmusic12531611", null, 1, new NoOpCorruptionHandler());
    database = getWritableDatabase();
  }

  /**
   * For id -1 it returns an empty set without opening the database.
   */
  public static Set<Long> loadMusicIds(long playlistId) {
    if (playlistId != -1) {
      PlaylistMusicDb db = new PlaylistMusicDb();
      Set<Long> ids = db.getMusicIds(playlistId);
      db.close();
      return ids;
    }
    return new HashSet<Long>();
  }

  public Set<Long> getMusicIds(long playlistId) {
    final Set<Long> ids = new HashSet<>();
    SqlUtils.queryIds(database, "select music from t where playlist=" + playlistId, ids);
    return ids;
  }

  /**
   * Errors are logged and whatever ids were read so far are returned.
   */
  public List<Integer> getPlaylistIds(long musicId) {
    final List<Integer> ids = new ArrayList<>();
    try {
      final String sql = "select playlist from t where music=" + musicId;
      final Cursor cursor = database.rawQuery(sql, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          ids.add(cursor.getInt(0));
        }
        cursor.close();
      }
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
    return ids;
  }

  /**
   * True when at least one row pairs the two ids; any error leaves rowId at -1, so the result is
   * false.
   */
  public final boolean isInPlaylist(long playlistId, long musicId) {
    long rowId = -1;
    try {
      final String sql =
          "select rowid from t where music=" + musicId +
              " and playlist=" + playlistId;
      final Cursor cursor = database.rawQuery(sql, null);
      if (cursor != null) {
        rowId = cursor.moveToNext() ? cursor.getLong(0) : -1;
        cursor.close();
      }
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
    return rowId != -1;
  }

  /**
   * Removes every row for musicId, then inserts one row for each selected item, storing the item's
   * musicId in the playlist column. Column 1 is bound once and only column 2 is rebound for each
   * insert.
   */
  public final void saveMusicPlaylists(long musicId, List<PlaylistItem> items) {
    try {
      database.beginTransaction();
      // delete all existing for this music
      database.delete("t", "music=" + musicId, null);

      // insert active items
      final String sql = "INSERT INTO t (music, playlist) VALUES (?, ?)";
      final SQLiteStatement statement = database.compileStatement(sql);

      statement.bindLong(1, musicId);
      for (PlaylistItem item : items) {
        if (item.selected) {
          statement.bindLong(2, item.musicId);
          statement.executeInsert();
        }
      }

      statement.close();
      database.setTransactionSuccessful();

    } catch (Exception error) {
      ErrorLogger.log(error);
    } finally {
      database.endTransaction();
    }
  }

  /**
   * With byValue true, headerId is the playlist and itemIds are its music, so (5, [1,2], true)
   * deletes playlist 5 and inserts (5,1) and (5,2). With byValue false the roles swap. A duplicate
   * id breaks the primary key, and the whole save rolls back.
   */
  public final void saveEntries(long headerId, List<Long> itemIds, boolean byValue) {
    try {
      database.beginTransaction();
      // delete all
      database.delete("t", (byValue ? "playlist" : "music") + "=" + headerId, null);

      // insert items
      final String sql = byValue
          ? "INSERT INTO t (playlist, music) VALUES (?, ?)"
          : "INSERT INTO t (music, playlist) VALUES (?, ?)";
      final SQLiteStatement statement = database.compileStatement(sql);

      statement.bindLong(1, headerId);
      for (Long id : itemIds) {
        statement.bindLong(2, id);
        statement.executeInsert();
      }

      statement.close();
      database.setTransactionSuccessful();

    } catch (Exception error) {
      ErrorLogger.log(error);
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    // The composite primary key also serves as the lookup index for the playlist-filtered queries.
    sqLiteDatabase.execSQL("create table if not exists t(music INTEGER, playlist INTEGER, PRIMARY KEY(playlist,music));");
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
  }
}
