/*
 * Keeps a single-column SQLite table of voice file paths in "voicelite.db", using the current
 * BaseScreen activity as context and a CorruptionHandler. Each data method swallows every
 * exception, so a failed insert, delete or update has no visible effect and a failed query returns
 * null. Callers create an instance for each use and close it afterwards.
 */
package app.voice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmelin.workout.quarotia.BaseScreen;

import app.calendar.CorruptionHandler;

public class VoiceDatabase extends SQLiteOpenHelper
{
    /**
     * Field initializers run after the super constructor, so the database is opened as soon as the
     * object is built.
     */
    private SQLiteDatabase database = getWritableDatabase();

    public VoiceDatabase()
    {
        super(BaseScreen.activity, "voicelite.db", null, 1, new CorruptionHandler());
    }

    public final void insertVoice(String path)
    {
        if(path == null) return;

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("path", path);
            database.insert("voice", null, cv);
        }
        catch(Exception e){}
    }



    public final void removeVoice(String path)
    {
        if(path == null) return;

        try{ database.delete("voice", "path=?", new String[] { path });}
        catch(Exception e){}
    }



    public final Cursor queryVoices()
    {
        Cursor cursor = null;

        try
        {
            // The table has no uniqueness constraint, so one path can come back several times.
            // VoiceEditorDialog removes such duplicates while reading.
            cursor = database.rawQuery("select path, rowid from voice order by path", null);
        }
        catch(Exception e){}

        return cursor;
    }



    public final void updateVoicePath(String oldPath, String newPath)
    {
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("path", newPath);
            // Every row that holds oldPath is rewritten.
            database.update("voice", cv, "path=?", new String[] { oldPath });
        }
        catch(Exception e){}
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL("create table if not exists voice(path text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // nothing to do
    }
}
