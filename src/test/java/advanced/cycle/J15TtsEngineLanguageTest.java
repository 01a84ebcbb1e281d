/*
 * Robolectric test of the speech settings screen, with TestTtsEngine in place of the TextToSpeech
 * shadow. It installs one engine offering two locales, opens the hint action dialog and its
 * text-to-speech switch, and then drives the fake engine by hand. It checks the screen before the
 * engine reports ready and again after, including the engine and language spinners. It also checks
 * that a picked language is stored and applied, and that the app's speaker then speaks through
 * that engine.
 */
package advanced.cycle;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;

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

/** J15: the speech engine and language, from the hint profiles' text-to-speech switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestTtsEngine.class)
public class J15TtsEngineLanguageTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void languagePickedIsSavedAndSpoken() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        // Installed before the screen opens, so the package manager already lists the engine and
        // its languages are known.
        TestTtsEngine.install("com.google.android.tts", Locale.US, Locale.GERMANY);
        View hint = new View(main);
        hint.setId(R.id.hint);
        main.click(hint);
        TestApp.idle(500);
        // Checked beforehand, so the later "1" is known to come from opening the screen.
        assertNull(QuarotiaDatabase.getNameOrDefault(3, null));
        TestApp.clickIn(R.layout.dialog_action, R.id.text_to_speach);
        // the screen was opened once: the app's speaker may start from now on
        assertEquals("1", QuarotiaDatabase.getNameOrDefault(3, null));
        View screen = BaseScreen.findScreenById(R.layout.layout_tts_settings).rootView;

        // the test phrase before the engine answered: "not supported", and no play button
        TestApp.clickIn(R.layout.layout_tts_settings, R.id.play);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.play).getVisibility());

        // ready answers onInit with SUCCESS on the engine the app created; the wait then covers
        // the loader thread that fills the language spinner.
        TestTtsEngine.ready();
        TestTtsEngine.awaitLanguageList();
        Spinner engines = screen.findViewById(R.id.engines);
        // One engine is installed and two locales are offered, and the first one offered, US, is
        // preselected.
        assertEquals(1, engines.getCount());
        Spinner languages = screen.findViewById(R.id.languages);
        assertEquals(2, languages.getCount());
        assertEquals(Locale.US.getDisplayName(), languages.getSelectedItem());
        TestApp.screenshot(screen, main, "j15-engine-language");

        languages.setSelection(1);
        TestApp.idle(500);
        // Picking index 1 stores the language tag in name slot 1; ready then extracts whatever
        // engine TextSpeaker now holds, so the check sees the current one.
        assertEquals("de-DE", QuarotiaDatabase.getNameOrDefault(1, null));
        TestTtsEngine engine = TestTtsEngine.ready();
        assertEquals(Locale.GERMANY, engine.getCurrentLanguage());
        assertTrue(TextSpeaker.isReady());

        TestApp.clickIn(R.layout.layout_tts_settings, R.id.ok);
        // OK closes the screen, and speech afterwards still reaches the same engine.
        assertNull(BaseScreen.findScreenById(R.layout.layout_tts_settings));
        TextSpeaker.speakNow("Los");
        assertEquals("Los", engine.getLastSpokenText());
        logged.assertNone();
    }
}
