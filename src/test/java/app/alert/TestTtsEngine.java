/*
 * Test double for Android speech. As a Robolectric shadow of TextToSpeech, it keeps a static set
 * of offered locales that getAvailableLanguages returns. install registers an engine service with
 * the shadow package manager so the app finds the engine. Tests then answer the engine by hand
 * through ready and wait for the UI with awaitLanguageList, and the Resetter empties the shared
 * state between tests.
 */
package app.alert;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The device's speech engine for the speech jobs (J15, J16, J31): Robolectric's TextToSpeech
 * shadow, which also answers the list of languages the engine offers, and an engine service that
 * the package manager lists. Use with {@code @Config(shadows = TestTtsEngine.class)}.
 */
@Implements(TextToSpeech.class)
public class TestTtsEngine extends ShadowTextToSpeech {
    /**
     * Static so install can fill it before any TextToSpeech exists; LinkedHashSet keeps insertion
     * order, which fixes the order of the offered languages.
     */
    private static final Set<Locale> languages = new LinkedHashSet<>();

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        // Returns a copy, so the app cannot change the shared set.
        return new LinkedHashSet<>(languages);
    }

    @Resetter
    public static void resetLanguages() {
        languages.clear();
        // Also clears the base shadow's own static state, so no language availability carries over
        // to the next test.
        ShadowTextToSpeech.reset();
    }

    /** Installs an engine package offering these languages. */
    public static void install(String packageName, Locale... offered) {
        // The service class name is the package plus ".Service"; the filter with the TTS service
        // action and default category is what lets engine queries find it.
        ComponentName service = new ComponentName(packageName, packageName + ".Service");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, filter);
        } catch (Exception e) {
            // Any failure while registering the filter fails the test at setup.
            throw new AssertionError(e);
        }
        for (Locale locale : offered) {
            languages.add(locale);
            ShadowTextToSpeech.addLanguageAvailability(locale);
        }
    }

    /** Waits until the engine and language screen (J15) lists the languages its loader thread read. */
    public static void awaitLanguageList() throws InterruptedException {
        Spinner languages = BaseScreen.findScreenById(R.layout.layout_tts_settings).rootView.findViewById(R.id.languages);
        // Polls up to 200 times, sleeping 10 ms and idling 10 ms each round, so roughly 2 seconds
        // at most; a timeout is not reported here.
        for (int i = 0; i < 200 && languages.getAdapter() == null; i++) {
            Thread.sleep(10);
            TestApp.idle(10);
        }
    }

    /** The engine the app made last answers that it is ready. */
    public static TestTtsEngine ready() {
        // TextSpeaker.tts is the engine the app made last; extracting its shadow and calling
        // onInit with SUCCESS plays the engine's ready callback.
        TestTtsEngine engine = org.robolectric.shadow.api.Shadow.extract(TextSpeaker.tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }
}
