/*
 * Runs the method 1 backup and restore from the More tab's "Manually" row, answering the system
 * document pickers with content Uris served from files in the cache directory. A full round trip
 * saves a program, a setting and a journal day, backs them up to a zip, changes all three and
 * restores them from that zip. A second test builds a zip of the old XML format by hand and holds
 * the restorer's background work until restore has returned. The public static helpers let other
 * tests open More rows, answer pickers and make programs the same way.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.calendar2.JournalDatabase;
import app.ui2.DataMigrator;
import app.ui2.Preferences;

/** J35: More tab → Manually → method 1 backup (request 47) and restore (request 48). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J35BackupRestoreTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Opens the More tab and taps the row whose label reads the given text. */
    public static QuarotiaActivity openMoreRow(boolean start, String label) throws Exception {
        // With start false the activity held in BaseScreen.activity is reused, so a test must
        // already have started the app.
        QuarotiaActivity main = start ? TestApp.startFromLauncher(true) : (QuarotiaActivity) BaseScreen.activity;
        ViewGroup tabs = main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(3)).getChildAt(0).performClick();
        TestApp.idle(500);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The RecyclerView only has child views for rows on screen, so it scrolls to each position
        // in turn and checks the rows then shown.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            TestApp.idle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView text = row.findViewById(R.id.label);
                if (text != null && label.contentEquals(text.getText())) {
                    assertTrue(row.performClick());
                    TestApp.idle(500);
                    return main;
                }
            }
        }
        // No row with that label anywhere in the list fails the test.
        throw new AssertionError("no row " + label);
    }

    /** Answers the document picker the screen started with the given request code. */
    public static void answerPicker(Activity activity, String action, int request, Uri uri) {
        // The picker must be the next started activity, with the given action and the zip MIME
        // type.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals("application/zip", started.getType());
        // A null Uri answers RESULT_CANCELED with no data; otherwise RESULT_OK with the Uri as
        // data, as a picker returns it.
        shadowOf(activity).receiveResult(started,
                uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        TestApp.idle(500);
    }

    /** A document Uri that the content resolver serves from the given file (as a picker's would). */
    public static Uri document(Activity activity, File file) {
        // The Uri is named after the file; both suppliers open that same file, so a backup written
        // through the Uri can later be restored through it.
        Uri uri = Uri.parse("content://test.documents/" + file.getName());
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                // The suppliers can't throw checked exceptions, so an IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** A program made from a settings file, as the app imports them. */
    public static void makeProgram(Activity activity, String name) throws Exception {
        // The settings file goes in the app's setting directory, named after the program, and
        // importSettingsToDatabase turns it into a program.
        File dir = activity.getDir(activity.getString(R.string.dir_setting), 0);
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            w.write(name + " program");
        }
        DataMigrator.importSettingsToDatabase();
    }

    @Test
    public void backupThenRestoreGivesBackProgramsSettingsAndHistory() throws Exception {
        QuarotiaActivity main = openMoreRow(true, "Manually");
        assertNotNull(BaseScreen.findScreenById(R.layout.layout_backup_old_version));
        TestApp.screenshot(main, "j35_backup");
        makeProgram(main, "Legs");
        // The setting is 7 before the backup and 3 after, so reading 7 after the restore shows it
        // came from the zip.
        QuarotiaDatabase.setIntSetting(424242, 0, 10, 7);
        new JournalDatabase(main).recordDay(2026, 11, 14);

        File zip = new File(main.getCacheDir(), "method1.zip");
        TestApp.tap(main, R.id.restore);
        // A cancelled picker is answered first; the restore must then do nothing.
        answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, 48, null); // cancelled: nothing happens
        TestApp.tap(main, R.id.backup);
        answerPicker(main, Intent.ACTION_CREATE_DOCUMENT, 47, document(main, zip));
        // The zip must hold both database files and the program's settings file under dir/.
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("db/datalite1925.db"));
            assertNotNull(z.getEntry("db/recordlite.db"));
            assertNotNull(z.getEntry("dir/" + main.getString(R.string.dir_setting) + "/Legs"));
        }

        // After the backup, the program, the setting and the journal day are all removed or
        // changed, so the restore must bring back all three.
        QuarotiaDatabase.getDatabase().execSQL("delete from t where t=1");
        QuarotiaDatabase.setIntSetting(424242, 0, 10, 3);
        new JournalDatabase(main).deleteDay(2026, 11, 14);
        assertFalse(QuarotiaDatabase.getNames().contains("Legs"));

        // The backup screen closes once the backup is written, so the row is opened again for the
        // restore.
        assertNull(BaseScreen.findScreenById(R.layout.layout_backup_old_version)); // closed after the backup
        openMoreRow(false, "Manually");
        TestApp.tap(main, R.id.restore);
        answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, 48, document(main, zip));
        assertTrue(QuarotiaDatabase.getNames().contains("Legs"));
        assertEquals(7, QuarotiaDatabase.getSettingInt(424242, 0, 10, -1));
        assertTrue(new JournalDatabase(main).hasDay(2026, 11, 14));
        logged.assertNone();
    }

    /** A zip of the old format (settings as XML) has no database: the XML restorer takes it. */
    @Test
    public void oldFormatZipFallsBackToTheXmlRestorer() throws Exception {
        QuarotiaActivity main = openMoreRow(true, "Manually");
        File zip = new File(main.getCacheDir(), "old-format.zip");
        // The zip has only one XML entry, holding a program, a journal day and a preference, and
        // no db/ entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("quarotia timer_p.xml"));
            out.write(("<feed><quarotia><tid>Swim</tid><tname>Swim program</tname></quarotia><dbRecord><year>2025</year><month>3</month><day>7</day></dbRecord>"
                    + "<appPref><PREF_old_key>42</PREF_old_key></appPref></feed>").getBytes("UTF-8"));
            out.closeEntry();
        }
        // The restorer's background work is held until the restore call has returned, then run.
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, then run by hand once answerPicker
        // has returned.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        TestApp.tap(main, R.id.restore);
        answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, 48, document(main, zip));
        background.forEach(Runnable::run);
        TestApp.idle(500);
        assertTrue(new JournalDatabase(main).hasDay(2025, 3, 7));
        // The XML key PREF_old_key is read back without its prefix, as old_key.
        assertEquals(42, Preferences.system().readInt("old_key", 0));
        // The restored program is listed without restarting the app.
        assertTrue("listed without a restart", QuarotiaDatabase.getNames().contains("Swim"));
        logged.assertNone();
    }
}
