/*
 * Runs a short classic workout that uses device sound files, a spoken hint profile and music for
 * each phase, then checks what Robolectric's shadows recorded: which sound paths the SoundPool
 * played and how often, which hint lay over which phase and was spoken, and which files
 * MediaPlayer loaded and in what order. A second test checks that pausing the activity stops the
 * ticks without starting a service. It then builds QuarotiaService directly and checks its
 * foreground notification, and that the service takes the clock over and gives it back. Every
 * setting is written straight to QuarotiaDatabase, Preferences or QuarotiaSettings before the
 * start tap, and QuarotiaActivity.refreshMenus makes the main screen pick the new values up.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import advanced.cycle.AdvancedUtils;
import app.ui2.Preferences;

/** J3: the cue sounds, speech, hint overlay and music of a classic run, and the background service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J3CuesAndServiceTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @After
    public void stopMusic() {
        // MusicPlayerManager is reached statically, so stopping it after every test keeps music
        // started by one test from running into the next.
        MusicPlayerManager.stop(true);
    }

    /**
     * Writes a tiny file beginning with an ID3 header into the app's files directory and returns
     * its absolute path. Calling it again with the same name overwrites the file and returns the
     * same path, which is why the assertions below call file(...) again to get a path to compare.
     */
    private static String file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("ID3".getBytes());
        }
        return file.getAbsolutePath();
    }

    @Test
    public void cuesSpeechHintAndMusicFollowThePhases() throws Exception {
        // speech starts only once the TTS screen has been saved (note 3)
        QuarotiaDatabase.open(RuntimeEnvironment.getApplication());
        QuarotiaDatabase.setSettingNote(3, "1");
        QuarotiaDatabase.closeDatabase();
        List<Object> music = Collections.synchronizedList(new ArrayList<>());
        // Each data source given to MediaPlayer is recorded in call order and reported as 90000 ms
        // long with no preparation delay; the list is synchronized because the player may be set
        // up off the test thread.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            music.add(source);
            return new ShadowMediaPlayer.MediaInfo(90000, 0);
        });
        // This marks the default locale as available in the shadow engine, so a language check
        // against it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        // The shadow engine never calls its init listener by itself, so success is reported by
        // hand; the static TextSpeaker.tts must already exist once startClassic returns.
        shadowOf(app.alert.TextSpeaker.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine is ready
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // Prepare 3 s, work 1 s, rest 1 s, 2 cycles and 1 tabata run as prepare, work, rest and
        // work, then the end, with no rest after the last work. That gives three countdown sounds,
        // two go sounds and one rest countdown.
        QuarotiaDatabase.setSetValue2(R.string.preparation, 3);
        QuarotiaDatabase.setSetValue2(R.string.workout, 1);
        QuarotiaDatabase.setSetValue2(R.string.rest, 1);
        QuarotiaDatabase.setSetValue2(R.string.cycles, 2);
        QuarotiaDatabase.setSetValue2(R.string.tabatas, 1);
        QuarotiaActivity.refreshMenus();

        // cue sounds chosen from device files, as the sound picker saves them
        String[] keys = {"sound_prepare_countdown", "sound_go", "sound_cycle_done", "sound_all_done", "sound_rest_countdown"};
        for (String key : keys) {
            Preferences.soundSettings().saveString(key, file(key + ".mp3"));
        }
        // The loader is started only after every path above is saved, so it loads the device files
        // and not the earlier sounds.
        WorkoutTimer.startSoundLoader();
        // a hint profile with speech on, as the exercise editor saves it (legacy profiles)
        QuarotiaDatabase.saveName(QuarotiaDatabase.getTimeStamp(), "Squats");
        // The id is found by the name saved on the line above, so both lines must use the same
        // name.
        int profile = QuarotiaDatabase.findIdByName("Squats");
        exercises.actions.ActionStorage.saveActionFile("Squats", 1, "Keep your back straight");
        exercises.actions.ActionStorage.saveActionFile("Squats", 2, "Knees over toes");
        QuarotiaDatabase.setAllSets(0, profile);
        AdvancedUtils.setHint(0, "Squats");
        QuarotiaDatabase.setTimerEnabled("Squats", true);
        // music per phase, as the per-cycle music screen saves it
        WorkoutTimer.setMusicEnabled(true);
        WorkoutTimer.setCycleMusicOn(true);
        QuarotiaSettings.recordEvent(1470815627527L, 1, 0, file("warmup.mp3"));
        QuarotiaSettings.recordEvent(1470803248656L, 1, 1, file("work.mp3"));
        QuarotiaSettings.recordEvent(1470803327789L, 1, 1, file("rest.mp3"));
        // Idling gives the sound loader and the saved settings time to take effect before the run
        // starts.
        TestApp.idle(500);

        TestApp.tap(main, R.id.start);
        // the hint of the cycle to come lies over the prepare and rest phases, and is spoken
        List<String> hints = new ArrayList<>();
        // While a hint screen is up, each distinct "phase:text" pair is collected until Well done
        // appears. Checking contains keeps the first-seen order and drops repeats, so the expected
        // list means the first hint showed only in phase 1 and the second only in phase 3.
        J3RunWorkoutTest.waitFor(() -> {
            BaseScreen hint = BaseScreen.findScreenById(R.layout.dialog_transparent_hint);
            String seen = hint == null ? null
                    : WorkoutTimer.phase + ":" + ((TextView) hint.rootView.findViewById(R.id.hint_msg)).getText();
            if (seen != null && !hints.contains(seen)) hints.add(seen);
            return BaseScreen.findScreenById(R.layout.layout_well_done) != null;
        });
        assertEquals(Arrays.asList("1:Keep your back straight", "3:Knees over toes"), hints);
        assertEquals(Arrays.asList("Keep your back straight", "Knees over toes"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        // countdown 3-2-1, "go" at each of the two work phases, the rest countdown, the end
        java.lang.reflect.Field poolField = WorkoutTimer.class.getDeclaredField("soundPool");
        poolField.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) poolField.get(null));
        String allDone = file("sound_all_done.mp3");
        J3RunWorkoutTest.waitFor(() -> pool.wasPathPlayed(allDone));     // played on its own thread
        // file(...) returns the same path that was saved for the key, so its playbacks can be
        // counted by path.
        assertEquals(3, pool.getPathPlaybacks(file("sound_prepare_countdown.mp3")).size());
        assertEquals(2, pool.getPathPlaybacks(file("sound_go.mp3")).size());
        assertTrue(pool.wasPathPlayed(file("sound_cycle_done.mp3")));
        assertEquals(1, pool.getPathPlaybacks(file("sound_rest_countdown.mp3")).size());
        assertEquals(1, pool.getPathPlaybacks(allDone).size());
        // the music of each phase, in turn
        assertEquals(Arrays.asList(DataSource.toDataSource(file("warmup.mp3")),
                DataSource.toDataSource(file("work.mp3")), DataSource.toDataSource(file("rest.mp3"))), music);
        logged.assertNone();
    }

    @Test
    public void backgroundServiceTicksInTheForegroundButAnUnlicensedInstallPauses() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.start);
        // unlicensed: leaving the app pauses the workout and starts no service
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertFalse(WorkoutTimer.tickEnabled);
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(WorkoutTimer.tickEnabled);

        // the service itself, as the licensed path starts it
        ServiceController<QuarotiaService> controller = Robolectric.buildService(QuarotiaService.class).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(2, service.getLastForegroundNotificationId());
        // The notification's channel id must equal the package name, and that channel must be
        // registered with NotificationManager.
        assertEquals("com.zenmelin.workout.quarotia", notification.getChannelId());
        assertNotNull(((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        assertEquals("App is running in background", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open App", notification.actions[0].title);
        assertEquals(QuarotiaActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // it takes over the clock and posts the ticks while the workout runs
        J3RunWorkoutTest.waitFor(() -> !WorkoutTimer.showClock);
        // The count is copied into a local so that the lambda, which needs an effectively final
        // value, compares against the count at this moment.
        int ticks = WorkoutTimer.tickCount;
        J3RunWorkoutTest.waitFor(() -> WorkoutTimer.tickCount > ticks);
        // back in the app: the service stops itself and gives the clock back
        QuarotiaService.resetRunning();
        J3RunWorkoutTest.waitFor(service::isForegroundStopped);
        // isStoppedBySelf holds only if the service called stopSelf, as opposed to being stopped
        // from outside.
        assertTrue(service.isStoppedBySelf());
        controller.destroy();
        // showClock is read only after controller.destroy has run onDestroy, and the clock must be
        // back on screen by then.
        assertTrue(WorkoutTimer.showClock);
        logged.assertNone();
    }
}
