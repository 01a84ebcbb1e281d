/*
 * Walks the classic work-time editor through its timer-type help page under Robolectric. The test
 * taps the work button and makes the help link visible, then opens the help screen. There it picks
 * the stopwatch, jumps it back, replays the example and checks the count. It then closes the help,
 * so the editor still shows the stopwatch layout when it is saved. Last, it checks the stored work
 * count, the main screen's work label and that ErrorLogger printed no exception.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J7: "learn more" about the timer types, from the time editor, choosing the stopwatch there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J7LearnMoreTest {
    /**
     * Captures System.err for this test so that logged.assertNone() at the end fails on any
     * exception the app caught and logged.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void learnMoreChoosesTheStopwatchForWork() throws Exception {
        // Starts from the launcher on the classic main screen; the editor and help screens below
        // are then looked up by layout id through BaseScreen rather than through this activity.
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.config_work);
        BaseScreen editor = BaseScreen.findScreenById(R.layout.time_number_picker);
        View root = editor.rootView;
        // The help link can already be visible when the editor opens; clicking timer_advanced only
        // when it is hidden lets the assertion below hold either way.
        if (root.findViewById(R.id.learn_more_about).getVisibility() != View.VISIBLE) {
            assertTrue(root.findViewById(R.id.timer_advanced).performClick());  // show the timer types
        }
        assertEquals(View.VISIBLE, root.findViewById(R.id.learn_more_about).getVisibility());
        assertTrue(root.findViewById(R.id.learn_more_about_textview).performClick());
        // Lets the main looper run the help screen's opening before it is looked up.
        TestApp.idle(500);
        BaseScreen learnMore = BaseScreen.findScreenById(R.layout.layout_timer_learn_more_about);
        assertNotNull(learnMore);
        // Looper time for the help page's running example to play before the screenshot.
        TestApp.idle(1500);                                          // the example runs
        TestApp.screenshot(main, "j7_learn_more");

        // Selecting the stopwatch section here is what later leaves the editor on the stopwatch
        // layout.
        assertTrue(learnMore.rootView.findViewById(R.id.timer_stopwatch_layout).performClick());
        // Jump to previous, then the example again: its stopwatch counts one second a second.
        assertTrue(learnMore.rootView.findViewById(R.id.stopwatch_backward).performClick());
        TestApp.idle(2000);
        assertTrue(learnMore.rootView.findViewById(R.id.view_example).performClick());
        // Five seconds of looper time after the example restarts must leave the display reading
        // exactly 4, so this expected value depends on when the example's first tick is counted.
        TestApp.idle(5000);
        assertEquals("4", ((TextView) learnMore.rootView.findViewById(R.id.stopwatch_time)).getText().toString());
        assertTrue(learnMore.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        // Once ok is tapped the help screen is removed, so findScreenById no longer finds its
        // layout.
        assertNull(BaseScreen.findScreenById(R.layout.layout_timer_learn_more_about));
        // The editor underneath now shows the stopwatch layout, the choice made inside the help
        // page.
        assertEquals(View.VISIBLE, root.findViewById(R.id.stopwatch_layout).getVisibility());

        assertTrue(root.findViewById(R.id.save).performClick());
        TestApp.idle(500);
        // Saving writes the choice to the database; the arguments are passed as they stand and
        // exactly one matching work entry is expected.
        assertEquals(1, QuarotiaDatabase.getWorkCount(0, 0, 2, false));
        // The work button's label is "Workout", a line break, then the stopwatch's own string
        // resource.
        assertEquals("Workout\n" + main.getString(R.string.timer_stopwatch),
                J4EditTimesTest.text(main, R.id.config_work_text));
        logged.assertNone();
    }
}
