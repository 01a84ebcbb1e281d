/*
 * Robolectric tests of the Colors screen in edit mode. openWorkoutColors goes from launch through
 * edit mode to ColorsScreen and opens step 1's row colours in ColorExampleScreen. open holds the
 * main looper while the threads a tap starts finish, to show that a list gets its rows only once
 * the main thread runs. pick finds a swatch by a view id equal to its colour value and taps its
 * circle. color reads back the stored colour of step 1 for the current program under one of three
 * keys.
 */
package app.screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

import java.util.Set;

/** J27: Colors on the Workout tab: a step's row colours (ColorExampleScreen) and ring colour (ColorEditScreen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J27ColorsTest {
    /**
     * ARGB values of the swatches the tests pick; pick uses them as view ids.
     */
    private static final int PURPLE = 0xFF9C27B0, TEAL = 0xFF009688, YELLOW = 0xFFFFEB3B;
    /**
     * Keys passed to QuarotiaDatabase.getColor for the step's background, label and ring colours.
     */
    private static final int BACKGROUND = 28141781, LABEL = 28235807, RING = 28437219;

    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openWorkoutColors; open, pick and colorsRow reach the top screen through it.
     */
    private QuarotiaActivity main;

    private static void click(View view) {
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    /**
     * Opens a colour screen and waits, the main looper held, for the threads the tap started (its
     * background load) to end; returns the rows its list shows by then.
     */
    private int open(View row) throws InterruptedException {
        // Snapshot of live threads taken before the tap, so any thread seen afterwards was started
        // by it.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        assertTrue(row.performClick());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(t)) {
                // Each new thread is joined for at most 5 seconds while the main looper stays
                // unidled.
                t.join(5000);
            }
        }
        RecyclerView list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        // The count is read before the idle, so it shows what reached the list from the background
        // load alone. The idle afterwards runs the posted work.
        int shown = list.getAdapter().getItemCount();
        TestApp.idle(500);
        return shown;
    }

    /** Taps the swatch of a colour in the top screen's lists. */
    private void pick(int color) {
        View check = TestApp.topScreen(main).findViewById(color);
        assertNotNull("no swatch " + Integer.toHexString(color), check);
        // The swatch's view id is its colour; the tap goes to the circle in the same parent.
        click(((View) check.getParent()).findViewById(R.id.circle));
    }

    /** The Colors screen's row of a step: the first list (row colours) or the second (ring). */
    private View colorsRow(int position, boolean ring) {
        ViewGroup list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Both lists use the step position as row id; ring rows are told apart by containing a
            // progress view.
            if (row.getId() == position && (row.findViewById(R.id.progress) != null) == ring) {
                return row;
            }
        }
        // No matching child fails the test, naming the position asked for.
        throw new AssertionError("no row " + position);
    }

    private QuarotiaActivity openWorkoutColors() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.ok);
        TestApp.tap(main, R.id.edit);
        TestApp.tap(main, R.id.color);
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_layout) instanceof ColorsScreen);
        // The rows go into the shown list on the main thread only, not from the background load.
        assertEquals(0, open(colorsRow(1, false)));
        // The example screen must be on top after the row is opened.
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_layout_container_top) instanceof ColorExampleScreen);
        return main;
    }

    private static int color(int key) {
        // The colour stored under the key for step 1 of the current program.
        return QuarotiaDatabase.getColor(key, 1, QuarotiaDatabase.getCurrentIndex());
    }

    @Test
    public void stepColoursShowOnTheWorkoutTabAndTheTimer() throws Exception {
        openWorkoutColors();
        pick(PURPLE);
        TestApp.screenshot(main, "j27_example");
        // The pick is stored at once as the background colour, before OK.
        assertEquals(PURPLE, color(BACKGROUND));
        click(TestApp.topScreen(main).findViewById(R.id.ok));

        // Ring colour of the same step.
        assertEquals(0, open(colorsRow(1, true)));
        // The ring row of step 1 opens ColorEditScreen, which also shows no rows before the looper
        // runs.
        assertTrue(BaseScreen.findScreenById(R.layout.ios_generic_layout_container_top) instanceof ColorEditScreen);
        pick(TEAL);
        TestApp.screenshot(main, "j27_ring");
        assertEquals(TEAL, color(RING));
        click(TestApp.topScreen(main).findViewById(R.id.ok));
        // The two OKs close the ring screen and then ColorsScreen.
        click(TestApp.topScreen(main).findViewById(R.id.ok));

        View work = main.findViewById(R.id.rows_layout).findViewById(1);
        // Back on the tab, the work row's background is purple and its label uses the stored label
        // colour.
        assertEquals(PURPLE, ((ColorDrawable) work.getBackground()).getColor());
        assertEquals(color(LABEL), ((TextView) work.findViewById(R.id.label)).getCurrentTextColor());
        TestApp.tap(main, R.id.edit);
        TestApp.tap(main, R.id.start_layout);
        TestApp.idle(1000);
        // Edit mode is left before Start, and next skips preparation so the work state shows the
        // ring colour as its background.
        TestApp.tap(main, R.id.timer_next);
        TextView state = main.findViewById(R.id.state);
        assertEquals("Workout", state.getText().toString());
        assertEquals(TEAL, ((GradientDrawable) state.getBackground()).getColor().getDefaultColor());
        logged.assertNone();
    }

    @Test
    public void labelFollowsTheBackgroundUnlessChosenAndResetAsksFirst() throws Exception {
        openWorkoutColors();
        pick(PURPLE);
        // With no chosen text colour, the label colour is getColorOrDefault of the background.
        assertEquals(QuarotiaDatabase.getColorOrDefault(PURPLE), color(LABEL));

        // A chosen text colour stays when the background changes; Auto follows it again.
        View textColor = TestApp.topScreen(main).findViewById(R.id.recyclerView).findViewById(0);
        click(textColor);
        pick(YELLOW);
        // Row 0 of the list is the text colour; a picked yellow stays even after the background
        // becomes teal.
        assertEquals(YELLOW, color(LABEL));
        click(textColor);
        pick(TEAL);
        assertEquals(YELLOW, color(LABEL));
        click(textColor);
        click(TestApp.topScreen(main).findViewById(R.id.auto_color_layout).findViewById(R.id.circle));
        // Auto drops the chosen colour, so the label follows the teal background again.
        assertEquals(QuarotiaDatabase.getColorOrDefault(TEAL), color(LABEL));

        // Reset: a cancelled sheet keeps the colours, the confirmed one deletes them.
        click(TestApp.topScreen(main).findViewById(R.id.reset));
        click(TestApp.topScreen(main).findViewById(R.id.action_cancel));
        // Cancel on the reset sheet keeps the teal background.
        assertEquals(TEAL, color(BACKGROUND));
        click(TestApp.topScreen(main).findViewById(R.id.reset));
        click(TestApp.topScreen(main).findViewById(R.id.action_delete));
        // After a confirmed reset, getColor reads -1 for the background and opaque black for the
        // label.
        assertEquals(-1, color(BACKGROUND));
        assertEquals(0xFF000000, color(LABEL));
        logged.assertNone();
    }
}
