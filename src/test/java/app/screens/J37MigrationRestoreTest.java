/*
 * Robolectric tests drive the More tab and app start-up, then read the database directly to check
 * that old data reaches it. Tapping, document pickers and program creation reuse helpers from the
 * backup and restore test. An old-layout program is faked as a file in the settings folder plus a
 * shared-preferences file of the same name. A picture folder is faked as numbered files. Migration
 * is triggered by taps, by a launcher start, or by calling the migrator classes directly.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.dialogs.J35BackupRestoreTest;
import app.quarotia.migrate.WorkoutMigrator;
import app.ui2.DataMigrator;

/** J37: restore by migration from the More tab, "fix issue", "force use old data", start-up migration. */
@RunWith(RobolectricTestRunner.class)
public class J37MigrationRestoreTest {
    /**
     * Every test except the settings rebuild one ends by calling assertNone on this rule.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Collects every v of the matching rows in sorted order, each followed by ';', so
     * contains("Legs;") matches only a whole name. With no rows the result is "". The cursor is
     * closed by try-with-resources.
     */
    private static String workoutNames() {
        StringBuilder names = new StringBuilder();
        try (Cursor c = QuarotiaDatabase.getDatabase().rawQuery(
                "select v from t where t=14533787 and k=20743330 order by v", null)) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(';');
            }
        }
        return names.toString();
    }

    /** The folder of the old-layout programs' settings files. */
    private static File settingsDir() {
        // The folder name comes from a string resource, so it follows whatever the app's own code
        // uses.
        return RuntimeEnvironment.getApplication().getDir(RuntimeEnvironment.getApplication().getString(R.string.dir_setting), 0);
    }

    /** An old-layout program: a file in the settings folder and its preferences. */
    private static void oldProgram(Activity context, String name, int work) throws Exception {
        // The file holds its own name, and the preference stores work under the given key.
        // commit() writes synchronously, so the values exist before any migration reads them.
        try (FileWriter w = new FileWriter(new File(settingsDir(), name))) {
            w.write(name);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit().putInt("2131165240_key", work).commit();
    }

    @Test
    public void migrationRestoreFromTheMoreTabKeepsWhatIsThere() throws Exception {
        // Legs is made before the backup, so the zip holds it. Core is made afterwards, so only
        // the database has it. Legs is then deleted and the new UI is switched off, so the restore
        // must bring Legs back, keep Core and set the flag again.
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "Manually");
        J35BackupRestoreTest.makeProgram(main, "Legs");
        File zip = new File(main.getCacheDir(), "old.zip");
        TestApp.tap(main, R.id.backup);
        // Request code 47 answers the create-document picker opened by the backup tap. Code 48
        // below answers the open-document picker of the restore.
        J35BackupRestoreTest.answerPicker(main, Intent.ACTION_CREATE_DOCUMENT, 47, J35BackupRestoreTest.document(main, zip));
        J35BackupRestoreTest.makeProgram(main, "Core");
        QuarotiaDatabase.getDatabase().execSQL("delete from t where t=1 and v='Legs'");
        QuarotiaDatabase.setNewUi(false);

        J35BackupRestoreTest.openMoreRow(false, "Restore from an old backup");
        J35BackupRestoreTest.answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, 48, J35BackupRestoreTest.document(main, zip));
        assertTrue(QuarotiaDatabase.getNames().contains("Legs"));
        assertTrue(QuarotiaDatabase.getNames().contains("Core"));
        assertTrue(workoutNames().contains("Legs;"));
        assertTrue(QuarotiaDatabase.loadNewUiFlag());
        logged.assertNone();
    }

    @Test
    public void fixIssueRerunsTheMigrationAndForceOldDataToggles() throws Exception {
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "Manually");
        J35BackupRestoreTest.makeProgram(main, "Hips");
        // A freshly made program is not yet in the workout rows; the fix_issue tap must add it.
        assertFalse(workoutNames().contains("Hips;"));
        TestApp.tap(main, R.id.fix_issue);
        assertTrue(workoutNames().contains("Hips;"));
        assertFalse(QuarotiaDatabase.isNew(14738634));

        J35BackupRestoreTest.openMoreRow(false, "Manually");
        // Each tap of the force toggle must flip hasTts. Two taps must land back on the starting
        // value.
        boolean before = QuarotiaDatabase.hasTts();
        TextView force = (TextView) TestApp.tap(main, R.id.force_use_old_data);
        assertNotEquals(before, QuarotiaDatabase.hasTts());
        TestApp.tap(main, R.id.force_use_old_data);
        assertEquals(before, QuarotiaDatabase.hasTts());
        logged.assertNone();
    }

    @Test
    public void startUpMigrationImportsOldLayoutPrograms() throws Exception {
        // Two old programs and a Squat picture folder with cycles 1 to 3 exist before the launcher
        // start, so the start-up migration has to import all of them.
        oldProgram(null, "Back", 30);
        oldProgram(null, "Core", 40);
        File pictures = new File(RuntimeEnvironment.getApplication().getDir("", 0), "Squat");
        pictures.mkdirs();
        for (String cycle : new String[] {"1", "2", "3"}) {
            try (FileWriter w = new FileWriter(new File(pictures, cycle))) {
                w.write("Squat " + cycle);
            }
        }
        TestApp.startFromLauncher(true);
        assertTrue(QuarotiaDatabase.getNames().contains("Back"));
        assertTrue(QuarotiaDatabase.getNames().contains("Core"));
        // The picture folder's set keeps its highest cycle as its count.
        assertEquals(3, QuarotiaDatabase.getOrCreatePageId(1));
        logged.assertNone();
    }

    @Test
    public void settingsRebuildStoppedByAnEmptyFileKeepsThePrograms() throws Exception {
        oldProgram(null, "Back", 30);
        TestApp.startFromLauncher(true);
        assertTrue(QuarotiaDatabase.getNames().contains("Back"));
        // Without its done marker the rebuild runs again; an empty file stops it and rolls back.
        QuarotiaDatabase.getDatabase().delete("t", "t=2 and k=1 and k2=0 and i=0", null);
        // Closing the writer at once leaves a zero-byte file.
        new FileWriter(new File(settingsDir(), "Empty")).close();
        DataMigrator.migrateAll();
        assertTrue(QuarotiaDatabase.getNames().contains("Back"));
    }

    @Test
    public void settingsImportTakesEveryNewFile() throws Exception {
        // Starting first lets the start-up migration finish before Abs and Box exist.
        // importSettingsToDatabase must then pick up both later files.
        TestApp.startFromLauncher(true);
        oldProgram(null, "Abs", 30);
        oldProgram(null, "Box", 45);
        DataMigrator.importSettingsToDatabase();
        int abs = QuarotiaDatabase.findSettingByFile("Abs");
        int box = QuarotiaDatabase.findSettingByFile("Box");
        // findSettingByFile gives -1 for a file it does not know. The reads below use -1 as the
        // default, so 30 and 45 prove the stored values came through.
        assertNotEquals(-1, abs);
        assertNotEquals(-1, box);
        assertEquals(30, QuarotiaDatabase.getSettingInt(1, abs, 1, -1));
        assertEquals(45, QuarotiaDatabase.getSettingInt(1, box, 1, -1));
        logged.assertNone();
    }

    @Test
    public void photoCopyRunsOncePerFolder() throws Exception {
        TestApp.startFromLauncher(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = BaseScreen.getPicturesDirectory();
        old.mkdirs();
        new FileWriter(new File(old, "day.jpg")).close();
        File copy = new File(BaseScreen.getPhotosDirectory(), "day.jpg");
        // The copy is deleted before each run. Run 0 polls up to 100 times 20 ms, about 2 s, and
        // expects the copy to exist. Run 1 waits a fixed 300 ms and expects no copy, so a second
        // migration must not copy the folder again.
        for (int run = 0; run < 2; run++) {
            copy.delete();
            WorkoutMigrator.startMigration(null);
            for (int i = 0; i < 100 && !copy.exists() && run == 0; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(run == 0 ? 0 : 300);
            assertEquals("copied on run " + run, run == 0, copy.exists());
        }
        logged.assertNone();
    }
}
