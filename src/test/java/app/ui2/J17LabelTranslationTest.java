/*
 * Robolectric tests of custom labels in the time editors. The editor's translate button opens a
 * translation dialog; OK saves the text trimmed, cancel discards it, and reset clears it. The
 * editor title and, on the next start, the running screen's cycle labels show the result.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: classic work-time editor → translate → TranslationEditorDialog; the custom label shows in the editor. */
@RunWith(RobolectricTestRunner.class)
public class J17LabelTranslationTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Taps the editor's translate button and returns the translation dialog, failing the test if
     * it did not open.
     */
    private static BaseScreen openTranslation(QuarotiaActivity main, BaseScreen editor) {
        editor.rootView.findViewById(R.id.translate).performClick();
        TestApp.idle(500);
        BaseScreen dialog = BaseScreen.findScreenById(R.layout.layout_translation_editor);
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void customWorkLabelIsSavedAndShown() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        View work = new View(main);
        work.setId(R.id.config_work);
        // onConfigClick chooses the editor from the view's id, so a plain View with config_work
        // opens the work time editor.
        main.onConfigClick(work);
        TestApp.idle(500);
        BaseScreen editor = BaseScreen.findScreenById(R.layout.time_number_picker);
        assertNotNull(editor);
        TextView title = editor.rootView.findViewById(R.id.title);
        // With no custom label the title is the workout string resource.
        assertEquals(main.getString(R.string.workout), title.getText().toString());

        BaseScreen dialog = openTranslation(main, editor);
        ((EditText) dialog.rootView.findViewById(R.id.edit)).setText("Trabajo");
        dialog.rootView.findViewById(R.id.cancel).performClick(); // cancelled: nothing saved
        assertEquals(main.getString(R.string.workout), title.getText().toString());

        dialog = openTranslation(main, editor);
        ((EditText) dialog.rootView.findViewById(R.id.edit)).setText("  Trabajo ");
        dialog.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(200);
        // OK also closes the dialog.
        assertNull(BaseScreen.findScreenById(R.layout.layout_translation_editor));
        assertEquals("Trabajo", title.getText().toString());

        dialog = openTranslation(main, editor); // the saved text comes back, with a reset button
        assertEquals("Trabajo", ((EditText) dialog.rootView.findViewById(R.id.edit)).getText().toString());
        // A saved label brings up the reset button, which restores the resource title.
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.reset).getVisibility());
        dialog.rootView.findViewById(R.id.reset).performClick();
        assertEquals(main.getString(R.string.workout), title.getText().toString());
        logged.assertNone();
    }

    @Test
    public void translatedCyclesLabelShowsInTheRun() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        TestApp.tap(main, R.id.cycle);
        BaseScreen editor = BaseScreen.findScreenById(R.layout.time_number_picker);
        BaseScreen dialog = openTranslation(main, editor);
        ((EditText) dialog.rootView.findViewById(R.id.edit)).setText("Rondas");
        dialog.rootView.findViewById(R.id.ok).performClick();
        // Cancelling the editor keeps the label, since the dialog's OK already saved it.
        editor.rootView.findViewById(R.id.cancel).performClick();

        // A fresh start has to read the label back from what was saved.
        main = TestApp.startFromLauncher(false); // the next start of the app, run in landscape
        TestApp.tap(main, R.id.rotate);
        TestApp.tap(main, R.id.start);
        // Both the portrait and the landscape cycle labels show the saved text.
        assertEquals("Rondas", ((TextView) main.findViewById(R.id.cycles_label)).getText().toString());
        assertEquals("Rondas", ((TextView) main.findViewById(R.id.cycles_label_landscape)).getText().toString());
        logged.assertNone();
    }
}
