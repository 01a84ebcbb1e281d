/*
 * Robolectric tests of what surrounds a running workout: the start and end cues, spoken alerts,
 * the program's music queue, the exercise panel, and a program that chains into the next. Each
 * test writes its setup straight into QuarotiaDatabase, ProgramMusicDb and the app's files
 * directory, then starts the run through J25RunWorkoutTest.startWorkout. The timer counts in real
 * time, so waitFor polls a condition while letting time pass in 50 ms steps. cue reads the players
 * of IosTimerScreen by reflection to check what they hold and whether they play.
 */
package app.screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.alert.TextSpeaker;
import app.editor.ItemEditor;
import app.playlist.ProgramMusicDb;

/** J25: cue sounds, spoken alerts, music, exercise panel and the chained program of a run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J25RunWorkoutMediaTest {
    /**
     * Per-test rule; its assertNone ends each test and asserts that nothing was logged.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Lets the timer run until the condition holds, at most the given real time. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once. Each pass first asserts it has not passed, so a condition
        // that never holds fails with the given message instead of looping on.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
            assertTrue(what, System.currentTimeMillis() < end);
            // Sleeps 50 ms and then idles the looper, so both the clock thread and the main thread
            // move on between checks.
            J25RunWorkoutTest.run(50);
        }
    }

    /** The ExoPlayer of the timer's start or end cue ("startCue" / "endCue"). */
    static ExoPlayer cue(String name) throws ReflectiveOperationException {
        // Reads a private field of the current IosTimerScreen by name, then the private player
        // field of the object it holds. A renamed field makes this throw NoSuchFieldException.
        Field field = IosTimerScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        Object cue = field.get(IosTimerScreen.findInstance());
        Field player = cue.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return (ExoPlayer) player.get(cue);
    }

    static String uri(MediaItem item) {
        // A null item gives null, so a player with nothing loaded compares as null rather than
        // throwing.
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    /** Phase lengths as the Workout tab's steppers save them: types 0 preparation, 1 work, 2 rest, 3 reps. */
    static void shortProgram(int preparation, int work) {
        // All four values are stored for the same step (0, 0, 0, false), with rest and reps kept
        // at 1. For example, shortProgram(2, 2) gives 2 seconds of preparation and 2 of work.
        QuarotiaDatabase.setRoundFlag(0, 0, 0, false, preparation);
        QuarotiaDatabase.setRoundFlag(1, 0, 0, false, work);
        QuarotiaDatabase.setRoundFlag(2, 0, 0, false, 1);
        QuarotiaDatabase.setRoundFlag(3, 0, 0, false, 1);
    }

    @Test
    public void cuesSpeechMusicAndExercisePanelDuringARun() throws Exception {
        // The speech engine as TtsEngineScreen saves it; the activity then starts it (the new UI
        // runs in legacy mode, where TextSpeaker asks for the engine and not for note 3).
        app.valuestore.NewLiteStore.release();
        // The store is released, opened on the application, given the engine and closed again
        // before the launch, so the activity finds the engine when it starts.
        QuarotiaDatabase.open(RuntimeEnvironment.getApplication());
        QuarotiaDatabase.setDefault("com.google.android.tts");
        QuarotiaDatabase.closeDatabase();
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        // A non-null TextSpeaker.tts shows that the activity started the engine from the stored
        // value.
        assertNotNull("the speech engine started", TextSpeaker.tts);
        shortProgram(2, 2);

        // Spoken alert before work, one second ahead, as SpeechSettingsScreen saves it.
        RowSelection work = new RowSelection(1, 0, 0, false);
        // Turns on the spoken alert of the work step, with slot value 1 and the note "Work|^". The
        // test later expects "Work 1" to be spoken.
        QuarotiaDatabase.saveSettingWithFlag(1, 0, 0, false, true);
        QuarotiaDatabase.setSlotValue(work, 1);
        QuarotiaDatabase.setNoteSlot(work, "Work|^");

        // Music queue of the program, as MusicPlaylistScreen saves it.
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        // An empty file is enough, since only its path is compared with the player's item.
        song.createNewFile();
        QuarotiaDatabase.setSpeechEnabled(true);
        ProgramMusicDb music = new ProgramMusicDb();
        // One row of table t ties the current program index to the song's path; both go in as
        // bound parameters.
        music.getWritableDatabase().execSQL("INSERT INTO t (i, m, p, t, c) VALUES (?, 5, ?, 'Song', 0)",
                new Object[] {QuarotiaDatabase.getCurrentIndex(), song.getAbsolutePath()});
        music.close();

        // An exercise with a photo for set 1, as NamePickerScreen, SetListScreen and PhotoListFragment save it.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "squat.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x40 PNG is written so the panel can decode it into a drawable.
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF4CAF50);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Any id serves, as long as the same one is used for the name, the text, the photo path
        // and setAllSets.
        int exercise = 4711;
        QuarotiaDatabase.saveName(exercise, "Legs");
        QuarotiaDatabase.saveOptionalText(exercise, 1, "Squats");
        QuarotiaDatabase.appendNote(exercise, 1, photo.getAbsolutePath());
        QuarotiaDatabase.setAllSets(1, exercise);

        J25RunWorkoutTest.startWorkout(main);
        View panel = main.findViewById(R.id.action_layout);
        ImageView image = main.findViewById(R.id.action_image);
        // The panel and photo appear only once the run is going, so they are awaited rather than
        // asserted at once. While the panel shows, the timer digits are INVISIBLE.
        waitFor("the exercise panel shows", 2500, () -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Squats", J25RunWorkoutTest.text(main, R.id.action_text));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.timer_text).getVisibility());
        waitFor("the photo shows", 1000, () -> image.getDrawable() != null);
        TestApp.screenshot(main, "j25_exercise");
        // During preparation the start cue holds the first sound asset and is set to play.
        assertEquals("asset:///sound/Sound 1.mp3", uri(cue("startCue").getCurrentMediaItem()));
        assertTrue("the start cue plays", cue("startCue").getPlayWhenReady());
        waitFor("the alert is spoken", 1000,
                () -> shadowOf(TextSpeaker.tts).getSpokenTextList().contains("Work 1"));

        // At the end of preparation the end cue plays, the panel closes and the music plays in work.
        waitFor("work starts", 2000, () -> "Workout".equals(J25RunWorkoutTest.text(main, R.id.state)));
        // By the time the state reads Workout, the end cue holds the third sound and plays, and
        // the panel is GONE.
        assertEquals("asset:///sound/Sound 3.mp3", uri(cue("endCue").getCurrentMediaItem()));
        assertTrue("the end cue plays", cue("endCue").getPlayWhenReady());
        assertEquals(View.GONE, panel.getVisibility());
        // The shared music player holds exactly the one queued song and plays it.
        ExoPlayer player = QuarotiaDatabase.getPlayer();
        assertEquals(1, player.getMediaItemCount());
        assertEquals(song.getAbsolutePath(), uri(player.getMediaItemAt(0)));
        assertTrue("the music plays", player.getPlayWhenReady());
        logged.assertNone();
    }

    @Test
    public void theNextProgramOfItemEditorStartsWhenTheFirstEnds() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        // first is the program current at launch; second is a new entry keyed by
        // getCurrentTimeStamp.
        int first = QuarotiaDatabase.getCurrentIndex();
        shortProgram(1, 1);
        int second = QuarotiaDatabase.getCurrentTimeStamp();
        QuarotiaDatabase.saveEntry(second, 2, "Second", "", true);

        // The program picker answers ItemEditor: first no program, then the second one.
        ItemEditor editor = new ItemEditor(BaseScreen.findScreenById(R.layout.ios_tab_basic), false, first, 1,
                "First", true, 2);
        // An event value of -1 leaves first with no next program; the second event links first to
        // second, as resolvePage reads back.
        editor.onEvent(20477349, -1);
        assertEquals(-1, QuarotiaDatabase.resolvePage(first));
        editor.onEvent(20477349, second);
        assertEquals(second, QuarotiaDatabase.resolvePage(first));

        J25RunWorkoutTest.startWorkout(main);
        // When the first run ends, the current index switches to second, awaited for up to 5
        // seconds.
        waitFor("the second program starts", 5000, () -> QuarotiaDatabase.getCurrentIndex() == second);
        TestApp.idle(100);
        assertTrue(IosTimerScreen.findInstance().running);
        assertEquals("Preparation", J25RunWorkoutTest.text(main, R.id.state));
        // More than 5 seconds of preparation shows the second program runs on its own phases, not
        // the 1 second written for the first.
        assertTrue("the second program's own preparation", J25RunWorkoutTest.seconds(main) > 5);
        int shown = J25RunWorkoutTest.seconds(main);
        // After 1.3 s the shown seconds must have dropped, so the chained run's clock is ticking.
        J25RunWorkoutTest.run(1300);
        assertTrue("the second program counts down", J25RunWorkoutTest.seconds(main) < shown);

        SwitchCompat exit = main.findViewById(R.id.exit);
        exit.setChecked(true);
        TestApp.idle(500);
        TestApp.tap(main, R.id.action_ok);
        TestApp.idle(1000);
        assertFalse(IosTimerScreen.findInstance().running);
        // Confirmed exit stops the chained run and makes the first program current again.
        assertEquals("the first program is current again", first, QuarotiaDatabase.getCurrentIndex());
        logged.assertNone();
    }
}
