/*
 * Runs classic workouts end to end on the main screen. Phase times are written through
 * QuarotiaDatabase, the start button is tapped, and the running menu's forward and backward
 * buttons step through the run, with checks on WorkoutTimer's static phase, cycle and tick state
 * and on the counters shown on screen. Ending in Well done and pressing OK then records the day,
 * which is checked in the calendar screen and the journal. It also holds helpers that other tests
 * reuse: startClassic launches past the first-run tips, waitFor lets the real timer thread run
 * while the main looper is idled, and text reads a TextView. As the comments in the tests show,
 * phase 2 is work, 3 is rest and 5 is the rest between tabatas.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import app.calendar2.J21ClassicCalendarTest;
import app.calendar2.JournalDatabase;
import app.ui2.ConfigDatabase;

/** J3: run a workout on the classic main screen, from the start button to the recorded day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J3RunWorkoutTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * This works both on a fresh install, where the tips are dismissed, and after they were seen,
     * where nothing is tapped; the activity is returned ready on the classic screen.
     */
    public static QuarotiaActivity startClassic() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        // the first-run tips (J20) lie over the screen until OK
        if (BaseScreen.findScreenById(R.layout.layout_info) != null) {
            TestApp.tap(main, R.id.ok);
        }
        return main;
    }

    /** Lets the timer thread tick in real time until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time so the timer thread can run, then idles the main
        // looper 50 ms so posted UI updates run; 200 rounds give about 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle(50);
        }
        // The condition is checked once more, so a condition that turns true in the last round
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String text(QuarotiaActivity main, int id) {
        // A missing id gives a NullPointerException and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void runsPhasesSkipsAndRecordsTheWorkout() throws Exception {
        QuarotiaActivity main = startClassic();
        QuarotiaDatabase.setSetValue2(R.string.preparation, 2);
        QuarotiaDatabase.setSetValue2(R.string.workout, 1);
        QuarotiaDatabase.setSetValue2(R.string.rest, 1);
        QuarotiaDatabase.setSetValue2(R.string.cycles, 2);
        QuarotiaDatabase.setSetValue2(R.string.tabatas, 2);
        // Without refreshMenus the screen would keep showing and running the values it had before
        // the database writes.
        QuarotiaActivity.refreshMenus();
        TestApp.idle(500);
        TestApp.screenshot(main, "classic_idle");

        TestApp.tap(main, R.id.start);
        assertEquals(View.VISIBLE, main.findViewById(R.id.countdown_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.config_layout).getVisibility());
        // Both counters read "current/total", here cycle 1 of 2 and tabata 1 of 2.
        assertEquals("1/2", text(main, R.id.cycle_value));
        assertEquals("1/2", text(main, R.id.quarotia_value));
        waitFor(() -> WorkoutTimer.phase == 2);           // preparation counted down into work
        assertEquals(main.getString(R.string.workout), text(main, R.id.msg));
        waitFor(() -> WorkoutTimer.phase == 3);           // work -> rest, the next cycle is shown
        // During the rest the cycle counter already reads 2/2, because the rest leads into cycle
        // 2.
        assertEquals("2/2", text(main, R.id.cycle_value));
        TestApp.screenshot(main, "classic_running");

        // the running menu shows the buttons and the back / pause / forward bar
        TestApp.tap(main, R.id.running_menu);
        assertNotNull(main.findViewById(R.id.forward_backward_layout));
        assertNotNull(main.findViewById(R.id.running_volume));
        TestApp.tap(main, R.id.running_pause);              // pause
        assertFalse(WorkoutTimer.tickEnabled);
        int paused = WorkoutTimer.tickCount;
        // More than a second of real and looper time passes while paused, and tickCount must stay
        // unchanged.
        Thread.sleep(1100);
        TestApp.idle(1100);
        assertEquals(paused, WorkoutTimer.tickCount);
        TestApp.tap(main, R.id.running_pause);              // resume
        assertTrue(WorkoutTimer.tickEnabled);

        TestApp.tap(main, R.id.running_menu);
        TestApp.tap(main, R.id.forward);                    // rest -> work of cycle 2
        // From the rest before cycle 2, forward goes to cycle 2's work, and backward returns to
        // that same rest with cycleNumber still 2.
        assertEquals(2, WorkoutTimer.phase);
        TestApp.tap(main, R.id.backward);                   // back: the rest before cycle 2 again
        assertEquals(3, WorkoutTimer.phase);
        assertEquals(2, WorkoutTimer.cycleNumber);
        TestApp.tap(main, R.id.forward);                    // -> work of cycle 2
        TestApp.tap(main, R.id.forward);                    // -> rest between tabatas (the last rest is excluded)
        assertEquals(5, WorkoutTimer.phase);
        assertEquals("2/2", text(main, R.id.quarotia_value));
        TestApp.tap(main, R.id.forward);                    // -> work of cycle 1 in set 2
        TestApp.tap(main, R.id.backward);                   // back: set 2's rest again, at cycle 1
        TestApp.tap(main, R.id.forward);                    // -> work, rest, work of the last cycle
        assertEquals("1/2", text(main, R.id.cycle_value));
        TestApp.tap(main, R.id.forward);
        TestApp.tap(main, R.id.forward);
        // The last forward lands on the final work phase, so the run ends by itself and waitFor
        // below reaches Well done.
        assertEquals(2, WorkoutTimer.phase);

        waitFor(() -> BaseScreen.findScreenById(R.layout.layout_well_done) != null);
        View wellDone = BaseScreen.findScreenById(R.layout.layout_well_done).rootView;
        TestApp.screenshot(main, "classic_well_done");
        assertEquals(View.VISIBLE, main.findViewById(R.id.start).getVisibility());
        // Forward taps cut phases short and timing is real, so only a lower bound on the counted
        // work seconds is checked.
        assertTrue(WorkoutTimer.workSeconds >= 2);

        // OK records the day, the entry and its running time, then opens the calendar
        GregorianCalendar today = new GregorianCalendar();
        assertTrue(wellDone.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        BaseScreen calendar = BaseScreen.findScreenById(R.layout.layout_daily);
        assertNotNull("the calendar opens", calendar);
        // the calendar shows today's workout: its count and the done icon in today's cell
        assertEquals(1, QuarotiaDatabase.getCounts(today.get(GregorianCalendar.YEAR),
                today.get(GregorianCalendar.MONTH))[today.get(GregorianCalendar.DAY_OF_MONTH)]);
        // In today's cell the third child holds the done icon as its first child.
        View icon = ((ViewGroup) J21ClassicCalendarTest.cell(calendar, today).getChildAt(2)).getChildAt(0);
        assertEquals(View.VISIBLE, icon.getVisibility());
        JournalDatabase journal = new JournalDatabase(main);
        assertTrue(journal.hasDay(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
                today.get(GregorianCalendar.DAY_OF_MONTH)));
        // The journal is opened only for this check and closed straight after it.
        journal.close();
        assertTrue(WorkoutTimer.recordingEnabled);
        logged.assertNone();
    }

    @Test
    public void steppingBackFromTheRestRerunsTheWorkOfTheEarlierCycle() throws Exception {
        QuarotiaActivity main = startClassic();
        QuarotiaDatabase.setSetValue2(R.string.preparation, 2);
        // The advanced intervals (J13): cycle 2's work becomes a stopwatch, cycle 1's stays a countdown.
        View hit = new View(main);
        hit.setId(R.id.interval_setting);
        main.click(hit);
        TestApp.idle(500);
        // Row index 1 of row_container is cycle 2's row, whose work entry is turned into a
        // stopwatch.
        TestApp.tapWhenShown(((ViewGroup) main.findViewById(R.id.row_container)).getChildAt(1), R.id.interval_workout_layout);
        View time = TestApp.topScreen(main);
        // The timer-type toggle is tapped only when learn_more_about is not visible, which is
        // taken to mean the timer types are not yet shown.
        if (time.findViewById(R.id.learn_more_about).getVisibility() != View.VISIBLE) {
            TestApp.tapWhenShown(time, R.id.timer_advanced);            // show the timer types
        }
        TestApp.tapWhenShown(time, R.id.stopwatch_label_layout);
        TestApp.tapWhenShown(time, R.id.ok);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        // The stored work entries confirm a stopwatch for the second cycle and none for the first
        // before the run starts.
        assertEquals(1, QuarotiaDatabase.getWorkCount(1, 2, 2, true));
        assertEquals(0, QuarotiaDatabase.getWorkCount(1, 1, 2, true));

        TestApp.tap(main, R.id.start);
        waitFor(() -> WorkoutTimer.phase == 2);           // cycle 1's work counts down
        View stopwatch = main.findViewById(R.id.stopwatch_control_layout);
        // The stopwatch controls stay hidden while a work phase counts down and become visible
        // only in stopwatch work.
        assertEquals(View.GONE, stopwatch.getVisibility());
        TestApp.tap(main, R.id.running_menu);
        TestApp.tap(main, R.id.forward);                    // -> the rest before cycle 2
        assertEquals(3, WorkoutTimer.phase);
        TestApp.tap(main, R.id.backward);                   // back: cycle 1's work again
        assertEquals(2, WorkoutTimer.phase);
        assertEquals(1, WorkoutTimer.cycleNumber);
        // Stepping backward must restore cycle 1's countdown, not keep the stopwatch of the cycle
        // the run had moved toward.
        assertEquals("cycle 1's countdown", View.GONE, stopwatch.getVisibility());
        TestApp.tap(main, R.id.forward);                    // -> rest, then cycle 2's stopwatch work
        TestApp.tap(main, R.id.forward);
        assertEquals(View.VISIBLE, stopwatch.getVisibility());
        waitFor(() -> WorkoutTimer.tickCount >= 1);       // its first tick starts the spinner
        logged.assertNone();
    }

    @Test
    public void rotatesToLandscapeAndPausesWhenTheAppIsLeft() throws Exception {
        QuarotiaActivity main = startClassic();
        TestApp.tap(main, R.id.rotate);
        // portrait is a static flag of the activity, so it stays false for later code in the same
        // test.
        assertFalse(QuarotiaActivity.portrait);
        assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stub_landscape).getVisibility());
        // No values are set in this test, so the landscape label shows the stored count of 8
        // cycles.
        assertEquals("8\n" + main.getString(R.string.cycles), text(main, R.id.cycle_landscape));
        TestApp.screenshot(main, "classic_landscape");

        TestApp.tap(main, R.id.start);
        assertEquals(View.VISIBLE, main.findViewById(R.id.countdown_layout_landscape).getVisibility());
        assertEquals("1/8", text(main, R.id.cycle_value_landscape));
        TestApp.screenshot(main, "classic_landscape_running");

        // an unlicensed install pauses the workout when the app is left, and resumes on return
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // As in the portrait case, onPause disables ticking and onResume enables it again.
        assertFalse(WorkoutTimer.tickEnabled);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(WorkoutTimer.tickEnabled);
        logged.assertNone();
    }
}
