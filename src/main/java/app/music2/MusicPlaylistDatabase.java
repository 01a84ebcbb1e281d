/*
 * Stores which music items belong to which named playlist, as rows of (music, playlist, added) in
 * one SQLite table in musicplaylist.db, reached through the inherited database field. Writes check
 * for an existing pair before inserting, and rename and delete match on the playlist column. Reads
 * append to a caller's list in ascending added time. readPlaylistFile reads playlist names from a
 * text file, loads each one's tracks into the same list and returns the names joined. Most
 * failures are logged or dropped, and callers get an unchanged list, a false result or null.
 */
package app.music2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tts.events.DatabaseHelper;
import app.ui2.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class MusicPlaylistDatabase extends DatabaseHelper {


    public MusicPlaylistDatabase() {
        super("musicplaylist.db");
    }

    /**
     * Appends column 0 of every row to output and closes the cursor. A null cursor leaves output
     * untouched.
     */
    private static final void collectColumn(Cursor cursor, List<String> output) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                output.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    public void addToPlaylist(String item, String tag) {
        try {
            // Counts rows holding exactly this item and tag pair, so the insert below can be
            // skipped when the pair already exists.
            Cursor cursor = this.database.rawQueryWithFactory(null, "select count(*) from playlist where music=" + DatabaseHelper.quote(item) + " and playlist=" + DatabaseHelper.quote(tag), null, null);
            int count = 0;
            if (cursor != null) {
                if (cursor.moveToNext())
                    count = cursor.getInt(0);
                cursor.close();
            }
            // Insert only when no row matched. Calling twice with ("a.mp3", "Run") leaves one row,
            // because the second call counts 1. The millisecond timestamp is the sort key that
            // later reads order by.
            if (count == 0) {
                ContentValues values = new ContentValues();
                values.put("music", item);
                values.put("playlist", tag);
                values.put("added", System.currentTimeMillis());
                this.database.insert("playlist", null, values);
            }
        } catch (Exception e) {
        }
    }

    public final void removePlaylist(String key) {
        try {
            this.database.delete("playlist", "playlist=" + DatabaseHelper.quote(key), null);
        } catch (Exception ignored) {
        }
    }

    public final void removeMusicFromPlaylist(String track, String tag) {
        try {
            this.database.delete("playlist", "music=" + DatabaseHelper.quote(track) + " and playlist=" + DatabaseHelper.quote(tag), null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each trimmed, non-blank line is taken as a playlist name. Its tracks are appended to output
     * in file order, then in added order within each playlist. Lines "Run", "", " Yoga " give
     * "Run, Yoga". The result is null when the file is null, missing or has no non-blank line.
     */
    public final String readPlaylistFile(File file, List<String> output) {
        String text = null;
        if (file != null && file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    line = line.trim();
                    if (line.length() > 0) {
                        this.loadMusicInPlaylist(line, output);
                        if (text == null) {
                            text = line;
                            continue;
                        }
                        text = text + ", " + line;
                    }
                }
                reader.close();
            } catch (Exception e) {
                // The names gathered before the error are still returned.
                ErrorLogger.logException(e);
            }
        }
        return text;
    }

    public final void loadPlaylistsForMusic(String item, List<String> output) {
        try {
            // Three columns are selected, but collectColumn keeps only the playlist name. The
            // oldest membership comes first.
            Cursor cursor = this.database.rawQueryWithFactory(null, "select playlist, rowid, added from playlist where music=" + DatabaseHelper.quote(item) + " ORDER BY added asc", null, null);
            collectColumn(cursor, output);
        } catch (Exception e) {
            try {
                ErrorLogger.logException(e);
            } catch (Exception e1) {
                ErrorLogger.logException(e1);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase data) {
        // The table has no key or unique constraint, so one row per pair rests on addToPlaylist's
        // count check.
        data.execSQL("create table if not exists playlist(music  TEXT, playlist TEXT,added INT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase data, int fromVersion, int toVersion) {

    }

    public final void loadMusicInPlaylist(String tag, List<String> outputList) {
        try {
            Cursor cursor = this.database.rawQueryWithFactory(
                    null,
                    "select music, rowid, added from playlist " +
                            "where playlist=" + DatabaseHelper.quote(tag) + " " +
                            "ORDER BY added asc",
                    null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    outputList.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final boolean isInPlaylist(String item, String tag) {
        int count = 0;
        try {
            // Returns false when the query fails or yields no cursor, the same as when the pair is
            // absent.
            Cursor cursor = this.database.rawQueryWithFactory(null, "select count(*) from playlist where music=" + DatabaseHelper.quote(item) + " and playlist=" + DatabaseHelper.quote(tag), null, null);
            if (cursor != null) {
                count = cursor.moveToNext() ? cursor.getInt(0) : 0;
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return count != 0;
    }

    public final void renamePlaylist(String oldTag, String newTag) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("playlist", newTag);
            // Moves every track row of oldTag to newTag. Their added values are untouched, so
            // order within the playlist is kept.
            this.database.update("playlist", vals, "playlist=" + DatabaseHelper.quote(oldTag), null);
        } catch (Exception ignored) {
        }
    }

}
