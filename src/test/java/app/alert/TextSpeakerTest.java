/*
 * Checks that the app's speech engine stays off until the setting notes it reads have been saved,
 * and that when it then starts with a language the installed engine lacks, it reports not ready
 * and asks the activity to install voice data. The TestTtsEngine shadow replaces the platform
 * TextToSpeech for the whole class, so install and ready decide which engine exists and when its
 * start finishes.
 */
package app.alert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.TestApp;

/** The rules of the app's speaker that J15, J16 and J31 rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestTtsEngine.class)
public class TextSpeakerTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void engineStartsOnlyAfterTheSettingsWereSavedAndAsksForMissingLanguageData() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        TestTtsEngine.install("com.google.android.tts", Locale.US);
        // With no setting notes saved yet, initTts leaves the static tts field null.
        TextSpeaker.initTts(true, null);
        assertNull(TextSpeaker.tts);

        QuarotiaDatabase.setSettingNote(3, "1");
        QuarotiaDatabase.setSettingNote(1, "fr-FR");
        // With notes 3 and 1 saved the start goes ahead, asking for "fr-FR" from an engine
        // installed with only US English.
        TextSpeaker.initTts(true, null);
        // ready() finishes the engine's start, which is when the speaker checks the language.
        TestTtsEngine.ready();
        assertFalse(TextSpeaker.isReady());
        Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        // The requested language is also kept under name 2.
        assertEquals("fr-FR", QuarotiaDatabase.getNameOrDefault(2, null));
        logged.assertNone();
    }
}
