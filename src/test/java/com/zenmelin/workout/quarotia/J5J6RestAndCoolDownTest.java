/*
 * Sets the rest between tabatas and the cool-down through their step editors on the classic main
 * screen, then runs a short workout and skips with the running menu until that phase comes up.
 * Each editor has four selectors, one per digit, whose child 0 steps up, child 1 shows the digit
 * and child 2 steps down. shown reads the time from the selectors, step clicks a selector up or
 * down, and setTime clicks digits up until they reach a target. The tests check the stored values,
 * how the editor shows them again, and the phase number and duration in WorkoutTimer.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J5 rest between tabatas and J6 cool-down, set from the classic main screen and used by the run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J5J6RestAndCoolDownTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** The shown time of the four steppers (selector_1..4: tens of minutes .. seconds) in seconds. */
    static int shown(View root) {
        int[] ids = {R.id.selector_1, R.id.selector_2, R.id.selector_3, R.id.selector_4};
        int[] weight = {600, 60, 10, 1};
        int seconds = 0;
        for (int i = 0; i < 4; i++) {
            ViewGroup selector = root.findViewById(ids[i]);
            seconds += weight[i] * Integer.parseInt(((TextView) selector.getChildAt(1)).getText().toString());
        }
        return seconds;
    }

    static void step(View root, int selector, int times, boolean up) {
        ViewGroup group = root.findViewById(selector);
        for (int i = 0; i < times; i++) {
            // performClick returning false would mean the step button has no listener.
            assertTrue(group.getChildAt(up ? 0 : 2).performClick());
        }
    }

    /** Steps each digit up (wrapping) until the steppers show the given seconds. */
    static void setTime(View root, int seconds) {
        int[] ids = {R.id.selector_1, R.id.selector_2, R.id.selector_3, R.id.selector_4};
        // 95 seconds gives 95 / 600 = 0, 95 / 60 % 10 = 1, 95 % 60 / 10 = 3 and 95 % 10 = 5.
        int[] digits = {seconds / 600, seconds / 60 % 10, seconds % 60 / 10, seconds % 10};
        for (int i = 0; i < 4; i++) {
            ViewGroup selector = root.findViewById(ids[i]);
            TextView value = (TextView) selector.getChildAt(1);
            // The steppers wrap, so at most ten up-clicks reach any digit from any start; if a
            // digit is never reached, the final assert fails.
            for (int n = 0; n < 10 && !value.getText().toString().equals("" + digits[i]); n++) {
                selector.getChildAt(0).performClick();
            }
        }
        assertEquals(seconds, shown(root));
    }

    @Test
    public void restBetweenTabatasIsShownAsSavedAndIncludedInTheRun() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.rest_between);
        BaseScreen rest = BaseScreen.findScreenById(R.layout.layout_rest_between_cycle);
        assertNotNull(rest);
        // The editor opens showing the time the database currently holds, whatever an earlier step
        // left there.
        assertEquals(QuarotiaDatabase.getBetweenRestTime(), shown(rest.rootView));
        step(rest.rootView, R.id.selector_4, 3, false);            // seconds wrap below 0
        step(rest.rootView, R.id.selector_3, 1, true);
        // The result is read back from the screen, since the start time and wrapping make it hard
        // to compute here.
        int chosen = shown(rest.rootView);
        rest.rootView.findViewById(R.id.included_checkbox).performClick();
        TestApp.screenshot(main, "j5_rest_between");
        assertTrue(rest.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.layout_rest_between_cycle));
        assertEquals(chosen, QuarotiaDatabase.getBetweenRestTime());
        assertEquals(chosen, QuarotiaDatabase.getTypeCount(R.string.between_tabatas_rest));
        // After the checkbox click and OK, the rest is not excluded; isRestExcluded is called with
        // -1 here.
        assertFalse(QuarotiaDatabase.isRestExcluded(-1));

        TestApp.tap(main, R.id.rest_between);                        // shown again as saved
        rest = BaseScreen.findScreenById(R.layout.layout_rest_between_cycle);
        assertEquals(chosen, shown(rest.rootView));
        // Reopening must show the saved time and the checkbox still ticked.
        assertTrue(((android.widget.CheckBox) rest.rootView.findViewById(R.id.included_checkbox)).isChecked());
        rest.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);

        // with the last rest kept, a tabata ends in a rest (7), then the next one prepares (5)
        QuarotiaDatabase.setSetValue2(R.string.cycles, 1);
        QuarotiaDatabase.setSetValue2(R.string.tabatas, 2);
        QuarotiaActivity.refreshMenus();
        TestApp.tap(main, R.id.start);
        TestApp.tap(main, R.id.running_menu);
        TestApp.tap(main, R.id.forward);
        TestApp.tap(main, R.id.forward);
        // Forward from preparation goes to the only work phase, then to phase 7.
        assertEquals(7, WorkoutTimer.phase);
        TestApp.tap(main, R.id.forward);
        assertEquals(5, WorkoutTimer.phase);
        // The preparation phase 5 that follows the rest lasts the between-tabata rest that was
        // saved.
        assertEquals(chosen, WorkoutTimer.phaseDuration);
        logged.assertNone();
    }

    @Test
    public void coolDownIsSwitchedOnTimedAndRunAfterTheLastTabata() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.cooldown);
        BaseScreen cool = BaseScreen.findScreenById(R.layout.layout_cooldown);
        assertNotNull(cool);
        setTime(cool.rootView, 0);
        // Saving a zero time switches the cool-down off instead of storing an empty phase.
        assertTrue(cool.rootView.findViewById(R.id.ok).performClick());  // no time: switched off
        TestApp.idle(500);
        assertFalse(QuarotiaDatabase.isCoolEnabled());

        TestApp.tap(main, R.id.cooldown);
        cool = BaseScreen.findScreenById(R.layout.layout_cooldown);
        // The editor starts from the zero saved above, so three up-steps of the tens of seconds
        // give 30.
        step(cool.rootView, R.id.selector_3, 3, true);              // a time switches it on
        int chosen = shown(cool.rootView);
        assertEquals(30, chosen);
        TestApp.screenshot(main, "j6_cool_down");
        assertTrue(cool.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        assertTrue(QuarotiaDatabase.isCoolEnabled());
        // getDownTime is read with -1, like isRestExcluded above.
        assertEquals(chosen, QuarotiaDatabase.getDownTime(-1));

        QuarotiaDatabase.setSetValue2(R.string.cycles, 1);
        QuarotiaDatabase.setSetValue2(R.string.tabatas, 1);
        QuarotiaActivity.refreshMenus();
        TestApp.tap(main, R.id.start);
        TestApp.tap(main, R.id.running_menu);
        TestApp.tap(main, R.id.forward);                            // -> work
        TestApp.tap(main, R.id.forward);                            // -> cool-down (last rest left out)
        assertEquals(6, WorkoutTimer.phase);
        // Phase 6 is the cool-down, and it lasts the 30 seconds chosen above.
        assertEquals(chosen, WorkoutTimer.phaseDuration);
        assertEquals(main.getString(R.string.cool_down), ((TextView) main.findViewById(R.id.msg)).getText().toString());
        logged.assertNone();
    }
}
