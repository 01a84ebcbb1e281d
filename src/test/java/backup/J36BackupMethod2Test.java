/*
 * Backs up a program, an integer setting, a journal day and a fat-weight row through method 2, and
 * checks that the zip's data.txt names each section. It then deletes all four, restores from the
 * same zip and checks that each one is back. The picker answers come from J35BackupRestoreTest
 * helpers.
 */
package backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.Scanner;
import java.util.zip.ZipFile;

import app.calendar2.JournalDatabase;
import app.dialogs.J35BackupRestoreTest;

/** J36: More tab → Manually → method 2 backup (request 52) and restore (request 53). */
@RunWith(RobolectricTestRunner.class)
public class J36BackupMethod2Test {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Counts the weight rows for 2026 with type 2; finally closes the helper even if the query
     * throws.
     */
    private static int fatRows() {
        weight3.WeightDbHelper fat = new weight3.WeightDbHelper();
        try (Cursor c = fat.getReadableDatabase().rawQuery("select w from weight where y=2026 and type=2", null)) {
            return c.getCount();
        } finally {
            fat.close();
        }
    }

    @Test
    public void everySectionWrittenIsReadBack() throws Exception {
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "Manually");
        J35BackupRestoreTest.makeProgram(main, "Arms");
        QuarotiaDatabase.setIntSetting(434343, 0, 10, 9);
        new JournalDatabase(main).recordDay(2026, 10, 3);
        Calendar day = Calendar.getInstance();
        // Calendar months start at 0, so 10 is November; the numbers match the journal entry
        // above.
        day.set(2026, 10, 3);
        new weight3.WeightDbHelper().saveWeight(21.5f, day, 2);

        File zip = new File(main.getCacheDir(), "method2.zip");
        TestApp.tap(main, R.id.backup_2024);
        J35BackupRestoreTest.answerPicker(main, Intent.ACTION_CREATE_DOCUMENT, 52,
                J35BackupRestoreTest.document(main, zip));
        try (ZipFile z = new ZipFile(zip); Scanner data = new Scanner(z.getInputStream(z.getEntry("data.txt")))) {
            // The \A delimiter matches only the start of input, so next() returns the whole entry
            // as one string.
            String text = data.useDelimiter("\\A").next();
            for (String key : new String[]{"Data", "ListLite", "RecordLite", "FatLite", "KVLite"}) {
                // Each section starts with "^!", its name and "^{"; the key doubles as the failure
                // message.
                assertTrue(key, text.contains("^!" + key + "^{"));
            }
        }

        // Removes the rows the asserts below confirm are gone, so the restore has to bring them
        // back.
        QuarotiaDatabase.getDatabase().execSQL("delete from t where t=1 or k=434343");
        new JournalDatabase(main).deleteDay(2026, 10, 3);
        new weight3.WeightDbHelper().getWritableDatabase().execSQL("delete from weight");
        assertFalse(QuarotiaDatabase.getNames().contains("Arms"));
        assertEquals(0, fatRows());

        TestApp.tap(main, R.id.restore_2024);
        J35BackupRestoreTest.answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, 53,
                J35BackupRestoreTest.document(main, zip));
        assertTrue(QuarotiaDatabase.getNames().contains("Arms"));
        assertEquals(9, QuarotiaDatabase.getSettingInt(434343, 0, 10, -1));
        assertTrue(new JournalDatabase(main).hasDay(2026, 10, 3));
        assertEquals(1, fatRows());
        logged.assertNone();
    }
}
