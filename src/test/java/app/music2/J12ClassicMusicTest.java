/*
 * Drives the classic music screen under Robolectric, from opening it to what a started workout
 * plays. Before each test a fake MediaStore provider is registered and given two small files, and
 * the ShadowMediaPlayer info provider gives every source a 90-second length so the app's player
 * can prepare and play them. Each test starts the activity, opens the music screen with a
 * synthetic click carrying the music id, and works its buttons, pickers and playlist screens,
 * which are found by layout through BaseScreen.findScreenById. MusicPlayerManager is one player
 * per process, so tests read its state and current track directly, and it is stopped after each
 * test. Background loaders get time through repeated sleeps and main-looper idling.
 */
package app.music2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.MusicPlayerManager;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** J12: classic music screen, from the music button to the track a workout plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J12ClassicMusicTest {
    /**
     * Collects exceptions the app logs during a test; every test ends its checks with assertNone.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openMusic; assertions read strings from it and the pickers use its shadow.
     */
    private QuarotiaActivity main;
    /**
     * Compared by absolute path with MusicPlayerManager.currentTrack().
     */
    private File run;
    private File walk;
    private Uri walkUri;

    @Before
    public void mediaStore() throws Exception {
        // MediaInfo takes a duration in milliseconds and a preparation delay, so each source
        // reports 90 s and prepares at once, whatever file the app hands the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The provider is registered before the adds, which put rows into it.
        TestApp.MediaStoreProvider.register();
        run = track("run.mp3");
        walk = track("walk.mp3");
        // Run is added before Walk, the order the list first shows: "Run;Walk;".
        TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, run, "Run");
        walkUri = TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, walk, "Walk");
    }

    /** The player is one per process: stop it as the activity's onDestroy does. */
    @org.junit.After
    public void stopPlayer() {
        MusicPlayerManager.stop(true);
    }

    /**
     * Writes three bytes into the app's files dir; the shadow player's length comes from the info
     * provider, not from these bytes.
     */
    private static File track(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("ID3".getBytes());
        }
        return file;
    }

    /** Lets the loaders that the screens start finish on their threads. */
    private static void settle() throws InterruptedException {
        // 15 rounds of a 20 ms sleep, letting worker threads run, then idling the main looper so
        // what they posted is handled: about 300 ms of sleep in all.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            TestApp.idle(100);
        }
    }

    private BaseScreen openMusic() throws Exception {
        // Grants the audio read permissions before the music screen is opened.
        main = TestApp.startFromLauncher(false);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        // main.click gets a detached view whose only setting is the music id.
        View music = new View(main);
        music.setId(R.id.music);
        main.click(music);
        settle();
        // Looked up after settle, so the screen's loader has had time to fill its list.
        return BaseScreen.findScreenById(R.layout.layout_music);
    }

    /** The titles that the list shows, laid out at the window's size (the screen's container is not). */
    private static String titles(View root) {
        // 720 x 1280 px is the config's 360 x 640 dp at xhdpi (2x); measuring and laying out the
        // root makes the RecyclerView attach its rows, and only attached children are read below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        StringBuilder text = new StringBuilder();
        // Each label is followed by ';', so two rows give "Run;Walk;"; rows beyond the 1280 px
        // height would not be attached and would be left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText()).append(';');
        }
        return text.toString();
    }

    /**
     * Matches the row title exactly; returns null when no row has that name, and callers chain
     * setChecked on the result.
     */
    private static CheckBox playlistBox(View screen, String name) {
        ViewGroup rows = screen.findViewById(R.id.playlist_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.playlist_row_title)).getText().toString())) {
                return row.findViewById(R.id.playlist_checkbox);
            }
        }
        return null;
    }

    private static void tap(View root, int id) throws InterruptedException {
        // performClick returns true only if a click listener ran, so a button without one fails
        // here.
        assertTrue(root.findViewById(id).performClick());
        settle();
    }

    @Test
    public void playPickAndPlaylist() throws Exception {
        BaseScreen screen = openMusic();
        View root = screen.rootView;
        TestApp.screenshot(root, main, "j12_music");
        assertEquals("Run;Walk;", titles(root));
        // No playlist is chosen at first, so the value shows the none string.
        assertEquals(main.getString(R.string.none), ((TextView) root.findViewById(R.id.playlist_value)).getText().toString());

        // Play, next, pause through the one player.
        tap(root, R.id.play_music);
        // The first play starts the first listed track, Run; play_music toggles, so its later tap
        // pauses.
        assertTrue(MusicPlayerManager.isPlaying());
        assertEquals(run.getAbsolutePath(), MusicPlayerManager.currentTrack());
        tap(root, R.id.play_next);
        assertEquals(walk.getAbsolutePath(), MusicPlayerManager.currentTrack());
        // The title shows "walk", lower case like the file walk.mp3, not the provider's title
        // "Walk".
        assertEquals("walk", ((TextView) root.findViewById(R.id.play_music_title)).getText().toString());
        tap(root, R.id.play_music);
        assertFalse(MusicPlayerManager.isPlaying());

        // The picker: a cancel adds nothing, a file picked goes to the top of the list.
        ShadowActivity shadow = shadowOf(main);
        // Jog is put into the provider before the picker runs, so the URI returned below resolves
        // to a row.
        File jog = track("jog.mp3");
        Uri jogUri = TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, jog, "Jog");
        tap(root, R.id.add);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The screen's add picker is started for result with request code 63.
        assertEquals(63, pick.requestCode);
        // A cancel with no data; the title check further down shows only jog was added.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        tap(root, R.id.add);
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(jogUri));
        settle();
        // The picked track shows by its lower-case file name, ahead of Run and Walk.
        assertEquals("jog;Run;Walk;", titles(root));

        // A playlist "Gym" is made, Walk is put in it, and the screen plays only it.
        tap(root, R.id.music_playlist);
        // Typing a name and create_done add Gym; OK closes the chooser without choosing it, so all
        // three tracks remain.
        View playlists = BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView;
        ((EditText) playlists.findViewById(R.id.playlist_input)).setText("Gym");
        tap(playlists, R.id.playlist_create_done);
        tap(playlists, R.id.ok);
        assertEquals("jog;Run;Walk;", titles(root));
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // Child 2 is Walk in "jog;Run;Walk;"; clicking a track opens the same playlist layout,
        // here with boxes to put that track in playlists.
        assertTrue(list.getChildAt(2).performClick());
        settle();
        View actions = BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView;
        TestApp.screenshot(actions, main, "j12_track_actions");
        playlistBox(actions, "Gym").setChecked(true);
        tap(actions, R.id.ok);
        // In the chooser, checking Gym and OK make it the chosen playlist.
        tap(root, R.id.music_playlist);
        playlists = BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView;
        playlistBox(playlists, "Gym").setChecked(true);
        tap(playlists, R.id.ok);
        // The chosen playlist's name is stored in that settings record, and the list narrows to
        // Gym's one track.
        assertEquals("Gym", QuarotiaSettings.readLineRecord(1470632960563L));
        assertEquals("Gym", ((TextView) root.findViewById(R.id.playlist_value)).getText().toString());
        assertEquals("walk;", titles(root));

        // Renamed while chosen, it stays the choice under its new name.
        tap(root, R.id.music_playlist);
        // The edit button sits in Gym's row, reached as the parent of its checkbox.
        playlists = BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView;
        tap((View) playlistBox(playlists, "Gym").getParent(), R.id.playlist_edit);
        // Editing opens a text-input dialog; its OK renames, then the chooser's OK closes it.
        View input = BaseScreen.findScreenById(R.layout.dialog_simple_text_input).rootView;
        ((EditText) input.findViewById(R.id.edit)).setText("Gym Days");
        tap(input, R.id.ok);
        tap(playlists, R.id.ok);
        assertEquals("Gym Days", QuarotiaSettings.readLineRecord(1470632960563L));
        assertEquals("Gym Days", ((TextView) root.findViewById(R.id.playlist_value)).getText().toString());
        assertEquals("walk;", titles(root));

        // All media closes the chooser, and the screen lists every track again.
        tap(root, R.id.music_playlist);
        // Ticking all media acts at once: the chooser closes with no OK tap.
        playlists = BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView;
        ((CheckBox) playlists.findViewById(R.id.all_media_checkbox)).setChecked(true);
        settle();
        assertNull(BaseScreen.findScreenById(R.layout.layout_music_playlist));
        assertEquals(main.getString(R.string.none), ((TextView) root.findViewById(R.id.playlist_value)).getText().toString());
        // Jog now shows by its provider title and after Walk, not first as after the pick.
        assertEquals("Run;Walk;Jog;", titles(root));
        logged.assertNone();
    }

    @Test
    public void chosenTrackPlaysWhenAWorkoutStarts() throws Exception {
        BaseScreen screen = openMusic();
        View root = screen.rootView;
        // Lays out the list so its rows exist before child 1, Walk, is clicked.
        titles(root);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        assertTrue(list.getChildAt(1).performClick());
        settle();
        // OK closes the track's screen; the workout later plays the track that was clicked.
        tap(BaseScreen.findScreenById(R.layout.layout_music_playlist).rootView, R.id.ok);
        ((CheckBox) root.findViewById(R.id.music_enable)).setChecked(true);
        screen.onClose(); // as the swipe does
        settle();
        // onClose removed the music screen, so the lookup by its layout is null.
        assertNull(BaseScreen.findScreenById(R.layout.layout_music));

        main.onStartClick(main.findViewById(R.id.start));
        // A track that an earlier test left playing in this JVM may still be reported first.
        for (int i = 0; i < 50 && !(MusicPlayerManager.isPlaying()
                && walk.getAbsolutePath().equals(MusicPlayerManager.currentTrack())); i++) {
            // Up to 50 rounds of 20 ms plus idling; if Walk never becomes current, the asserts
            // below fail.
            Thread.sleep(20);
            TestApp.idle(100);
        }
        assertTrue(MusicPlayerManager.isPlaying());
        assertEquals(walk.getAbsolutePath(), MusicPlayerManager.currentTrack());
        logged.assertNone();
    }

    @Test
    public void perCycleMusicIsWhatTheWorkoutPlaysInThatCycle() throws Exception {
        // Filled from the info provider callback and read by the test, hence a synchronized list.
        java.util.List<Object> played = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Replaces the setup's provider: each prepared source is recorded and still reports 90 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(90000, 0);
        });
        View root = openMusic().rootView;
        // One preparation, work, rest and tabata with two cycles give the advanced panel a small
        // fixed set of rows.
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.preparation, 1);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.workout, 1);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.rest, 1);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.cycles, 2);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.tabatas, 1);
        tap(root, R.id.advanced);
        ViewGroup rows = root.findViewById(R.id.advance_container);
        assertEquals(4, rows.getChildCount()); // tabatas, preparation, cycles 1 and 2

        // The tabata picker: cancelled once, then tabata 1
        tap(root, R.id.tabatas);
        // The picker is closed once with cancel before it is opened again to pick.
        tap(BaseScreen.findScreenById(R.layout.layout_quarotia_picker).rootView, R.id.cancel);
        tap(root, R.id.tabatas);
        ViewGroup numbers = BaseScreen.findScreenById(R.layout.layout_quarotia_picker).rootView.findViewById(R.id.container);
        assertTrue(numbers.getChildAt(1).performClick());
        settle();

        // Walk for the work of cycle 2
        rows = root.findViewById(R.id.advance_container);
        // Row 3 is cycle 2, whose workout button opens the track selector.
        tap(rows.getChildAt(3), R.id.workout);
        View select = BaseScreen.findScreenById(R.layout.layout_music_advanced_music_select).rootView;
        // Lays out the selector so its list children exist; child 1 is Walk.
        titles(select);
        RecyclerView list = select.findViewById(R.id.recyclerView);
        assertTrue(list.getChildAt(1).performClick());
        TestApp.screenshot(select, main, "j12_music_select");
        tap(select, R.id.ok);
        // OK stores Walk's path, read back here for indexes 1 and 2.
        assertEquals(walk.getAbsolutePath(), advanced.cycle.AdvancedUtils.getStringForIndexes(1470803248656L, 1, 2));
        BaseScreen.findScreenById(R.layout.layout_music).onClose();
        settle();

        // Drops sources prepared earlier, so only what the workout prepares is checked.
        played.clear();
        main.onStartClick(main.findViewById(R.id.start));
        // Waits up to 100 rounds of 50 ms for the first prepare.
        for (int i = 0; i < 100 && played.isEmpty(); i++) {
            Thread.sleep(50);
            TestApp.idle(50);
        }
        // Exactly one source was prepared in that wait, Walk's path as a DataSource.
        assertEquals(java.util.Collections.singletonList(
                org.robolectric.shadows.util.DataSource.toDataSource(walk.getAbsolutePath())), played);
        logged.assertNone();
    }

    @Test
    public void olderDialogDownloadsTheRemoteTrackThatTheWorkoutPlays() throws Exception {
        String teeth = "http://musicisvfr.com/sounds/bgm/pre/Teeth.mp3";
        java.util.List<String> requested = new java.util.ArrayList<>();
        // Serves the given bytes and records each request path in requested.
        com.sun.net.httpserver.HttpServer server = TestApp.serve("ID3 teeth".getBytes(), requested);
        try {
            // The download host points at the local server, so the fetch below is answered there.
            app.info.SoundDownloadTask.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // version_switch on the music screen opens the older mp3 dialog.
            tap(openMusic().rootView, R.id.version_switch);
            View dialog = BaseScreen.findScreenById(R.layout.dialog_mp3).rootView;
            TestApp.screenshot(dialog, main, "j12_dialog");

            // A cancelled device-file picker adds no row.
            ViewGroup rows = dialog.findViewById(R.id.row_container);
            // Row count before the file picker, so a cancel can be shown to add nothing.
            int count = rows.getChildCount();
            tap(dialog, R.id.files);
            ShadowActivity shadow = shadowOf(main);
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            // The dialog's file picker uses request code 62, unlike the screen's 63.
            assertEquals(62, pick.requestCode);
            shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
            assertEquals(count, rows.getChildCount());

            CheckBox box = null;
            // Each row's checkbox carries its track's URL as a tag; the teeth row is found by it.
            for (int i = 0; i < count; i++) {
                CheckBox row = rows.getChildAt(i).findViewById(R.id.dialog_mp3_checkbox);
                if (teeth.equals(row.getTag())) {
                    box = row;
                }
            }
            box.setChecked(true);
            // OK saves the URL as the Music setting and starts the download into the music dir.
            tap(dialog, R.id.ok);
            File cache = new File(MusicPlayerManager.getMusicDir(), "Teeth.mp3");
            // Waits on the file alone, up to 100 rounds of 20 ms, without idling the looper.
            for (int i = 0; i < 100 && !cache.exists(); i++) {
                Thread.sleep(20);
            }
            // The first request path is the URL's path, sent to the local server.
            assertEquals("/sounds/bgm/pre/Teeth.mp3", requested.get(0));
            assertTrue(cache.exists());
            assertEquals(teeth, com.zenmelin.workout.quarotia.WorkoutTimer.currentSettings().getString("Music", null));
            logged.assertNone();

            assertNull(BaseScreen.findScreenById(R.layout.dialog_mp3)); // OK closed it

            // The old version now opens from the music button; its switch leads to the new
            // screen, which lists the bundled tracks too, and whose settings start the music
            // with preparation.
            View music = new View(main);
            // The same synthetic click as in openMusic.
            music.setId(R.id.music);
            main.click(music);
            settle();
            // Ticking another track and leaving without OK keeps the saved one.
            View reopened = BaseScreen.findScreenById(R.layout.dialog_mp3).rootView;
            ViewGroup again = reopened.findViewById(R.id.row_container);
            // Ticks the first unchecked row; rows without a box are skipped by the null check.
            for (int i = 0; i < again.getChildCount(); i++) {
                CheckBox row = again.getChildAt(i).findViewById(R.id.dialog_mp3_checkbox);
                if (row != null && !row.isChecked()) {
                    row.setChecked(true);
                    break;
                }
            }
            // Without OK the Music setting still holds the teeth URL.
            assertEquals(teeth, com.zenmelin.workout.quarotia.WorkoutTimer.currentSettings().getString("Music", null));
            tap(reopened, R.id.version_switch);
            BaseScreen screen = BaseScreen.findScreenById(R.layout.layout_music);
            // The new screen's list begins with a bundled track named from the music_new string
            // and a number.
            assertTrue(titles(screen.rootView).startsWith(main.getString(R.string.music_new) + " 1 (魔王魂);"));
            tap(screen.rootView, R.id.setting);
            View control = BaseScreen.findScreenById(R.layout.layout_music_playlist_play_control).rootView;
            TestApp.screenshot(control, main, "j12_play_control");
            // start_time_prepare and OK set sound mode 0, checked next.
            tap(control, R.id.start_time_prepare);
            tap(control, R.id.ok);
            assertEquals(0, com.zenmelin.workout.quarotia.WorkoutTimer.getSoundMode());
            screen.onClose();

            main.onStartClick(main.findViewById(R.id.start));
            // A track that an earlier test left playing in this JVM may still be reported first.
        for (int i = 0; i < 50 && !(MusicPlayerManager.isPlaying()
                && walk.getAbsolutePath().equals(MusicPlayerManager.currentTrack())); i++) {
                Thread.sleep(20);
                TestApp.idle(100);
            }
            // The workout's current track is the teeth URL saved earlier.
            assertEquals(teeth, MusicPlayerManager.currentTrack());
            // Starting the workout made no second request to the server.
            assertEquals(1, requested.size());
        } finally {
            // Stops the server with no delay even if an assertion fails.
            server.stop(0);
        }
    }
}
