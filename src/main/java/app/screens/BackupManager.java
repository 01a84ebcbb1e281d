/*
 * Restores a zip backup the user picked while carrying over the rows that were in table t before
 * the restore. restore reads those rows into memory and gives each group of them a fresh slot,
 * then copies the picked document to a temporary zip and passes it to BackupTask. Only if that
 * restore succeeds are the saved rows inserted again, after a feature switch-off and a migration,
 * and the new-interface flag set. The entries list is the state these steps share, so loadEntries
 * must run before saveEntries.
 */
package app.screens;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.backup2.BackupTask;
import app.quarotia.migrate.WorkoutMigrator;
import app.ui2.ErrorLogger;

public class BackupManager {

    private List<BackupEntry> entries = new ArrayList<>();

    /**
     * One row of table t: rowKey, slot, group, subGroup and text hold columns k, i, t, k2 and v,
     * and pending stays true until remapAll gives the row its new slot.
     */
    private class BackupEntry {
        private int rowKey;
        private int slot;
        private int group;
        private int subGroup;
        private String text;
        boolean pending = true;
    }

    private void loadEntries() {
        try {
            Cursor cursor = QuarotiaDatabase.getDatabase().rawQueryWithFactory(null,
                    "select k, i, t, k2, v from t", null, null, null);
            // A null cursor leaves the list empty and skips remapping.
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    BackupEntry entry = new BackupEntry();
                    entry.rowKey = cursor.getInt(0);
                    entry.slot = cursor.getInt(1);
                    entry.group = cursor.getInt(2);
                    entry.subGroup = cursor.getInt(3);
                    entry.text = cursor.getString(4);
                    entries.add(entry);
                }
                cursor.close();
                remapAll();
            }
        }catch(Exception e) {ErrorLogger.log(e);}
    }

    /**
     * Moves every still-pending entry with this old slot and group to the new slot and marks it
     * done, so rows that shared a slot still share one afterwards.
     */
    private void remapPending(int currentSlot, int pendingSlot, int group) {
        for(BackupEntry entry : entries) {
            if(entry.pending) {
                if(entry.slot == currentSlot && entry.group == group) {
                    entry.slot = pendingSlot;
                    entry.pending = false;
                }
            }
        }
    }

    // Finds the first slot of the group that no already remapped entry uses
    private int allocateSlot(int group) {
        // The scan starts at the value currentTimeStamp gives for the group; each hit bumps the
        // candidate by one and restarts the scan, so a start of 100 with 100 and 101 taken returns
        // 102.
        int testSlot = QuarotiaDatabase.currentTimeStamp(group);
        boolean match = true;
        while(match) {
            match = false;
            for (BackupEntry entry : entries) {
                if (!entry.pending) {
                    if(entry.group == group) {
                        if (entry.slot == testSlot) {
                            testSlot++;
                            match = true;
                            break;
                        }
                    }
                }
            }
        }
        return testSlot;
    }

    /**
     * Example: in group 1, rows A and B sit at slot 5 and C at slot 7, with a start value of 100.
     * A gets 100 and B moves along with it, B is then skipped as no longer pending, and C gets 101
     * because 100 is now taken.
     */
    private void remapAll() {
        try {
            for (BackupEntry entry : entries) {
                if(entry.pending) {
                    int pendingSlot = allocateSlot(entry.group);
                    remapPending(entry.slot, pendingSlot, entry.group);
                }
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Returns false if any step throws, and restore then skips re-inserting the rows.
     */
    private static boolean importZip(Uri uri) {
        boolean status = false;
        try {
            InputStream inputStream = BaseScreen.activity.getContentResolver().openInputStream(uri);
            File dir = new File(BaseScreen.activity.getFilesDir(), "backupziptemp");
            if(!dir.exists()) {
                dir.mkdir();
            }
            File outFile = new File(dir, "tempzip.zip");
            OutputStream outputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int length;
            while((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            BackupTask backupTask = new BackupTask(BaseScreen.activity, false, true);
            status = backupTask.restoreBackup(outFile, true);
        } catch (Exception e) { ErrorLogger.log(e); }
        return status;
    }

    private void saveEntries() {
        try {
            // With no prior rows nothing is re-inserted, and the app version flag stays as it was.
            if(entries.size() > 0) {
                QuarotiaDatabase.disableFeature(14738634);
                WorkoutMigrator.runMigration();
                try {
                    SQLiteStatement statement = QuarotiaDatabase.compileInsert();
                    QuarotiaDatabase.beginTransaction();
                    for(BackupEntry entry : entries) {
                        try {
                            // Parameters 1 to 5 take group, slot, subGroup, rowKey and text in
                            // that order, which must match the column order of the statement
                            // compileInsert builds.
                            statement.bindLong(1, entry.group);
                            statement.bindLong(2, entry.slot);
                            statement.bindLong(3, entry.subGroup);
                            statement.bindLong(4, entry.rowKey);
                            statement.bindString(5, entry.text);
                            statement.executeInsert();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    QuarotiaDatabase.commit();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // endTransaction runs in finally, so it also runs when compiling the statement
                    // or beginning the transaction throws.
                    QuarotiaDatabase.endTransaction();
                }
                QuarotiaDatabase.setNewUi(true);
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public void restore(Uri uri) {
        try {
            loadEntries();
            // Entries are read before the import, so they reflect the database as it was before
            // restoreBackup ran.
            if(importZip(uri)) {
                saveEntries();
            }
        } catch (Exception e) { ErrorLogger.log(e); }
    }
}
