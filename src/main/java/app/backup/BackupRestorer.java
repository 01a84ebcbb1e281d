/*
 * Restores app state from a backup archive. BackupArchive extracts it, then the settings XML is
 * read: the encrypted file first, then the plain one. That XML is walked with a single shared pull
 * parser. parseBackup passes each child of the root element to a handler that writes preferences,
 * inserts or updates database rows, or writes files. Each handler reads from where the previous
 * one stopped and loops until the END_TAG of its own element, so it must be called right after the
 * parser has reached that element's start tag. restore runs the work either directly or through a
 * LoadingTask, whose onFinished imports settings and refreshes the classic screen.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Xml;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.calendar2.DailyDatabase;
import app.calendar2.DailyDetailDatabase;
import app.calendar2.JournalDatabase;
import app.info.SoundDownloadTask;
import app.ui2.ConfigDatabase;
import app.ui2.DataMigrator;
import app.ui2.ErrorLogger;
import app.ui2.LoadingTask;
import app.ui2.Preferences;
import app.voice.VoiceDatabase;
import app.voice.VoiceStore;
import app.weight.WeightDbHelper;
import exercises.actions.ActionStorage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupRestorer extends BackupSettings implements LoadingTask.TaskCallbacks {


    /**
     * Length of prefPrefix ("PREF_"). It is cut from element names to get preference keys, so
     * "PREF_volume" becomes the key "volume".
     */
    private final int prefixLength = 5;
    /**
     * One parser whose position is shared by every restore method; parseBackup sets its input and
     * the handlers advance it.
     */
    private final XmlPullParser parser = Xml.newPullParser();
    /**
     * Records each program's "quarotia_icon" string under its tid, filled by restoreExercise.
     */
    private Preferences iconPrefs = new Preferences("pref_icon_12345");
    /**
     * Set by restore before restoreBackup reads it; null until then.
     */
    private File backupFile;

    /**
     * Reads the child elements of one table element in order, giving the nth value to names[n].
     * Every names.length values make one row, which is then inserted or updated by its key
     * columns. Requires names and toIntFlag to have the same length, and every entry of pkeys to
     * be in names. Values left over after the last complete row are never written.
     */
    private final void insertRows(SQLiteOpenHelper helper,
                                  String tableName,
                                  String[] names,
                                  boolean[] toIntFlag,
                                  String[] pkeys) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            int columncount = names.length;
            int key = pkeys.length;
            String prefix = "select rowid from " + tableName + " where ";
            ContentValues values = new ContentValues();
            int i = 0;
            for (;;) {
                String value;
                try {
                    int type = parser.next();
                    // After readText the parser stands on a child's END_TAG, so the next END_TAG
                    // seen here is the table element's own closing tag.
                    if (type == XmlPullParser.END_TAG) break;
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    String tag = parser.getName();
                    value = readText(tag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return;
                }
                try {
                    try {
                    // Integer columns are parsed. In "plus", index 3 is "times" (see columnNames)
                    // and is stored as a Long; every other flagged column is stored as an Integer.
                    if (toIntFlag[i]) {
                        if (tableName.equals("plus")) {
                            if (i == 3) {
                                values.put(names[i], Long.valueOf(value));
                            } else {
                                values.put(names[i], Integer.valueOf(value));
                            }
                        } else {
                            values.put(names[i], Integer.valueOf(value));
                        }
                    } else if (value != null && !value.equals("null")) {
                        values.put(names[i], value);
                    }
                    } catch (NumberFormatException e) {
                        ErrorLogger.log(e);
                    }
                    // For dbWeight (w, d, m, y) the fourth value completes a row, and the lookup
                    // runs then.
                    if (++i == columncount) {
                        // For weight this builds "y=? and m=? and d=?". The args come from the
                        // row's own values, and a key column left unset turns into the text
                        // "null".
                        String where = pkeys[0] + "=?";
                        String[] args = new String[key];
                        args[0] = String.valueOf(values.get(pkeys[0]));
                        for (int k = 1 ; k < key; k++) {
                            where += " and ";
                            where += pkeys[k] + "=?";
                            args[k] = String.valueOf(values.get(pkeys[k]));
                        }

                        try {
                            long rowId = -1;
                            Cursor cursor = db.rawQuery(prefix + where, args);
                            if (cursor != null) {
                                // rowId stays -1 when no row matches the key, which selects insert
                                // over update.
                                if (cursor.moveToNext() && cursor.getCount() != 0) {
                                    rowId = cursor.getLong(0);
                                }
                                cursor.close();
                            }
                            if (rowId == -1) {
                                db.insert(tableName, null, values);
                            } else {
                                db.update(tableName, values, "rowid=" + rowId, null);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        // Starts the next row with empty values and column index 0.
                        values.clear();
                        i = 0;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            helper.close();
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Maps an XML tag to its database helper, SQL table name and key columns. dbWeight and
     * dbBmiFat both write a table named "weight", but through different helper classes; dbBmiFat
     * adds "type" to the key. parseBackup only calls this for the seven tags handled here.
     */
    private final void restoreTable(String tablename) {
        SQLiteOpenHelper helper = null;
        String tableName = null;
        String[] pkeys = null;
        if (dailyTable.equals(tablename)) {
            helper = new DailyDatabase(BaseScreen.activity);
            pkeys = new String[]{"year", "month", "day"};
            tableName = "my";
        } else if (recordTable.equals(tablename)) {
            helper = new JournalDatabase(BaseScreen.activity);
            pkeys = new String[]{"year", "month", "day"};
            tableName = "myrecord";
        } else if (weightTable.equals(tablename)) {
            helper = new WeightDbHelper();
            pkeys = new String[]{"y", "m", "d"};
            tableName = "weight";
        } else if (bmiFatTable.equals(tablename)) {
            helper = new weight3.WeightDbHelper();
            pkeys = new String[]{"y", "m", "d", "type"};
            tableName = "weight";
        } else if (voiceTable.equals(tablename)) {
            helper = new VoiceDatabase();
            pkeys = new String[]{"path"};
            tableName = "voice";
        } else if (dailyPlusTable.equals(tablename)) {
            helper = new DailyDetailDatabase(BaseScreen.activity);
            pkeys = new String[]{"year", "month", "day", "times"};
            tableName = "plus";
        } else if (keyValueTable.equals(tablename)) {
            helper = new ConfigDatabase();
            pkeys = new String[]{"k"};
            tableName = "conf";
        }
        insertRows(helper, tableName, columnNames(tablename), columnRequired(tablename), pkeys);
    }

    /**
     * Joins every line of the stream without newlines, so Base64 text split across lines becomes
     * one string. It decrypts that string with CipherHelper using the fixed constants and returns
     * the plaintext as UTF-8 bytes. Returns null on any failure, and the caller then falls back to
     * the plain file.
     */
    private final InputStream decryptStream(InputStream stream) {
        InputStream resultStream = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder result = new StringBuilder(256);
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            CipherHelper helper = CipherHelper.createCipher("linfa", "afnil", new byte[16]);
            String xml = helper.decryptSafe(result.toString());
            reader.close();
            stream.close();
            // If decryptSafe returned null, getBytes throws here. The catch then leaves
            // resultStream null.
            resultStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return resultStream;
    }

    /**
     * A "name" element selects or creates a subfolder of folder. Each later element in the same
     * block writes a text file into that subfolder, named by its tag minus the first six
     * characters ("cycle_3" gives "3"). Any exception ends the block silently.
     */
    private final void restoreFolder(File folder) {
        try {
            File dir = null;
            for (;;) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                String value = readText(tag);
                if ("name".equals(tag)) {
                    dir = new File(folder, value.trim());
                    // allowBase true lets a name that resolves to folder itself be used. A name
                    // resolving outside folder clears dir, so file elements are ignored until the
                    // next valid name.
                    if (!isWithin(folder, dir, true)) {
                        dir = null;
                        continue;
                    }
                    if (!dir.exists()) dir.mkdir();
                } else if (dir != null) {
                    String fileName = "" + tag.substring(6).trim();
                    File file = new File(dir, fileName);
                    // The file must lie strictly inside dir; allowBase false rejects a name that
                    // resolves to dir itself.
                    if (isWithin(dir, file, false)) {
                        BaseScreen.writeText(file, value);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the whole restore: extract, choose the settings XML, parse it. Nothing happens when
     * extraction fails. Errors are logged, not thrown.
     */
    private final void restoreBackup() {
        try {
            BackupArchive archive = new BackupArchive();
            boolean unzipped = archive.restoreArchive(backupFile.getAbsolutePath());
            if (unzipped) {
                InputStream inputStream = null;
                String folder = Environment.getExternalStorageDirectory().getPath() + backupFolder + "/";
                File encryptedXml = new File(folder + settingsFile);
                File xml = encryptedXml;
                // Prefer the encrypted settings file, fall back to the plain one
                boolean dataFailed = !encryptedXml.exists();
                if (!dataFailed) {
                    inputStream = new FileInputStream(encryptedXml);
                    inputStream = decryptStream(inputStream);
                    // A missing or undecryptable encrypted file sends the code to the plain
                    // settingsFileP below.
                    dataFailed = inputStream == null;
                }
                if (dataFailed) {
                    xml = new File(folder + settingsFileP);
                    if (xml.exists()) inputStream = new FileInputStream(xml);
                }
                if (inputStream != null) {
                    parseBackup(inputStream);
                    // Only the file that was actually parsed is deleted. When decryption fails,
                    // the encrypted file stays in the backup folder.
                    xml.delete();
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
     * appended to basePath keeps "/a/bc" from counting as inside "/a/b".
     */
    private static boolean isWithin(File base, File file, boolean allowBase) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return (allowBase && path.equals(basePath))
                || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Requires the parser on a START_TAG named tag. Returns the trimmed text, or "" for an empty
     * element, and leaves the parser on that element's END_TAG. An element with a nested child
     * throws at the second require.
     */
    private String readText(String tag) throws
            IOException,
            XmlPullParserException {
        String text = "";
        parser.require(XmlPullParser.START_TAG, null, tag);
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return text.trim();
    }

    /**
     * The root element must be feedTag or nothing is restored. Each direct child goes to the
     * handler for its tag. Exercise and voice folders are written under their own directories.
     */
    private final void parseBackup(InputStream stream) {
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, feedTag);

            for (;;) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                parser.require(XmlPullParser.START_TAG, null, tag);
                if (appTag.equals(tag)) {
                    restoreExercise();
                } else if (appPrefName.equals(tag) ||
                           soundPref.equals(tag) ||
                           voicePrefName.equals(tag)) {
                    restorePrefs(tag);
                } else if (recordTable.equals(tag) ||
                           dailyTable.equals(tag) ||
                           weightTable.equals(tag) ||
                           bmiFatTable.equals(tag) ||
                           voiceTable.equals(tag) ||
                           dailyPlusTable.equals(tag) ||
                           keyValueTable.equals(tag)) {
                    restoreTable(tag);
                } else if (exercisesDir.equals(tag) ||
                           voiceDir.equals(tag)) {
                    File folder;
                    if (exercisesDir.equals(tag)) {
                        folder = ActionStorage.getActionsDirectory();
                    } else {
                        folder = VoiceStore.getVoiceDir();
                    }

                    restoreFolder(folder);
                }
            }
            // Runs only after every element has been handled without an exception, so restored
            // sound settings and files are in place first.
            WorkoutTimer.startSoundLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores one program block. The tid element must come before tname and PREF_ elements,
     * because they use tid and the Preferences store it opens. tname is written as a text file
     * named by tid in settingsDir. Each PREF_ value is stored as a boolean for "true"/"false", as
     * an int if Integer parsing succeeds ("12"), and as a string otherwise ("1.5").
     */
    private final void restoreExercise() {
        try {
            String tid = null;
            Preferences prefStore = null;
            for (;;) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String name = parser.getName();
                String value = readText(name);
                if (tidKey.equals(name)) {
                    tid = value;
                    prefStore = new Preferences(tid);
                } else if (tnameKey.equals(name)) {
                    File file = new File(settingsDir, tid);
                    if (isWithin(settingsDir, file, false)) {
                        BaseScreen.writeText(file, value);
                    }
                } else if (name.startsWith(prefPrefix)) {
                    String key = name.substring(prefixLength);
                    if (value.equals("true") || value.equals("false")) {
                        prefStore.saveBoolean(key, Boolean.valueOf(value));
                    } else {
                        try {
                            prefStore.saveInt(key, Integer.valueOf(value));
                        } catch (Exception e) {
                            prefStore.saveString(key, value);
                            // The icon string is also copied to iconPrefs under tid, so a
                            // program's icon can be found by its tid.
                            if ("quarotia_icon".equals(key)) {
                                iconPrefs.saveString(tid, value);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Chooses the preference store for tag, then stores each child with the same boolean, int,
     * string typing as restoreExercise. For sound preferences, a non-integer value beginning with
     * "http" is handed to SoundDownloadTask with its store and key instead of being saved as text.
     * A parse error returns at once.
     */
    private final void restorePrefs(String tag) {
        Preferences prefStore = null;
        boolean reloadSound = false;
        try {
            if (soundPref.equals(tag)) {
                prefStore = Preferences.soundSettings();
                reloadSound = true;
            }  else if (appPrefName.equals(tag)) {
                prefStore = Preferences.system();
            } else if (voicePrefName.equals(tag)) {
                prefStore = VoiceStore.openPrefs();
            }
        } catch (Exception e) {
            return;
        }

        for (;;) {
            String value;
            String key;
            try {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String name = parser.getName();
                value = readText(name);
                key = name.substring(prefixLength);
            } catch (Exception e) {
                return;
            }
            try {
                if (value.equals("true") || value.equals("false")) {
                    prefStore.saveBoolean(key, Boolean.valueOf(value));
                } else {
                    try {
                        prefStore.saveInt(key, Integer.valueOf(value));
                    } catch (Exception e) {
                        if (reloadSound && value.startsWith("http")) {
                            new SoundDownloadTask(value, prefStore, key).execute();
                        } else {
                            prefStore.saveString(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Does nothing if restoreFile is missing. With background set, a LoadingTask is started with
     * this object as callbacks, and doWork runs restoreBackup; otherwise restoreBackup runs on the
     * calling thread.
     */
    public final void restore(File restoreFile, boolean background) {
        if (restoreFile.exists()) {
            backupFile = restoreFile;
            if (background) {
                new LoadingTask(true, this).execute();
            } else {
                restoreBackup();
            }
        }
    }


    @Override
    public void doWork() {
        restoreBackup();
    }

    @Override
    public void onFinished() {
        // DataMigrator imports the restored settings into the database before the classic screen
        // reloads. Exceptions here are ignored.
        try {
            DataMigrator.importSettingsToDatabase();
            // The classic screen reloads; the new one rebuilds its tabs when shown.
            if (!QuarotiaDatabase.newUi) ((QuarotiaActivity) BaseScreen.activity).showProgramName(null);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStarted() {

    }
}
