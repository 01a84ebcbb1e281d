package app.screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** J23: the Workout tab's rows, quick edit (StepperController) and edit mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J23WorkoutTabTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    private QuarotiaActivity main;
    private ViewGroup rows;

    private void start() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.ok);
        rows = main.findViewById(R.id.rows_layout);
    }

    private String rowText(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    @Test
    public void quickEditChangesStepsAndCounts() throws Exception {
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
        TestApp.tap(main, R.id.countdown_stepper_increase);
        assertEquals("21", rowText(work));
        assertEquals("4:08", text(R.id.total_time));
        // Stopwatch makes the step count up; the total names it apart.
        TestApp.tap(main, R.id.stopwatch_layout);
        assertTrue(QuarotiaDatabase.getStartLabel(1, 0, 0, false), rowText(work).startsWith("Stopwatch"));
        assertTrue(text(R.id.total_time).endsWith("Stopwatch x 8"));
        TestApp.tap(main, R.id.countdown_layout);
        assertEquals("21", rowText(work));
        click(work);
        assertNull("a second tap closes the box", main.findViewById(R.id.quick_edit_layout));

        // Sets never go below one; a second set shows the rest between sets.
        click(sets);
        TestApp.tap(main, R.id.stepper_decrease);
        box = main.findViewById(R.id.quick_edit_layout);
        assertEquals("1", ((TextView) box.findViewById(R.id.text)).getText().toString());
        assertEquals(1, QuarotiaDatabase.getSetRounds(false));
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
        assertEquals(View.VISIBLE, main.findViewById(R.id.mode_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.total_time_start_layout).getVisibility());
        TestApp.screenshot(main, "j23_edit");

        // The cool-down row opens TimerSettingsScreen; its switch turns the step on.
        View coolDown = rows.findViewById(6);
        assertEquals("None", rowText(coolDown));
        click(coolDown);
        BaseScreen settings = BaseScreen.findScreenById(R.layout.ios_generic_layout);
        assertTrue(settings instanceof TimerSettingsScreen);
        SwitchCompat on = main.findViewById(R.id.switch_view);
        assertFalse(on.isChecked());
        on.setChecked(true);
        TestApp.idle(500);
        TestApp.screenshot(main, "j23_step_settings");
        TestApp.tap(main, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.ios_generic_layout));
        assertFalse("None".equals(rowText(coolDown)));
        logged.assertNone();
    }
}
