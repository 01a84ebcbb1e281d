/*
 * Robolectric tests of the Workout tab, driven through the real activity on a 360x640 dp screen.
 * start launches the app, closes the first dialog with its OK and keeps the tab's rows container.
 * The other helpers look rows up either in that container by id or in the top screen's
 * RecyclerView by adapter position. Every click is followed by idling the main looper, so the
 * screens it opens and the rows it rebinds are in place before the asserts read their text or the
 * values stored in QuarotiaDatabase. Each test ends with logged.assertNone.
 */
package app.screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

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

import app.quarotia.WorkoutEditorFragment;

import static org.robolectric.Shadows.shadowOf;

/** J23: the Workout tab's rows, quick edit (StepperController) and edit mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J23WorkoutTabTest {
    /**
     * Per-test rule; its assertNone closes every test and asserts that no exception was logged.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by start; every helper reads views from it, so start must run first in each test.
     */
    private QuarotiaActivity main;
    /**
     * Children of this container carry fixed ids: 1 for the work step, 5 for the rest between sets
     * and 6 for the cool-down. The tests find them with findViewById.
     */
    private ViewGroup rows;

    private void start() throws Exception {
        // The OK tap closes the dialog the launch shows first, so later taps reach the tab behind
        // it.
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.ok);
        rows = main.findViewById(R.id.rows_layout);
    }

    /**
     * Reads a row's value, the view with id text, and not its label.
     */
    private String rowText(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Fails at once if the view has no click handler, since performClick then returns false. It
     * then idles half a second so that a screen the click opens is in place before the next
     * lookup.
     */
    private void click(View view) {
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    /** The screen shown on top of the others. */
    /** A row of the top screen's list, by the position id its adapter gives it. */
    private View row(int id) {
        // Searches only the top screen's list, so the same id on the tab below is never matched.
        return TestApp.topScreen(main).findViewById(R.id.recyclerView).findViewById(id);
    }

    private void tapTop(int id) {
        click(TestApp.topScreen(main).findViewById(id));
    }

    @Test
    public void quickEditChangesStepsAndCounts() throws Exception {
        // Default program as the asserts show it: work 20 seconds, 8 cycles, row 5 hidden, and a
        // total of 4:00.
        start();
        View work = rows.findViewById(1);
        View sets = rows.findViewById(R.id.sets_layout);
        assertEquals("Workout", ((TextView) work.findViewById(R.id.label)).getText().toString());
        assertEquals("20", rowText(work));
        assertEquals("8", rowText(rows.findViewById(R.id.cycles_layout)));
        assertEquals(View.GONE, rows.findViewById(5).getVisibility());
        assertEquals("4:00", text(R.id.total_time));

        // A step row opens the quick edit box; its countdown + adds a second to the step.
        click(work);
        View box = main.findViewById(R.id.quick_edit_layout);
        assertNotNull(box);
        assertEquals("Workout", ((TextView) box.findViewById(R.id.label)).getText().toString());
        // The increase button adds one second to the step: 20 becomes 21. With 8 cycles the total
        // grows by 8 seconds, from 4:00 to 4:08.
        TestApp.tap(main, R.id.countdown_stepper_increase);
        assertEquals("21", rowText(work));
        assertEquals("4:08", text(R.id.total_time));
        // Stopwatch makes the step count up; the total names it apart.
        TestApp.tap(main, R.id.stopwatch_layout);
        assertTrue(QuarotiaDatabase.getStartLabel(1, 0, 0, false), rowText(work).startsWith("Stopwatch"));
        // Once the stopwatch is chosen, the total ends with "Stopwatch x 8", the cycle count of
        // the untimed step.
        assertTrue(text(R.id.total_time).endsWith("Stopwatch x 8"));
        TestApp.tap(main, R.id.countdown_layout);
        // Switching back to countdown restores the 21 seconds set before, so the stopwatch choice
        // does not overwrite the stored time.
        assertEquals("21", rowText(work));
        click(work);
        // A tap on the open row toggles the box off rather than reopening it.
        assertNull("a second tap closes the box", main.findViewById(R.id.quick_edit_layout));

        // Sets never go below one; a second set shows the rest between sets.
        click(sets);
        // From one set, a decrease stays at 1, both in the box and in getSetRounds.
        TestApp.tap(main, R.id.stepper_decrease);
        box = main.findViewById(R.id.quick_edit_layout);
        assertEquals("1", ((TextView) box.findViewById(R.id.text)).getText().toString());
        assertEquals(1, QuarotiaDatabase.getSetRounds(false));
        // One increase gives 2 sets, stored and shown on the row, and row 5 becomes visible.
        TestApp.tap(main, R.id.stepper_increase);
        assertEquals(2, QuarotiaDatabase.getSetRounds(false));
        assertEquals("2", rowText(sets));
        assertEquals(View.VISIBLE, rows.findViewById(5).getVisibility());
        click(sets);
        logged.assertNone();
    }

    @Test
    public void editModeOpensTheStepSettings() throws Exception {
        start();
        TestApp.tap(main, R.id.edit);
        // In edit mode the mode row shows and the total and start area hide.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mode_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.total_time_start_layout).getVisibility());
        TestApp.screenshot(main, "j23_edit");

        // The cool-down row opens TimerSettingsScreen; its switch turns the step on.
        View coolDown = rows.findViewById(6);
        // The cool-down step is off by default and reads None.
        assertEquals("None", rowText(coolDown));
        click(coolDown);
        BaseScreen settings = BaseScreen.findScreenById(R.layout.ios_generic_layout);
        assertTrue(settings instanceof TimerSettingsScreen);
        // The switch starts unchecked for an off step; the idle after checking it lets the screen
        // react before OK.
        SwitchCompat on = main.findViewById(R.id.switch_view);
        assertFalse(on.isChecked());
        on.setChecked(true);
        TestApp.idle(500);
        TestApp.screenshot(main, "j23_step_settings");
        TestApp.tap(main, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.ios_generic_layout));
        // The row no longer reads None after OK, so the change reached the tab.
        assertFalse("None".equals(rowText(coolDown)));
        logged.assertNone();
    }

    @Test
    public void numberPadSetsTheSetsAndKeepsThemOnZero() throws Exception {
        start();
        TestApp.tap(main, R.id.edit);
        // In edit mode the sets row opens the number pad screen instead of the quick edit box,
        // with the current 1 as its value.
        click(rows.findViewById(R.id.sets_layout));
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_number_pad) instanceof NumberInputScreen);
        View input = TestApp.topScreen(main).findViewById(R.id.text_layout);
        assertEquals("1", ((TextView) input.findViewById(R.id.text)).getText().toString());

        // Zero is below one set: OK keeps the count.
        click(input);
        // After the tap on the value, the zero key replaces the value: the pad shows 0, not 10.
        tapTop(R.id.zero);
        assertEquals("0", ((TextView) input.findViewById(R.id.text)).getText().toString());
        tapTop(R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.ios_generic_number_pad));
        // OK with zero closes the pad but leaves the stored sets at 1.
        assertEquals(1, QuarotiaDatabase.getSetRounds(false));

        // A tap on the value starts it over; 3 sets show the rest between sets.
        click(rows.findViewById(R.id.sets_layout));
        click(TestApp.topScreen(main).findViewById(R.id.text_layout));
        // Digit keys are found by their tag, the Integer of the digit.
        click(TestApp.topScreen(main).findViewById(R.id.numbers_pad).findViewWithTag(3));
        TestApp.screenshot(main, "j23_number_pad");
        tapTop(R.id.ok);
        assertEquals(3, QuarotiaDatabase.getSetRounds(false));
        assertEquals("3", rowText(rows.findViewById(R.id.sets_layout)));
        assertEquals(View.VISIBLE, rows.findViewById(5).getVisibility());

        // The last rest of a set: RestExcludeScreen keeps it, the pad's row tells so.
        click(rows.findViewById(R.id.sets_layout));
        // The pad screen's first row shows how the last rest of a set is treated, Exclude rest at
        // first.
        assertEquals("Exclude rest", rowText(row(0)));
        click(row(0));
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_layout) instanceof RestExcludeScreen);
        click(row(1));
        TestApp.screenshot(main, "j23_last_rest");
        // After row 1 of RestExcludeScreen is chosen, the store's isSoundEnabledFor(-1, 0) reads
        // false.
        assertFalse(QuarotiaDatabase.isSoundEnabledFor(-1, 0));
        tapTop(R.id.ok);
        // Back on the pad, its first row reads Include rest; the second OK closes the pad.
        assertEquals("Include rest", rowText(row(0)));
        tapTop(R.id.ok);

        // Cycles from the pad show on the tab at once, and so does the total.
        String total = text(R.id.total_time);
        click(rows.findViewById(R.id.cycles_layout));
        click(TestApp.topScreen(main).findViewById(R.id.text_layout));
        click(TestApp.topScreen(main).findViewById(R.id.numbers_pad).findViewWithTag(5));
        tapTop(R.id.ok);
        // The cycles row opens the same pad, and the 5 entered there lands in getSetsOf(0, false).
        assertEquals(5, QuarotiaDatabase.getSetsOf(0, false));
        assertEquals("5", rowText(rows.findViewById(R.id.cycles_layout)));
        // Compared with the total read before, so the tab must have recomputed it on return.
        assertFalse(total.equals(text(R.id.total_time)));
        logged.assertNone();
    }

    @Test
    public void stepTimerTypeAndReminder() throws Exception {
        start();
        TestApp.tap(main, R.id.edit);
        // Row 1 in edit mode opens the step's settings list: row 2 is the timer type and row 4 the
        // reminder.
        click(rows.findViewById(1));
        // Countdown row -> TimerSettingsScreen2: stopwatch, then a time turns the countdown back on.
        click(row(2));
        assertNotNull("TimerSettingsScreen2's time picker", TestApp.topScreen(main).findViewById(R.id.seconds));
        click(row(3));
        tapTop(R.id.ok);
        // Row 3 picks the stopwatch; after OK, isNotTimed reads false and row 2's label reads
        // Stopwatch.
        assertFalse(QuarotiaDatabase.isNotTimed(1, 0, 0, false));
        assertEquals("Stopwatch", ((TextView) row(2).findViewById(R.id.label)).getText().toString());
        click(row(2));
        NumberPicker secs = TestApp.topScreen(main).findViewById(R.id.seconds);
        secs.setValue(30);
        // NumberPicker.setValue does not call the value change listener. The test calls it with
        // the old value 20 and the new 30, as a user scroll would.
        shadowOf(secs).getOnValueChangeListener().onValueChange(secs, 20, 30);
        TestApp.idle(500);
        // The screen's row 0 shows 00:30 before OK.
        assertEquals("00:30", rowText(row(0)));
        tapTop(R.id.ok);
        // Once a time is set, isNotTimed reads true and row 2 shows 00:30.
        assertTrue(QuarotiaDatabase.isNotTimed(1, 0, 0, false));
        assertEquals("00:30", rowText(row(2)));

        // Reminder row -> ReminderSettingsScreen: its switch, every minute; kept on back.
        assertEquals("Off", rowText(row(4)));
        // The reminder starts Off; its switch turns it on and row 3 picks the interval.
        click(row(4));
        SwitchCompat on = TestApp.topScreen(main).findViewById(R.id.switch_view);
        on.setChecked(true);
        TestApp.idle(500);
        click(row(3));
        TestApp.screenshot(main, "j23_reminder");
        tapTop(R.id.ok);
        // After OK, isTimerOn is true and isRestOn false for the step, and the row reads On.
        assertTrue(QuarotiaDatabase.isTimerOn(1, 0, 0, false));
        assertFalse("minutes", QuarotiaDatabase.isRestOn(1, 0, 0, false));
        assertEquals("On", rowText(row(4)));
        tapTop(R.id.ok);
        // Leaving the settings list, the tab's work row shows the 30 seconds set above.
        assertEquals("30", rowText(rows.findViewById(1)));
        logged.assertNone();
    }

    @Test
    public void programsButtonLeavesEditModeWithTheTabShown() throws Exception {
        start();
        TestApp.tap(main, R.id.edit);
        // The tab's root view is kept, since the same tab must show its areas again after the
        // programs round trip.
        View tab = BaseScreen.findScreenById(R.layout.ios_tab_basic).rootView;
        assertEquals(View.GONE, tab.findViewById(R.id.total_time_start_layout).getVisibility());
        // In edit mode, the cool-down row 6 is visible even while the step is off.
        assertEquals(View.VISIBLE, rows.findViewById(6).getVisibility());
        TestApp.tap(main, R.id.programs);
        // The short sleep lets off-main-thread work run before the looper is idled and the
        // programs screen's OK is tapped.
        Thread.sleep(100);
        TestApp.idle(500);
        tapTop(R.id.ok);
        // Back on the tab out of edit mode: the total, start area and tabs show again, and the
        // rows are those of the normal mode (no cool-down row while it is off).
        assertNull(BaseScreen.findScreenById(R.layout.ios_generic_layout_container_top));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.total_time_start_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, rows.findViewById(6).getVisibility());
        logged.assertNone();
    }

    @Test
    public void advancedModeSwitchesTheTabToTheEditor() throws Exception {
        start();
        TestApp.tap(main, R.id.edit);
        // The mode row opens ModeScreen, where row 0 is Standard and row 1 Advanced.
        TestApp.tap(main, R.id.mode_layout);
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_layout) instanceof ModeScreen);
        TestApp.screenshot(main, "j23_mode");
        // Standard is already chosen: a tap on it changes nothing.
        click(row(0));
        // isSoundOn stays false after the Standard tap and turns true after the Advanced one.
        assertFalse(QuarotiaDatabase.isSoundOn());
        click(row(1));
        assertTrue(QuarotiaDatabase.isSoundOn());
        logged.assertNone();
        // WorkoutEditorFragment's own screen is job J24; here only the switch is checked.
        tapTop(R.id.ok);
        // OK with Advanced chosen puts WorkoutEditorFragment in place of the basic tab, which is
        // then gone.
        assertTrue(BaseScreen.findScreenById(R.layout.ios_tab_advanced) instanceof WorkoutEditorFragment);
        assertNull(BaseScreen.findScreenById(R.layout.ios_tab_basic));
    }
}
