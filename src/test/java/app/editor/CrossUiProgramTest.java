/*
 * Checks that the current program is shared between the new UI and the classic UI: a program
 * created and selected in one UI is the checked or titled program after a restart into the other.
 * Each test finishes its first activity and starts the other UI from the launcher, so only what
 * was stored survives between the two halves. Clicks and waits go through J26ProgramsTest's
 * helpers, which also settle the screens' background loads.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A program created in one UI is the current program in the other. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrossUiProgramTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void aProgramMadeInTheNewUiIsCurrentInTheClassicOne() throws Exception {
        // The two halves of each test pass true for the new UI and false for the classic one.
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.programs);
        J26ProgramsTest.settle();
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.add));
        ViewGroup list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        // The editor's list mixes several kinds of row. Only the row with a text input layout is
        // the name field, so "Core" goes into that row alone.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.textInputLayout) != null)
                ((TextView) list.getChildAt(i).findViewById(R.id.textInputEditText)).setText("Core");
        }
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.ok));
        // The first OK saves the new program, and the second leaves the programs screen, which
        // makes it the current program.
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.ok));
        // The current index is read before finish so the name can be checked against the stored
        // program.
        int core = QuarotiaDatabase.getCurrentIndex();
        assertEquals("Core", QuarotiaDatabase.getSettingText(core));
        main.finish();

        main = TestApp.startFromLauncher(false);
        // The classic activity dispatches on the clicked view's id, so a bare View with the sets
        // id opens the programs screen without touching its layout.
        View sets = new View(main);
        sets.setId(R.id.quarotia_sets);
        main.click(sets);
        TestApp.idle(500);
        ViewGroup rows = TestApp.topScreen(main).findViewById(R.id.row_container);
        String checked = null;
        // If several rows were checked, the last one would win; the assertion expects exactly the
        // Core row's text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((CheckBox) rows.getChildAt(i).findViewById(R.id.quarotia_set_checkbox)).isChecked())
                checked = ((TextView) rows.getChildAt(i).findViewById(R.id.quarotia_set_row_desc)).getText().toString();
        }
        assertEquals("Core", checked);
        logged.assertNone();
    }

    @Test
    public void aProgramMadeInTheClassicUiIsCurrentInTheNewOne() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        View sets = new View(main);
        sets.setId(R.id.quarotia_sets);
        main.click(sets);
        TestApp.idle(500);
        // Add, then edit, opens the name field, which is then found by the edit id.
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.add));
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.edit));
        ((TextView) TestApp.topScreen(main).findViewById(R.id.edit)).setText("Arms");
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.ok));
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.ok));
        ViewGroup rows = TestApp.topScreen(main).findViewById(R.id.row_container);
        // Checking the Arms row selects it, and the final OK stores that selection as the current
        // program.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Arms".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.quarotia_set_row_desc)).getText()))
                rows.getChildAt(i).findViewById(R.id.quarotia_set_checkbox).performClick();
        }
        J26ProgramsTest.click(TestApp.topScreen(main).findViewById(R.id.ok));
        main.finish();

        main = TestApp.startFromLauncher(true);
        // The title is looked up inside the parent of the programs button, so it must be the
        // workout bar's own title.
        View workoutBar = (View) main.findViewById(R.id.programs).getParent();
        assertEquals("Arms", ((TextView) workoutBar.findViewById(R.id.navigation_bar_title)).getText().toString());
        logged.assertNone();
    }
}
