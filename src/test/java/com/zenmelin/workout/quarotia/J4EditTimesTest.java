/*
 * Sets preparation, work and rest times and cycle and tabata counts through the number-picker
 * editor opened from the classic main screen, then checks the stored values, the main-screen
 * labels and the first phase of a run. The edit helper, also used by other tests, opens an editor
 * by tapping a field, fills its rightmost pickers, presses save or cancel and waits until the
 * editor is gone. A second test turns advanced intervals on and checks that a time field first
 * asks before replacing, while a count field opens the editor straight away.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J4: prepare / work / rest times and cycle / tabata counts set from the classic main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J4EditTimesTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Sets the editor's digits (tens of minutes, minutes, tens of seconds, seconds), then taps the button. */
    static void edit(QuarotiaActivity main, int field, int button, int... digits) {
        TestApp.tap(main, field);
        BaseScreen editor = BaseScreen.findScreenById(R.layout.time_number_picker);
        assertNotNull("no time editor", editor);
        int[] pickers = {R.id.n1, R.id.n2, R.id.n3, R.id.n4};
        for (int i = 0; i < digits.length; i++) {
            ((NumberPicker) editor.rootView.findViewById(pickers[4 - digits.length + i])).setValue(digits[i]);
        }
        assertTrue(editor.rootView.findViewById(button).performClick());
        // Idling lets the button's work run, and the editor must then be gone for either save or
        // cancel.
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.time_number_picker));
    }

    static String text(QuarotiaActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void editedValuesShowOnTheMainScreenAndDriveTheRun() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        edit(main, R.id.config_prepare, R.id.save, 0, 7);
        // Three digits make 1 minute 35 seconds, stored as 95.
        edit(main, R.id.config_work, R.id.save, 1, 3, 5);          // 1:35
        edit(main, R.id.config_rest, R.id.save, 1, 5);
        // The count editor uses the same pickers, so 1 and 2 make 12 cycles.
        edit(main, R.id.cycle, R.id.save, 1, 2);
        edit(main, R.id.tabatas, R.id.save, 0, 0);                 // no tabatas: stored as 1
        edit(main, R.id.config_rest, R.id.cancel, 4, 4);           // cancelled: unchanged

        // The rest stays at 15, so the cancelled edit of 44 changed nothing.
        assertEquals(7, QuarotiaDatabase.getTypeCount(R.string.preparation));
        assertEquals(95, QuarotiaDatabase.getTypeCount(R.string.workout));
        assertEquals(15, QuarotiaDatabase.getTypeCount(R.string.rest));
        assertEquals(12, QuarotiaDatabase.getTypeCount(R.string.cycles));
        assertEquals(1, QuarotiaDatabase.getTypeCount(R.string.tabatas));
        assertEquals("Preparation\n7", text(main, R.id.config_prepare));
        assertEquals("Workout\n1:35", text(main, R.id.config_work_text));
        assertEquals("Rest\n15", text(main, R.id.config_rest));
        assertEquals("12\nCycles", text(main, R.id.cycle));
        TestApp.screenshot(main, "j4_edited");

        TestApp.tap(main, R.id.start);
        assertEquals("1/12", text(main, R.id.cycle_value));
        // The run begins with the preparation phase, so its duration is the 7 seconds saved above.
        assertEquals(7, WorkoutTimer.phaseDuration);
        logged.assertNone();
    }

    @Test
    public void advancedModeAsksBeforeATimeIsReplaced() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        QuarotiaSettings.recordFlag(1470673470260L, true);         // advanced intervals on
        TestApp.tap(main, R.id.config_prepare);
        BaseScreen ask = BaseScreen.findScreenById(R.layout.layout_advanced_ask);
        assertNotNull(ask);
        TestApp.screenshot(main, "j4_advanced_ask");
        // The replace button closes the question and opens the time editor.
        assertTrue(ask.rootView.findViewById(R.id.replace_advanced).performClick());
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.layout_advanced_ask));
        assertNotNull(BaseScreen.findScreenById(R.layout.time_number_picker));

        // counts never ask
        BaseScreen.findScreenById(R.layout.time_number_picker).rootView.findViewById(R.id.cancel).performClick();
        TestApp.idle(500);
        TestApp.tap(main, R.id.cycle);
        assertNull(BaseScreen.findScreenById(R.layout.layout_advanced_ask));
        assertNotNull(BaseScreen.findScreenById(R.layout.time_number_picker));
        logged.assertNone();
    }
}
