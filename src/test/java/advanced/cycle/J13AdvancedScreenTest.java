/*
 * Robolectric UI tests of the advanced interval editor, run through the main activity on a fixed
 * 360 by 640 dp screen. Native graphics are used so screenshots render. Each test opens the editor
 * with a chosen number of quarotias, acts on its rows and on the dialogs opened on top of it, and
 * checks both the visible rows and the stored values read through AdvancedUtils. The
 * LoggedExceptions rule collects exceptions the app logs, and each test ends by asserting there
 * were none.
 */
package advanced.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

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

/** J13: the classic advanced interval editor, opened from the main screen's interval setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J13AdvancedScreenTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openAdvanced and used by both helpers to find the screen on top.
     */
    private QuarotiaActivity main;

    private ViewGroup openAdvanced(int sets) throws Exception {
        main = TestApp.startFromLauncher(false);
        // The quarotia count is stored before the editor opens, so the second test has two
        // quarotias to copy between.
        QuarotiaDatabase.setSetValue2(R.string.tabatas, sets);
        View hit = new View(main);
        // A plain View carrying the interval_setting id is passed to the activity's click handler,
        // and the test relies on that handler going by the id.
        hit.setId(R.id.interval_setting);
        main.click(hit);
        // Gives the editor time to open before its rows are read.
        TestApp.idle(500);
        ViewGroup rows = main.findViewById(R.id.row_container);
        // The editor shows one row per cycle of quarotia 1.
        assertEquals(AdvancedUtils.getCycleCount(1), rows.getChildCount());
        return rows;
    }

    private void enterTitle(View row, String title) throws InterruptedException {
        // Taps the row's title, types into the input dialog now on top and confirms with ok.
        TestApp.tapWhenShown(row, R.id.cycle_title);
        ((EditText) TestApp.topScreen(main).findViewById(R.id.edit)).setText(title);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
    }

    @Test
    public void editsTimesAndTitlesAndInsertsSwapsAndDeletesCycles() throws Exception {
        ViewGroup rows = openAdvanced(1);
        int cycles = rows.getChildCount();
        // Opening the editor alone does not switch the timer to the advanced plan.
        assertFalse(AdvancedUtils.isAdvancedEnabled());

        // Cycle 2's workout becomes 1:05 on the digit pickers.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.interval_workout_layout);
        ((NumberPicker) TestApp.topScreen(main).findViewById(R.id.n2)).setValue(1);
        ((NumberPicker) TestApp.topScreen(main).findViewById(R.id.n3)).setValue(0);
        ((NumberPicker) TestApp.topScreen(main).findViewById(R.id.n4)).setValue(5);
        TestApp.screenshot(main, "j13_time");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        // Digits 1, 0 and 5 on n2, n3 and n4 read as 1:05, which is 65 seconds for cycle 2. Cycle
        // 1 keeps the basic workout time, and this first edit turns the advanced plan on.
        assertEquals(65, AdvancedUtils.getWorkoutSeconds(1, 2));
        assertEquals(QuarotiaDatabase.getTypeCount(R.string.workout), AdvancedUtils.getWorkoutSeconds(1, 1));
        // The edited field stays marked as selected in its row.
        assertTrue(rows.getChildAt(1).findViewById(R.id.interval_workout_layout).isSelected());
        assertTrue("the timer runs the advanced plan", AdvancedUtils.isAdvancedEnabled());

        enterTitle(rows.getChildAt(1), "   ");
        assertNull("a blank title is no title", AdvancedUtils.getQuarotiaName(1, 2));
        // A real title is stored and also shown on the row.
        enterTitle(rows.getChildAt(1), "Squats");
        assertEquals("Squats", AdvancedUtils.getQuarotiaName(1, 2));
        assertEquals("Squats", ((TextView) rows.getChildAt(1).findViewById(R.id.cycle_title)).getText().toString());

        // Insert above cycle 2: it moves to 3 and a new empty cycle takes its place.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.cycle_more);
        // cycle_more opens the row's menu; inserting above row index 1, which is cycle 2, waits
        // for confirmation.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.cycle_insert_above);
        TestApp.screenshot(main, "j13_insert");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        // One more cycle in the store and one more row on screen, with Squats and its 65 seconds
        // now in cycle 3.
        assertEquals(cycles + 1, AdvancedUtils.getCycleCount(1));
        assertEquals(cycles + 1, rows.getChildCount());
        assertEquals("Squats", AdvancedUtils.getQuarotiaName(1, 3));
        assertEquals(65, AdvancedUtils.getWorkoutSeconds(1, 3));

        // Swap cycle 3 with cycle 2.
        TestApp.tapWhenShown(rows.getChildAt(2), R.id.cycle_more);
        // Exchanging from row index 2, cycle 3, brings Squats back to cycle 2 and moves the empty
        // inserted cycle to 3.
        TestApp.tapWhenShown(rows.getChildAt(2), R.id.cycle_exchange);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        assertEquals("Squats", AdvancedUtils.getQuarotiaName(1, 2));
        assertNull(AdvancedUtils.getQuarotiaName(1, 3));

        // Delete cycle 2 after confirming.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.cycle_more);
        // Deleting cycle 2 removes Squats; the count returns to its start and the empty cycle 3
        // shifts to 2, which has no title.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.cycle_delete);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        assertEquals(cycles, AdvancedUtils.getCycleCount(1));
        assertEquals(cycles, rows.getChildCount());
        assertNull(AdvancedUtils.getQuarotiaName(1, 2));
        TestApp.screenshot(main, "j13_advanced");
        logged.assertNone();
    }

    @Test
    public void copiesOneQuarotiaToAnotherAndResets() throws Exception {
        ViewGroup rows = openAdvanced(2);
        // With two quarotias the picker opened next holds three entries, and the Lunges title
        // entered before picking has reached quarotia 2 as well.
        enterTitle(rows.getChildAt(0), "Lunges");
        // "All" edits spread to every quarotia; pick quarotia 1 alone.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.tabatas);
        ViewGroup entries = TestApp.topScreen(main).findViewById(R.id.container);
        assertEquals(3, entries.getChildCount());
        assertTrue(entries.getChildAt(1).performClick());
        TestApp.idle(500);
        assertEquals("Lunges", AdvancedUtils.getQuarotiaName(2, 1));
        // With quarotia 1 picked alone, Burpees changes only quarotia 1, so quarotia 2 still reads
        // Lunges.
        enterTitle(rows.getChildAt(0), "Burpees");
        assertEquals("Lunges", AdvancedUtils.getQuarotiaName(2, 1));

        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.tabatas);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.copy);
        TestApp.screenshot(main, "j13_copy");
        // The copy targets quarotia 2, as the to label ending in " 2" shows; confirming copies
        // Burpees over Lunges.
        assertTrue(((TextView) TestApp.topScreen(main).findViewById(R.id.to)).getText().toString().endsWith(" 2"));
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        assertEquals("Burpees", AdvancedUtils.getQuarotiaName(2, 1));

        // Reset clears the titles and turns the advanced plan off again.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.reset);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        assertNull(AdvancedUtils.getQuarotiaName(1, 1));
        assertFalse(AdvancedUtils.isAdvancedEnabled());
        logged.assertNone();
    }
}
