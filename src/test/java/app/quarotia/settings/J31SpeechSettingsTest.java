/*
 * Tests the new UI's speech settings for a timer step, with TestTtsEngine shadowing the
 * text-to-speech engine so that spoken text and language can be read back. Screens are found by
 * their integer tags through BaseScreen.findScreen. List rows are matched either by a view id
 * equal to the position or by their label's text. The first test edits the spoken text, plays the
 * example, picks German, sets a reminder 2 seconds ahead and then runs the timer until it speaks.
 * The second test sets a custom text on the rest step and switches to another engine.
 */
package app.quarotia.settings;

import static org.junit.Assert.*;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.Locale;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import app.alert.TestTtsEngine;
import app.alert.TextSpeaker;
import app.screens2.RowSelection;
import app.screens2.TimerSettingsScreen;

/** J31: the new UI's speech settings of a step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestTtsEngine.class)
public class J31SpeechSettingsTest {
    /**
     * Every test ends with logged.assertNone(), so exceptions the app logs fail the test.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Taps the row with the given position in the list of the screen with the given tag. */
    static void tapRow(int tag, int position) {
        // performClick must return true, so the row needs a click listener; the idle then lets the
        // resulting screen open.
        BaseScreen screen = BaseScreen.findScreen(0, tag);
        assertNotNull("screen not shown", screen);
        View row = findRow(tag, position);
        assertNotNull("no row " + position, row);
        assertTrue(row.performClick());
        TestApp.idle(500);
    }

    /**
     * Only rows currently attached to the RecyclerView are searched, and a row matches when its
     * view id equals the position; returns null when no attached row has it.
     */
    static View findRow(int tag, int position) {
        RecyclerView list = findList(BaseScreen.findScreen(0, tag).rootView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == position) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search that returns the first RecyclerView in pre-order, or null when the tree
     * has none.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps the row of the list showing the given label, once the screen's background load has added it. */
    static void tapLabel(int tag, String label) throws InterruptedException {
        // awaitText waits until the background load has shown the label. The row is then chosen by
        // an exact match on its R.id.label text, and the test fails if no attached row has it.
        RecyclerView list = findList(screen(tag).rootView);
        TestApp.awaitText(list, label);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.label);
            if (text != null && label.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                TestApp.idle(500);
                return;
            }
        }
        fail("no row " + label);
    }

    static BaseScreen screen(int tag) {
        BaseScreen screen = BaseScreen.findScreen(0, tag);
        assertNotNull("screen not shown", screen);
        return screen;
    }

    /**
     * Presses the title-bar back button of the screen with this tag and lets the UI settle.
     */
    static void back(int tag) {
        assertTrue(screen(tag).rootView.findViewById(R.id.navigation_bar_title_back).performClick());
        TestApp.idle(500);
    }

    @Test
    public void spokenTextAndLanguageOfAStep() throws Exception {
        // The engine is installed with its two locales before the activity starts, so the app can
        // see them from its first launch.
        TestTtsEngine.install("com.google.android.tts", Locale.US, Locale.GERMANY);
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        TestTtsEngine.ready();
        TestApp.tap(main, R.id.ok); // the first-run tips
        BaseScreen workout = screen(20172205);
        RowSelection work = new RowSelection(1, 0, 0, false);
        // what the Workout tab's step row does in edit mode (the tab is J22's)
        new TimerSettingsScreen(workout, work).onClose();
        TestApp.idle(500);
        // Row 3 opens the speech settings; the switch that follows turns speech on for the step.
        tapRow(20172280, 3);
        ((CompoundButton) screen(20172446).rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);

        // the text: "Cycle N" becomes "Round N"; a blank extra field is dropped
        tapRow(20172446, 3);
        // The text screen: "Round" is typed and add_right adds it, and leaving the screen stores
        // the pattern read back below.
        View text = screen(20172468).rootView;
        ((EditText) text.findViewById(R.id.textInputEditText)).setText("Round");
        assertTrue(text.findViewById(R.id.add_right).performClick());
        TestApp.idle(500);
        back(20172468);
        assertEquals("Round|^", QuarotiaDatabase.getCyclePattern(1, 0, 0, false));

        // the example row speaks what the timer will say
        tapRow(20172446, 1);
        // The shadow behind TextSpeaker.tts records the last utterance; tapping the example row
        // speaks "Round 1".
        TestTtsEngine engine = Shadow.extract(TextSpeaker.tts);
        assertEquals("Round 1", engine.getLastSpokenText());

        // engine and language: German
        tapRow(20172446, 11);
        // Row 11 opened the engine screen; its row 1 opens the language list.
        tapRow(18946219, 1);
        // The list fills in the background, so this polls at most 100 rounds of 10 ms until it
        // shows at least three rows.
        for (int i = 0; i < 100 && findList(screen(19039699).rootView).getChildCount() < 3; i++) {
            Thread.sleep(10);
            TestApp.idle(10);
        }
        TestApp.screenshot(main, "j31-language");
        // The label is the locale's display name in the JVM's default locale.
        tapLabel(19039699, Locale.GERMANY.getDisplayName());
        back(19039699);
        // The language is stored as the tag "de-DE", and the engine returned by ready() must now
        // use Locale.GERMANY.
        assertEquals("de-DE", QuarotiaDatabase.getLanguage(false));
        engine = TestTtsEngine.ready();
        assertEquals(Locale.GERMANY, engine.getCurrentLanguage());
        back(18946219);

        // reminder 2 seconds ahead; "+" at 0 is a mistake the stepper ignores
        tapRow(20172446, 9);
        // Starting from 0, the increase is ignored, the first decrease gives -1 and the second
        // gives -2.
        View stepper = findRow(20172446, 9);
        stepper.findViewById(R.id.stepper_increase).performClick();
        stepper.findViewById(R.id.stepper_decrease).performClick();
        TestApp.idle(100);
        findRow(20172446, 9).findViewById(R.id.stepper_decrease).performClick();
        TestApp.idle(100);
        TestApp.screenshot(main, "j31-speech-settings");
        // Both the stepper's label and the stored interval must read -2.
        assertEquals("-2 secs", ((TextView) findRow(20172446, 9).findViewById(R.id.text_center)).getText().toString());
        back(20172446);
        assertEquals(-2, QuarotiaDatabase.getInterval(1, 1, 3, false));

        // the timer speaks it in German 2 seconds before the work starts
        assertEquals("Round 3,", QuarotiaDatabase.getNoteOf(1, 1, 3, false));
        // Closing the settings and pressing start runs the timer.
        back(20172280);
        TestApp.tap(main, R.id.start_layout);
        // Polls at most 100 rounds of 100 ms until the engine has said "Round 1,", then checks it
        // was said in German.
        for (int i = 0; i < 100 && !"Round 1,".equals(engine.getLastSpokenText()); i++) {
            Thread.sleep(100);
            TestApp.idle(50);
        }
        assertEquals("Round 1,", engine.getLastSpokenText());
        assertEquals(Locale.GERMANY, engine.getCurrentLanguage());
        logged.assertNone();
    }

    @Test
    public void customTextAndEngine() throws Exception {
        // Two engines with the same locale, so the choice can only differ by engine.
        TestTtsEngine.install("com.google.android.tts", Locale.US);
        TestTtsEngine.install("com.example.tts", Locale.US);
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        TestTtsEngine.ready();
        // Selects the rest step rather than the work step used in the first test.
        RowSelection rest = new RowSelection(2, 0, 0, false);
        new TimerSettingsScreen(screen(20172205), rest).onClose();
        TestApp.idle(500);
        tapRow(20172280, 3);
        ((CompoundButton) screen(20172446).rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);

        // custom text "Breathe", switched on
        tapRow(20172446, 4);
        // The custom-text screen: its switch is turned on and "Breathe" is typed; leaving it
        // stores both, and they are read back through the same RowSelection.
        View custom = screen(20172414).rootView;
        ((CompoundButton) custom.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);
        ((EditText) custom.findViewById(R.id.textInputEditText)).setText("Breathe");
        TestApp.idle(500);
        TestApp.screenshot(main, "j31-custom");
        back(20172414);
        assertEquals("Breathe", QuarotiaDatabase.getSlotLabel(rest));
        assertTrue(QuarotiaDatabase.isCooldownOn(rest));

        // the engine list: the other engine
        tapRow(20172446, 11);
        // Row 0 of the engine screen opens the engine list.
        tapRow(18946219, 0);
        // The instance before the switch is kept, so the test can require that choosing another
        // engine makes TextSpeaker.tts a new object.
        TextToSpeech before = TextSpeaker.tts;
        tapLabel(18978152, "com.example.tts.Service");
        back(18978152);
        // getTtsEngine(false) gives the package name and getTtsEngine(true) gives the chosen
        // service's name.
        assertEquals("com.example.tts", QuarotiaDatabase.getTtsEngine(false));
        assertNotSame(before, TextSpeaker.tts);
        assertEquals("com.example.tts.Service", QuarotiaDatabase.getTtsEngine(true));
        logged.assertNone();
    }
}
