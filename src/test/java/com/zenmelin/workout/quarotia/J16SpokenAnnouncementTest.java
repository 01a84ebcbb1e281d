/*
 * Puts the TestTtsEngine shadow in place of the speech engine and reads back what it was asked to
 * speak. The first test sets phrases and triggers for the work and preparation through the time
 * editor's speech button. It also opens the same screen from the rest and cool-down screens,
 * checks the saved speech row, and then runs a workout to check the spoken order. The second test
 * opens the speech screen directly and exercises label parts, minute words and the odd-number
 * countdown preview.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.alert.TestTtsEngine;
import app.alert.TextSpeaker;
import app.alert.TtsSettingsFragment;

/** J16: the spoken announcement of a phase, from the text-to-speech button of the time editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TestTtsEngine.class)
public class J16SpokenAnnouncementTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** The resource the speech button of a screen shows above its text (tts_on / tts_off). */
    static int ttsIcon(int layout) {
        TextView button = BaseScreen.findScreenById(layout).rootView.findViewById(R.id.text_to_speach);
        // Compound drawables come in the order left, top, right, bottom, so index 1 is the top
        // icon; its shadow gives the drawable resource it was made from.
        return Shadows.shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void workAnnouncementIsSavedAndSpoken() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        // Installs the fake engine under that package with US English before any speech screen
        // opens.
        TestTtsEngine.install("com.google.android.tts", Locale.US);
        // the work time's editor (J4), then its text-to-speech button
        TestApp.tap(main, R.id.config_work);
        assertEquals(R.drawable.tts_off, ttsIcon(R.layout.time_number_picker));
        TestApp.clickIn(R.layout.time_number_picker, R.id.text_to_speach);
        // the first time, the engine and language screen (J15) comes up over it
        TestTtsEngine.ready();
        // ready lets the engine finish starting; awaitLanguageList waits until the settings screen
        // lists languages before OK is tapped.
        TestTtsEngine.awaitLanguageList();
        TestApp.clickIn(R.layout.layout_tts_settings, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.layout_tts_settings));

        TestApp.clickIn(R.layout.layout_timer_tts, R.id.text_to_speach_text);
        ((EditText) BaseScreen.findScreenById(R.layout.layout_text_input).rootView.findViewById(R.id.edit)).setText("Go hard");
        TestApp.clickIn(R.layout.layout_text_input, R.id.ok);
        // an interval of 0:00 is a mistake the screen ignores
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.every_at_value);
        View selector = BaseScreen.findScreenById(R.layout.dialog_number_selector).rootView.findViewById(R.id.selector_4);
        // Five taps on the third child of selector_4 give the interval 5 shown below.
        for (int i = 0; i < 5; i++) {
            ((ViewGroup) selector).getChildAt(2).performClick();
        }
        TestApp.clickIn(R.layout.dialog_number_selector, R.id.ok);
        View screen = BaseScreen.findScreenById(R.layout.layout_timer_tts).rootView;
        assertEquals("5", ((TextView) screen.findViewById(R.id.every_at_value)).getText().toString());
        // spoken when the work starts: the speaker of the right (default) trigger
        screen.findViewById(R.id.trigger_right_layout).findViewById(R.id.trigger_tts).performClick();
        TestApp.screenshot(screen, BaseScreen.activity, "j16-announcement");
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.play_text);
        // The engine is the shadow of TextSpeaker.tts, so its list holds every phrase sent in this
        // test, previews included.
        TestTtsEngine engine = Shadow.extract(TextSpeaker.tts);
        // The preview speaks the label, "Cycle" with its number and spaces, and then the typed
        // phrase.
        assertEquals(Arrays.asList("Cycle  1 ", "Go hard"), engine.getSpokenTextList());

        TestApp.clickIn(R.layout.layout_timer_tts, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.layout_timer_tts));
        // the time editor below is told, and its button now shows speech on
        assertEquals(R.drawable.tts_on, ttsIcon(R.layout.time_number_picker));
        TestApp.clickIn(R.layout.time_number_picker, R.id.cancel);
        // Reads back the work's saved speech: row[1] is the text and row[0] is a packed long,
        // whose key's last digit and speech type are checked.
        Object[] row = QuarotiaDatabase.getSpeechRow(0, 0, 2, false);
        assertEquals("Go hard", row[1]);
        long packed = (Long) row[0];
        assertEquals(2, QuarotiaDatabase.getKey(packed) % 10);
        assertEquals(0, QuarotiaDatabase.getSpeechType(packed));

        // a second opening, for the preparation: spoken at once when the workout starts
        TestApp.tap(main, R.id.config_prepare);
        TestApp.clickIn(R.layout.time_number_picker, R.id.text_to_speach);
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.text_to_speach_text);
        ((EditText) BaseScreen.findScreenById(R.layout.layout_text_input).rootView.findViewById(R.id.edit)).setText("Get ready");
        TestApp.clickIn(R.layout.layout_text_input, R.id.ok);
        BaseScreen.findScreenById(R.layout.layout_timer_tts).rootView.findViewById(R.id.trigger_left_layout)
                .findViewById(R.id.trigger_tts).performClick();
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.ok);
        TestApp.clickIn(R.layout.time_number_picker, R.id.cancel);

        // the rest between tabatas and the cool-down open the same screen from their speech buttons
        TestApp.tap(main, R.id.rest_between);
        TestApp.clickIn(R.layout.layout_rest_between_cycle, R.id.text_to_speach);
        assertNotNull(BaseScreen.findScreenById(R.layout.layout_timer_tts));
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.ok);
        TestApp.clickIn(R.layout.layout_rest_between_cycle, R.id.ok);
        TestApp.tap(main, R.id.cooldown);
        TestApp.clickIn(R.layout.layout_cooldown, R.id.text_to_speach);
        // a typed phrase shows the master switch "Enabled"; one tap turns it off, number speech too
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.text_to_speach_text);
        ((EditText) BaseScreen.findScreenById(R.layout.layout_text_input).rootView.findViewById(R.id.edit)).setText("Cool down");
        TestApp.clickIn(R.layout.layout_text_input, R.id.ok);
        TextView master = BaseScreen.findScreenById(R.layout.layout_timer_tts).rootView.findViewById(R.id.enabled);
        assertEquals("Enabled", master.getText().toString());
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.enabled);
        assertEquals("Disabled", master.getText().toString());
        // Turning the master switch off also shows number speech as Disabled.
        assertEquals("Disabled", ((TextView) BaseScreen.findScreenById(R.layout.layout_timer_tts).rootView.findViewById(R.id.number_enable)).getText().toString());
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.ok);
        TestApp.clickIn(R.layout.layout_cooldown, R.id.ok);

        // what the workout speaks from its start to the work of cycle 1, after a 1-second preparation
        QuarotiaDatabase.setSetValue2(R.string.preparation, 1);
        TestApp.tap(main, R.id.start);
        // Blocks until the workout reaches phase 2, then until at least six phrases have been
        // spoken.
        J3RunWorkoutTest.waitFor(() -> WorkoutTimer.phase == 2);
        J3RunWorkoutTest.waitFor(() -> engine.getSpokenTextList().size() >= 6);
        // after the preview: the preparation's text at the start, then the work's
        assertEquals(Arrays.asList("Set  1 ", "Get ready", "Cycle  1 ", "Go hard"), engine.getSpokenTextList().subList(2, 6));
        logged.assertNone();
    }

    @Test
    public void labelPartsMinuteWordsAndNumberPreview() throws Exception {
        TestApp.startFromLauncher(false);
        TestTtsEngine.install("com.google.android.tts", Locale.US);
        QuarotiaDatabase.setSettingNote(3, "1");
        // Closing this rest settings fragment straight away and then idling leaves the timer
        // speech screen open for the clicks below.
        new TtsSettingsFragment(R.string.rest, 0, 0, new BaseScreen(), 0,
                QuarotiaDatabase.setSoundByLabel(R.string.rest), false).onClose();
        TestApp.idle(500);
        TestTtsEngine engine = TestTtsEngine.ready();

        // the label's parts: "Cycle", the number, and one more part added on the right
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.text_to_speach_text_prefix);
        ViewGroup parts = BaseScreen.findScreenById(R.layout.layout_arguments).rootView.findViewById(R.id.layouts);
        // Two parts at first, the word and the number; add_right appends a third.
        assertEquals(2, parts.getChildCount());
        TestApp.clickIn(R.layout.layout_arguments, R.id.add_right);
        assertEquals(3, parts.getChildCount());
        TestApp.clickIn(R.layout.layout_arguments, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.layout_arguments));

        // minute words: singular the same as plural
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.translate_value);
        TestApp.clickIn(R.layout.layout_arguments_second_minutes, R.id.equal);
        TestApp.clickIn(R.layout.layout_arguments_second_minutes, R.id.ok);
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.play_trans);
        // With singular set equal to plural, both 1 and 2 are spoken with "minute".
        assertEquals(Arrays.asList(" 1  minute ", " 2  minute "), engine.getSpokenTextList());

        // odd numbers of a 10-second countdown preview
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.number_enable);
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.odd_numbers);
        TestApp.clickIn(R.layout.layout_timer_tts, R.id.play_number);
        // 11 s of idle covers the whole 10-second preview.
        TestApp.idle(11000);
        List<String> spoken = engine.getSpokenTextList();
        // The first two entries are the minute preview; with odd numbers on, the countdown speaks
        // only 9, 7, 5, 3 and 1.
        assertEquals(Arrays.asList("9", "7", "5", "3", "1"), spoken.subList(2, spoken.size()));
        logged.assertNone();
    }
}
