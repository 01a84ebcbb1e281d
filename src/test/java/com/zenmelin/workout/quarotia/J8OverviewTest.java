/*
 * Checks the total-time label on the classic main screen and the overview screen it opens, in two
 * Robolectric runs. Each run sets prepare, work, rest, cycle and tabata values through
 * J4EditTimesTest's editors. It then waits for the label, which legacy mode fills from another
 * thread, and compares it with a total worked by hand. Tapping the label opens the overview, which
 * must show the same text. The second run first turns the rest between cycles on and confirms the
 * stored rest and cool-down flags.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** J8: the total label on the classic main screen and the program overview behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J8OverviewTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void totalLabelFollowsTheTimesAndOpensTheOverview() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        // Going by the total worked below, (1, 0) gives 10 s of preparing, (2, 0) 20 s of work,
        // (1, 0) 10 s of rest, (0, 3) three cycles and (0, 1) one tabata.
        J4EditTimesTest.edit(main, R.id.config_prepare, R.id.save, 1, 0);
        J4EditTimesTest.edit(main, R.id.config_work, R.id.save, 2, 0);
        J4EditTimesTest.edit(main, R.id.config_rest, R.id.save, 1, 0);
        J4EditTimesTest.edit(main, R.id.cycle, R.id.save, 0, 3);
        J4EditTimesTest.edit(main, R.id.tabatas, R.id.save, 0, 1);
        // In legacy mode the total is worked out on its own thread; the label is blank until then.
        J3RunWorkoutTest.waitFor(() -> !J4EditTimesTest.text(main, R.id.new_total_value).trim().isEmpty());
        // 10 + 3 x 20 + 2 x 10 (the last rest is left out) = 90 s
        String total = J4EditTimesTest.text(main, R.id.new_total_value);
        // 90 s is shown as minutes and seconds, so the label reads 1:30.
        assertEquals("1:30", total);

        TestApp.tap(main, R.id.new_total_value);
        BaseScreen overview = BaseScreen.findScreenById(R.layout.layout_overview);
        assertNotNull(overview);
        String shown = ((TextView) overview.rootView.findViewById(R.id.time_total)).getText().toString();
        // The overview's total must be the very same string as the main label's.
        assertEquals(total, shown);
        // The three cycles set above appear on the overview as "Cycle x 3".
        assertEquals("Cycle x 3", ((TextView) overview.rootView.findViewById(R.id.cycle_total)).getText().toString());
        TestApp.screenshot(main, "j8_overview");
        assertTrue(overview.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        // Tapping ok removes the overview, so its layout is no longer found.
        assertNull(BaseScreen.findScreenById(R.layout.layout_overview));
        logged.assertNone();
    }

    @Test
    public void overviewTotalLeavesOutTheFinalRestWhenRestIsIncluded() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        J4EditTimesTest.edit(main, R.id.config_prepare, R.id.save, 1, 0);
        J4EditTimesTest.edit(main, R.id.config_work, R.id.save, 2, 0);
        J4EditTimesTest.edit(main, R.id.config_rest, R.id.save, 1, 0);
        J4EditTimesTest.edit(main, R.id.cycle, R.id.save, 0, 2);
        J4EditTimesTest.edit(main, R.id.tabatas, R.id.save, 0, 1);
        // The rest is kept (not excluded); cool-down stays off.
        TestApp.tap(main, R.id.rest_between);
        BaseScreen rest = BaseScreen.findScreenById(R.layout.layout_rest_between_cycle);
        // The click's result is not asserted; the stored flags checked after ok show what it did.
        rest.rootView.findViewById(R.id.included_checkbox).performClick();
        assertTrue(rest.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        // false here means the rest between cycles is now kept; -1 is passed as it stands.
        assertFalse(QuarotiaDatabase.isRestExcluded(-1));
        assertFalse(QuarotiaDatabase.isCoolEnabled());
        // The new times again reach the label only after the background calculation, so it is
        // polled until it is not blank.
        J3RunWorkoutTest.waitFor(() -> !J4EditTimesTest.text(main, R.id.new_total_value).trim().isEmpty());
        // 10 + 2 x 20 + 1 x 10 (the final rest is left out) = 60 s
        String total = J4EditTimesTest.text(main, R.id.new_total_value);
        // With two cycles only one rest lies between them, since the final one is left out: 10 +
        // 40 + 10 = 60 s, shown as 1:00.
        assertEquals("1:00", total);

        TestApp.tap(main, R.id.new_total_value);
        BaseScreen overview = BaseScreen.findScreenById(R.layout.layout_overview);
        // The overview agrees with the label in this case as well.
        assertEquals(total, ((TextView) overview.rootView.findViewById(R.id.time_total)).getText().toString());
        logged.assertNone();
    }
}
