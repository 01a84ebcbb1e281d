/*
 * Robolectric tests that drive the advanced workout editor through the running activity. Each test
 * opens the editor from the workout tab's mode row, then works its steppers, number pads, cycle
 * editor and title list, and checks the outcome in QuarotiaDatabase and in the list's row count.
 * Lists load in the background, so helpers poll them: up to 40 rounds of a 25 ms sleep plus a
 * looper idle. Other helpers search view trees depth first for tags, EditTexts and clickable
 * ancestors. The activity is kept in `main`, and every test ends by asserting that the `logged`
 * rule caught no exceptions.
 */
package app.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDisplay;

/** J24: the new UI's advanced workout tab, its cycle editor and the cycle title list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J24AdvancedWorkoutTest {
    /**
     * Collects exceptions the app logs during a test; each test calls assertNone at its end so a
     * swallowed failure still fails the test.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openAdvancedEditor and used by every later helper through TestApp.topScreen, so
     * openAdvancedEditor must run first.
     */
    private QuarotiaActivity main;

    /** Waits for a list that loads in the background to show its rows. */
    private static void settle(RecyclerView list, int rows) throws InterruptedException {
        // Stops after 40 rounds (about one second of sleeping) without asserting, so a caller that
        // needs the rows must check them itself; it counts attached child views, not adapter
        // items.
        for (int i = 0; i < 40 && list.getChildCount() < rows; i++) {
            Thread.sleep(25);
            TestApp.idle(100);
        }
    }

    /** Waits for the list to hold the rows of sets 1 to sets and the cool-down, and checks it does. */
    private static void awaitSets(RecyclerView list, int sets) throws InterruptedException {
        // The cool-down adds 3 rows, and each set adds 3 plus 3 per round; for set 1 with 5 rounds
        // and set 2 with 8 that is 3 + 18 + 27 = 48.
        int rows = 3;
        for (int set = 1; set <= sets; set++) {
            rows += 3 + 3 * QuarotiaDatabase.getSetsOf(set, true);
        }
        // Polls the adapter's item count rather than child views, because rows scrolled out of
        // view are not attached; after 40 rounds the assert below fails if the count never
        // matched.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(25);
            TestApp.idle(100);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** Taps the clickable row that shows the text. */
    private static void tapRow(View root, String text) throws InterruptedException {
        View v = TestApp.awaitText(root, text);
        assertNotNull(text, v);
        // The text usually sits inside a row layout that takes the click, so the loop climbs to
        // the nearest clickable ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestApp.idle(800);
    }

    /**
     * Depth-first, pre-order search returning the first view whose tag equals the given object;
     * Integer tags compare by value, so the boxed ints -1 and 5 used below match.
     */
    private static View withTag(View v, Object tag) {
        if (tag.equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withTag(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first EditText in a depth-first walk, or null when the tree has none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Workout tab, mode row, "Advanced", back: the advanced editor replaces the workout screen. */
    private RecyclerView openAdvancedEditor() throws Exception {
        // Each test starts a fresh activity, so database changes from the steps below are checked
        // against this run only.
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.mode_layout);
        tapRow(TestApp.topScreen(main), main.getString(R.string.advanced_new));
        assertTrue(QuarotiaDatabase.isSoundOn());
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        RecyclerView list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        // total_set_layout appears only on the advanced editor, so its presence confirms the back
        // tap landed there and not on the mode screen.
        assertNotNull("the advanced editor is shown", TestApp.topScreen(main).findViewById(R.id.total_set_layout));
        // Six attached rows are enough for the child indexes 1, 3 and 4 that the tests click.
        settle(list, 6);
        return list;
    }

    /** Opens the editor of cycle 1 of set 1 in edit mode. */
    private View openCycleEditor(RecyclerView list) throws InterruptedException {
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.edit);
        // Child 3 is the cycle row of set 1; the edit tap must come first so the row opens the
        // cycle editor and does not act as a quick stepper.
        list.getChildAt(3).performClick();
        TestApp.idle(800);
        return TestApp.topScreen(main);
    }

    @Test
    public void editsRoundsIntervalsAndCycleTitles() throws Exception {
        RecyclerView list = openAdvancedEditor();
        View editor = TestApp.topScreen(main);
        TestApp.screenshot(main, "j24_editor");

        // Quick steppers in view mode: one more set, one more second of cycle 1's workout.
        TestApp.tapWhenShown(editor, R.id.total_set_layout);
        TestApp.tapWhenShown(editor.findViewById(R.id.total_set_layout), R.id.stepper_increase);
        assertEquals(2, QuarotiaDatabase.getSetRounds(true));
        awaitSets(list, 2);
        View work = list.getChildAt(4);
        // The start label is a numeric string, so the check below parses both readings and expects
        // exactly one more second after the stepper tap.
        String before = QuarotiaDatabase.getStartLabel(1, 1, 1, true);
        work.performClick();
        TestApp.idle(500);
        TestApp.tapWhenShown(work, R.id.countdown_stepper_increase);
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(QuarotiaDatabase.getStartLabel(1, 1, 1, true)));
        TestApp.screenshot(main, "j24_quick");

        // Edit mode: the round header opens the rounds pad; 5 rounds for set 1.
        TestApp.tapWhenShown(editor, R.id.edit);
        // Child 1 is set 1's round header, which in edit mode opens the rounds pad.
        list.getChildAt(1).performClick();
        TestApp.idle(800);
        // The pad key tagged -1 is tapped before the key tagged 5; the check below then expects 5
        // rounds for set 1.
        withTag(TestApp.topScreen(main), -1).performClick();
        withTag(TestApp.topScreen(main), 5).performClick();
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        assertEquals(5, QuarotiaDatabase.getSetsOf(1, true));
        // The list is rebuilt: set 1 with 5 rounds, set 2 with its 8, then the cool-down rows.
        awaitSets(list, 2);
        assertEquals((3 + 3 * 5) + (3 + 3 * 8) + 3, list.getAdapter().getItemCount());

        // The sets pad in edit mode: 3 sets, and set 3's rows join the list.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.total_set_layout);
        withTag(TestApp.topScreen(main), -1).performClick();
        withTag(TestApp.topScreen(main), 3).performClick();
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        assertEquals(3, QuarotiaDatabase.getSetRounds(true));
        awaitSets(list, 3);

        // A workout row opens its timer settings; back to the list.
        list.getChildAt(4).performClick();
        TestApp.idle(800);
        assertNotNull(TestApp.awaitText(TestApp.topScreen(main), main.getString(R.string.timer_countdown)));
        TestApp.screenshot(main, "j24_timer");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        assertNotNull(TestApp.topScreen(main).findViewById(R.id.total_set_layout));

        // The cycle row opens the cycle editor, its title row the title list: add "Squats", pick it.
        list.getChildAt(3).performClick();
        TestApp.idle(800);
        tapRow(TestApp.topScreen(main), main.getString(R.string.none));
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.add);
        // Typing a new title; leaving the text screen with back is what adds it to the title list.
        editText(TestApp.topScreen(main)).setText("Squats");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        tapRow(TestApp.topScreen(main), "Squats");
        TestApp.screenshot(main, "j24_titles");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        // The chosen title is stored as set 1, cycle 1's note; null as the fallback lets a missing
        // note fail the equality.
        assertEquals("Squats", QuarotiaDatabase.getNoteOr(1, 1, null));
        assertNotNull(TestApp.findText(TestApp.topScreen(main), "Squats"));
        logged.assertNone();
    }

    /**
     * Counts the rows of the timers cursor whose first column equals the title exactly, so "Plank"
     * and "Plank " count as different rows; try-with-resources closes the cursor even if a read
     * fails.
     */
    private static int titleRows(String title) {
        int n = 0;
        try (android.database.Cursor c = QuarotiaDatabase.queryTimers()) {
            while (c.moveToNext()) {
                if (title.equals(c.getString(0))) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Shows or hides the keyboard as KeyboardHelper sees it: the window's visible frame shrinks
     * from the 1280 px of h640dp-xhdpi, or grows back.
     */
    private void keyboard(boolean shown) {
        // h640dp at xhdpi (density 2) is 1280 px tall; 600 px makes the visible frame shrink as it
        // would under a keyboard.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(shown ? 600 : 1280);
        // Forces a layout pass so the app's layout listener sees the new height before the looper
        // is idled.
        main.getWindow().getDecorView().requestLayout();
        TestApp.idle(100);
    }

    private void addTitle(String title) throws InterruptedException {
        // Adds a title from the title list: tap add, type, and go back, which returns to the list
        // with the title saved.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.add);
        editText(TestApp.topScreen(main)).setText(title);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
    }

    @Test
    public void cycleEditorInsertsAndDeletesRounds() throws Exception {
        RecyclerView list = openAdvancedEditor();
        // The round count of set 1 before any change, used as the baseline for the insert and
        // delete checks.
        int reps = QuarotiaDatabase.getSetsOf(1, true);
        String insert = com.zenmelin.workout.quarotia.BaseScreen.formatString(R.string.insert_x_below,
                main.getString(R.string.reps));

        // A cancelled action sheet changes nothing.
        tapRow(openCycleEditor(list), insert);
        TestApp.screenshot(main, "j24_insert");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.action_cancel);
        // After the cancel, set 1 still has its original round count; the same row is then tapped
        // again and confirmed, which adds one round.
        assertEquals(reps, QuarotiaDatabase.getSetsOf(1, true));
        tapRow(TestApp.topScreen(main), insert);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.action_ok);
        assertEquals(reps + 1, QuarotiaDatabase.getSetsOf(1, true));
        assertNotNull("back on the editor", TestApp.topScreen(main).findViewById(R.id.total_set_layout));

        list.getChildAt(3).performClick();
        TestApp.idle(800);
        // Reopens the same cycle row, then deletes it and confirms, which brings set 1 back to its
        // starting count.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.delete);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.action_delete);
        assertEquals(reps, QuarotiaDatabase.getSetsOf(1, true));
        logged.assertNone();
    }

    @Test
    public void titleListKeepsOneOfEachTitleAndDeletesTheChosenOne() throws Exception {
        RecyclerView list = openAdvancedEditor();
        tapRow(openCycleEditor(list), main.getString(R.string.none));
        // The title's text screen shows OK once the keyboard is down, not while it is up.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.add);
        keyboard(true);
        // The keyboard check needs the text screen opened by add, so it runs before any title is
        // added.
        assertEquals(View.INVISIBLE, TestApp.topScreen(main).findViewById(R.id.ok).getVisibility());
        keyboard(false);
        assertEquals(View.VISIBLE, TestApp.topScreen(main).findViewById(R.id.ok).getVisibility());
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        addTitle("Plank");
        // The second add differs only by a trailing space; exactly one row must equal "Plank"
        // afterwards.
        addTitle("Plank ");
        assertEquals(1, titleRows("Plank"));
        tapRow(TestApp.topScreen(main), "Plank");
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        // An empty fallback here, unlike the null in the first test, matches the check at the end
        // that a deleted title leaves the note empty.
        assertEquals("Plank", QuarotiaDatabase.getNoteOr(1, 1, ""));

        // Back in the list, the title's action opens its text; deleting it drops the title and
        // the cycle's choice.
        tapRow(TestApp.topScreen(main), "Plank");
        View row = TestApp.awaitText(TestApp.topScreen(main), "Plank");
        // Climbs from the text view to the first ancestor that holds an action button, which is
        // the title's row.
        while (row.findViewById(R.id.action) == null) {
            row = (View) row.getParent();
        }
        TestApp.tapWhenShown(row, R.id.action);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.delete);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.action_delete);
        assertEquals(0, titleRows("Plank"));
        // The list reloads in the background after the delete, so the test polls until the text is
        // gone.
        for (int i = 0; i < 40 && TestApp.findText(TestApp.topScreen(main), "Plank") != null; i++) {
            Thread.sleep(25);
            TestApp.idle(100);
        }
        assertTrue("the list reloads without it", TestApp.findText(TestApp.topScreen(main), "Plank") == null);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        // Deleting the title also clears set 1, cycle 1's note, which then reads as the empty
        // fallback.
        assertEquals("", QuarotiaDatabase.getNoteOr(1, 1, ""));
        logged.assertNone();
    }
}
