/*
 * Robolectric tests of a workout run, from the Workout tab to the results screen. startWorkout
 * closes the first dialog, taps Start and checks that IosTimerScreen is active and the tab
 * dismissed. The tests then move through phases with next and previous, pause and resume, and end
 * on the results screen. The results screen's OK or cancel decides whether the day's workout count
 * in QuarotiaDatabase grows. The timer counts on its own thread in real time, so run sleeps before
 * idling the looper, and seconds parses the digits to compare counts over time.
 */
package app.screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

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

import java.util.Calendar;

/** J25: Start on the Workout tab runs IosTimerScreen, then CalendarScreen saves or cancels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J25RunWorkoutTest {
    /**
     * Per-test rule; its assertNone ends each test and asserts that nothing was logged.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Starts the new UI, closes the first-run tips with their OK and taps Start. */
    static QuarotiaActivity startWorkout() throws Exception {
        // Launch and start in one call, for tests that need no setup before the tab shows.
        return startWorkout(TestApp.startFromLauncher(true));
    }

    /** Closes the first-run tips of the started app with their OK and taps Start. */
    static QuarotiaActivity startWorkout(QuarotiaActivity main) throws Exception {
        TestApp.tap(main, R.id.ok);
        TestApp.tap(main, R.id.start_layout);
        // The 1.5 s idle lets the switch to IosTimerScreen finish before the asserts.
        TestApp.idle(1500);
        assertTrue(IosTimerScreen.isActive());
        // The tab is removed while the timer runs, not only covered.
        assertNull("the Workout tab is dismissed", BaseScreen.findScreenById(R.layout.ios_tab_basic));
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int seconds(Activity a) {
        // timer_text holds digits only, such as 9; parseInt fails the test on any other text.
        return Integer.parseInt(text(a, R.id.timer_text));
    }

    /** Lets the timer's clock thread run for real time, then the main looper. */
    static void run(long millis) throws InterruptedException {
        // Sleeps first so the clock thread advances, then idles so the UI shows the new value.
        Thread.sleep(millis);
        TestApp.idle(50);
    }

    static int workoutsToday() {
        Calendar c = Calendar.getInstance();
        // getCounts gives an array for the month indexed by day of month; Calendar.MONTH is passed
        // as it is, zero-based.
        return QuarotiaDatabase.getCounts(c.get(Calendar.YEAR), c.get(Calendar.MONTH))[c.get(Calendar.DATE)];
    }

    @Test
    public void phasesPauseAndSaveOpenTheActivityTab() throws Exception {
        QuarotiaActivity main = startWorkout();
        // Read at the start so the saved result can be compared after the run.
        int before = workoutsToday();
        assertEquals("Preparation", text(main, R.id.state));
        assertEquals("Sets x 1", text(main, R.id.sets));
        TestApp.screenshot(main, "j25_timer");
        int shown = seconds(main);
        // More than 5 of the at most 10 preparation seconds remain, since this check comes right
        // after Start.
        assertTrue(shown <= 10 && shown > 5);
        run(1300);
        assertTrue("the countdown runs", seconds(main) < shown);

        TestApp.tap(main, R.id.timer_next);
        assertEquals("Workout", text(main, R.id.state));
        // next skips straight to work, where more than 15 seconds remain and the cycle counter
        // reads 1/8.
        assertTrue(seconds(main) > 15);
        assertEquals("1/8", text(main, R.id.cycles));
        TestApp.tap(main, R.id.timer_next);
        assertEquals("Rest", text(main, R.id.state));
        // previous from rest goes back to work in the same cycle.
        TestApp.tap(main, R.id.timer_previous);
        assertEquals("Workout", text(main, R.id.state));

        // Pause holds the count; the same button resumes it.
        TestApp.tap(main, R.id.timer_pause);
        // While paused the value stays the same over 1.3 s; a second tap on the same button
        // resumes.
        int paused = seconds(main);
        run(1300);
        assertEquals(paused, seconds(main));
        TestApp.tap(main, R.id.timer_pause);
        run(1300);
        assertTrue(seconds(main) < paused);

        // Leaving the app suspends the timer of an unlicensed install until it comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        TestApp.idle(50);
        // After onPause the count holds for 1.3 s of real time; after onResume it runs again.
        int suspended = seconds(main);
        run(1300);
        assertEquals(suspended, seconds(main));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        run(1300);
        assertTrue(seconds(main) < suspended);

        // Work and rest of reps 2 to 8 follow, then the results.
        for (int step = 0; step < 14; step++) {
            TestApp.tap(main, R.id.timer_next);
            // Starting from work of cycle 1, even steps land on rest and odd ones on work. Step 0
            // is rest 1, step 1 work 2 and step 13 work 8, so the loop ends on the last work with
            // 8/8.
            assertEquals(step % 2 == 0 ? "Rest" : "Workout", text(main, R.id.state));
        }
        assertEquals("8/8", text(main, R.id.cycles));
        assertTrue(IosTimerScreen.findInstance().running);
        // next from the last work ends the run; the timer stops and the results titled Activity
        // complete show.
        TestApp.tap(main, R.id.timer_next);
        TestApp.idle(1500);
        assertFalse("the timer stopped", IosTimerScreen.findInstance().running);
        assertEquals("Activity complete", text(main, R.id.navigation_bar_title));
        TestApp.screenshot(main, "j25_results");
        logged.assertNone();

        TestApp.tap(main, R.id.ok);
        // OK on the results saves the workout: today's count is one higher and the Activity tab
        // shows.
        assertEquals(before + 1, workoutsToday());
        assertNotNull("the Activity tab is shown", BaseScreen.findScreenById(R.layout.ios_tab_calendar));
        assertNull(BaseScreen.findScreenById(R.layout.ios_generic_layout));
    }

    @Test
    public void preparationRunsOutIntoAStopwatchWorkout() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        // A 2-second preparation, so the test can wait for it to run out on its own.
        J25RunWorkoutMediaTest.shortProgram(2, 20);
        // Workout row, quick edit box: stopwatch (a count-up phase starts its tick animation), the
        // row again closes the box.
        TestApp.tap(main, R.id.ok);
        // On the tab, the work row opens the quick edit box, where the stopwatch is chosen. A
        // second tap on the row closes the box before Start.
        View work = main.findViewById(R.id.rows_layout).findViewById(1);
        assertTrue(work.performClick());
        TestApp.idle(500);
        TestApp.tap(main, R.id.stopwatch_layout);
        assertTrue(work.performClick());
        TestApp.idle(500);
        TestApp.tap(main, R.id.start_layout);
        TestApp.idle(1500);
        assertTrue(IosTimerScreen.isActive());

        // No skip: the preparation counts down to its end on the timer's clock thread.
        J25RunWorkoutMediaTest.waitFor("work starts", 4000, () -> "Workout".equals(text(main, R.id.state)));
        run(1300);
        // After 1.3 s of work the stopwatch shows at least 1, counting up from zero.
        assertTrue("the stopwatch counts up", seconds(main) >= 1);
        logged.assertNone();
    }

    @Test
    public void exitAsksFirstAndCancelReturnsToTheWorkoutTab() throws Exception {
        QuarotiaActivity main = startWorkout();
        int before = workoutsToday();
        SwitchCompat exit = main.findViewById(R.id.exit);

        // A cancelled exit goes on with the workout.
        exit.setChecked(true);
        TestApp.idle(500);
        // Checking the exit switch does not end the run; it opens an action sheet first.
        assertNotNull(main.findViewById(R.id.action_sheet));
        TestApp.screenshot(main, "j25_exit");
        TestApp.tap(main, R.id.action_cancel);
        // Cancel unchecks the switch and leaves it enabled for another try, and the countdown
        // keeps going.
        assertFalse(exit.isChecked());
        assertTrue(exit.isEnabled());
        int shown = seconds(main);
        run(1300);
        assertTrue(seconds(main) < shown);

        exit.setChecked(true);
        TestApp.idle(500);
        // The sheet's OK stops the timer and shows the results screen.
        TestApp.tap(main, R.id.action_ok);
        TestApp.idle(1000);
        assertFalse("the timer stopped", IosTimerScreen.findInstance().running);
        assertEquals("Activity complete", text(main, R.id.navigation_bar_title));

        // Cancel on the results returns to the Workout tab without saving, so today's count is
        // unchanged.
        TestApp.tap(main, R.id.cancel);
        assertNotNull("the Workout tab is back", BaseScreen.findScreenById(R.layout.ios_tab_basic));
        assertEquals(before, workoutsToday());
        logged.assertNone();
    }
}
