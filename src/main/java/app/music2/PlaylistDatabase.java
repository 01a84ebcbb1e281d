/*
 * Keeps the list of playlist titles in a one-column table in playlist.db, with rows told apart by
 * SQLite rowid. addPlaylist looks a title up first and refuses titles already present. Rename and
 * remove match rows by title. getAllPlaylists hands an open cursor to the caller, who must close
 * it.
 */
package app.music2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tts.events.DatabaseHelper;
import app.ui2.ErrorLogger;

public class PlaylistDatabase extends DatabaseHelper {


    public PlaylistDatabase() {
        super("playlist.db");
    }

    public final boolean addPlaylist(String playlist) {
        // -1 means either not found or a failed lookup. In both cases the insert is attempted.
        long id = findPlaylistId(playlist);
        if (id == -1) {
            try {
                ContentValues values = new ContentValues();
                values.put("title", playlist);
                this.database.insert("playlist", null, values);
                // True once insert returns without throwing. Its return value is not checked.
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean removePlaylist(String playlist) {
        try {
            this.database.delete("playlist", "title=" + DatabaseHelper.quote(playlist), null);
            // True even when no row had this title.
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }

    /**
     * The caller owns the cursor and must close it. Null is returned after a logged failure.
     */
    public final Cursor getAllPlaylists() {
        try {
            Cursor cursor = this.database.rawQueryWithFactory(null, "select rowid, title from playlist", null, null);
            return cursor;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    public final long findPlaylistId(String playlist) {
        try {
            // The rowid comes from the first row the query returns. There is no ORDER BY.
            Cursor cursor = this.database.rawQueryWithFactory(null, "select rowid from playlist where title=" + DatabaseHelper.quote(playlist), null, null);
            if (cursor != null) {
                long id = -1;
                if (cursor.moveToNext()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
                return id;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return -1;
    }

    public final boolean renamePlaylist(String oldTitle, String newTitle) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("title", newTitle);
            // True whenever update does not throw, including when no row matched oldTitle.
            this.database.update("playlist", vals, "title=" + DatabaseHelper.quote(oldTitle), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase data) {
        data.execSQL("create table if not exists playlist(title  TEXT );");
    }


}
