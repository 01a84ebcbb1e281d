/*
 * Drives the Workout tab's Music screen under Robolectric: each test puts Run, Walk and Jog into a
 * fake MediaStore, starts the activity, opens the music screen, and turns its switch on before
 * working its rows, child screens and saves. Child screens share layouts and are told apart by an
 * integer tag. Each screen loads its rows in the background, so the row and tap helpers poll with
 * short sleeps and idling. The back button on the music screen acts as OK, saving the switch and
 * the queue, which tests read through the database classes or through the ExoPlayer that a started
 * workout fills.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.screens2.IosTimerScreen;
import app.swipe.SwipeCallback;

/** J29: the Workout tab's Music item, its playlists and exclusions, and the queue a workout plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J29MusicPlaylistTest {
    /**
     * Collects exceptions the app logs; each test asserts it caught none.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openMusic; screenshots and the taps that start a workout use it.
     */
    private QuarotiaActivity main;

    /** The list row of a screen that shows the text, waiting for the screen's background load. */
    private static View row(BaseScreen screen, String text) throws InterruptedException {
        // Up to 50 rounds of idle, scan and a 20 ms sleep; null comes only after the full wait, so
        // an assertNull on a row costs about a second.
        for (int tries = 0; tries < 50; tries++) {
            TestApp.idle(50);
            RecyclerView list = screen.rootView.findViewById(R.id.recyclerView);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestApp.shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void tap(View view) throws InterruptedException {
        assertNotNull(view);
        // A row can show its text before its adapter binds its click listener.
        for (int i = 0; i < 40 && !view.hasOnClickListeners(); i++) {
            // Up to 40 rounds of 20 ms plus idling; afterwards the click must reach a listener,
            // and 500 ms of idling let what it opens load.
            Thread.sleep(20);
            TestApp.idle(50);
        }
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    private static Uri song(String title) throws Exception {
        // Each file holds its own title, so the three files differ; the title also names the
        // provider row.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("ID3 " + title).getBytes());
        }
        return TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title);
    }

    private BaseScreen openMusic() throws Exception {
        // The songs are in the provider before the activity starts, so the screen's first load
        // sees them.
        TestApp.MediaStoreProvider.register();
        song("Run");
        song("Walk");
        song("Jog");
        main = TestApp.startFromLauncher(true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        TestApp.tap(main, R.id.ok);
        TestApp.tap(main, R.id.music);
        // The music screen is found by its container layout and tag, and must be a
        // MusicPlaylistScreen.
        BaseScreen music = BaseScreen.findScreen(R.layout.ios_generic_layout_container_top, 20171936);
        assertTrue(music instanceof MusicPlaylistScreen);
        return music;
    }

    /**
     * Column 1 is read as a path and reduced to its file name, e.g. a path ending in
     * /files/Walk.mp3 gives Walk.mp3; the cursor is closed here, so each call needs a fresh one.
     */
    private static List<String> queue(Cursor rows) {
        List<String> titles = new ArrayList<>();
        while (rows.moveToNext()) {
            titles.add(new File(rows.getString(1)).getName());
        }
        rows.close();
        return titles;
    }

    @Test
    public void reorderedQueuePlaysInTheWorkout() throws Exception {
        BaseScreen music = openMusic();
        TestApp.screenshot(music.rootView, main, "j29_music_off");
        CompoundButton on = music.rootView.findViewById(R.id.switch_view);
        // On a fresh start music is off.
        assertFalse(on.isChecked());
        on.setChecked(true);
        TestApp.idle(500);
        TestApp.screenshot(music.rootView, main, "j29_music");

        // Sort mode: Walk dragged onto Run through the screen's drag callback.
        tap(music.rootView.findViewById(R.id.sort));
        // After sort mode, the drag is made by calling the callback's onMove and clearView
        // directly with the Walk and Run holders.
        RecyclerView list = music.rootView.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder walk = list.getChildViewHolder(row(music, "Walk"));
        RecyclerView.ViewHolder run = list.getChildViewHolder(row(music, "Run"));
        SwipeCallback drag = new SwipeCallback(music);
        drag.onMove(list, walk, run);
        drag.clearView(list, walk);
        TestApp.idle(500);
        // Order is checked by row tops after the idle: Walk above Run.
        assertTrue(row(music, "Walk").getTop() < row(music, "Run").getTop());

        // OK saves the switch and the queue in the order shown.
        tap(music.rootView.findViewById(R.id.navigation_bar_title_back));
        // isRestEnabled reads back the saved switch, on after OK.
        assertTrue(QuarotiaDatabase.isRestEnabled());
        ProgramMusicDb saved = new ProgramMusicDb();
        // The saved queue follows the shown order; Jog keeps its place after the two moved rows.
        assertEquals(List.of("Walk.mp3", "Run.mp3", "Jog.mp3"), queue(saved.getProgramRows()));
        saved.close();

        // A started workout queues it in the player.
        TestApp.tap(main, R.id.start_layout);
        // 1.5 s of idling lets the workout start and fill its player.
        TestApp.idle(1500);
        assertTrue(IosTimerScreen.isActive());
        ExoPlayer player = QuarotiaDatabase.getPlayer();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            // Each item's URI last segment is a file name, so the player's queue compares with the
            // saved one.
            played.add(player.getMediaItemAt(i).localConfiguration.uri.getLastPathSegment());
        }
        assertEquals(List.of("Walk.mp3", "Run.mp3", "Jog.mp3"), played);
        logged.assertNone();
    }

    /** Removing a song from the library excludes it; ExcludedTracksScreen gives it back. */
    @Test
    public void excludedSongLeavesTheListUntilUnchecked() throws Exception {
        BaseScreen music = openMusic();
        ((CompoundButton) music.rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);
        // With music on, Walk shows and no Excluded row exists until a song is excluded.
        assertNotNull(row(music, "Walk"));
        assertNull("no exclusions, no row", row(music, "Excluded"));
        tap(row(music, "Walk"));
        // The song screen offers Remove from library; action_ok applies it.
        BaseScreen song = BaseScreen.findScreen(R.layout.ios_generic_layout, 20171957);
        assertTrue(song instanceof PlaylistScreen);
        tap(row(song, "Remove from library"));
        tap(song.rootView.findViewById(R.id.action_ok));
        // Excluding Walk adds the Excluded row and hides Walk, while Jog stays.
        assertNotNull(row(music, "Excluded"));
        assertNull(row(music, "Walk"));
        assertNotNull(row(music, "Jog"));
        TestApp.screenshot(music.rootView, main, "j29_excluded_row");

        // OK with the song still checked keeps it excluded.
        tap(row(music, "Excluded"));
        BaseScreen excluded = BaseScreen.findScreen(R.layout.ios_generic_layout, 30342690);
        assertTrue(excluded instanceof ExcludedTracksScreen);
        // Only excluded songs are listed, so Run is absent.
        assertNull(row(excluded, "Run"));
        // Back acts as OK here; Walk was left checked, so it stays excluded.
        tap(excluded.rootView.findViewById(R.id.navigation_bar_title_back));
        assertNull(row(music, "Walk"));

        // Unchecked, it comes back and the Excluded row goes.
        tap(row(music, "Excluded"));
        BaseScreen again = BaseScreen.findScreen(R.layout.ios_generic_layout, 30342690);
        // Tapping Walk's row unchecks it.
        tap(row(again, "Walk"));
        TestApp.screenshot(again.rootView, main, "j29_excluded");
        tap(again.rootView.findViewById(R.id.navigation_bar_title_back));
        assertNotNull(row(music, "Walk"));
        assertNull(row(music, "Excluded"));
        // No saved ids remain once the only exclusion is undone.
        assertTrue(QuarotiaDatabase.getSavedIds().isEmpty());
        logged.assertNone();
    }

    /**
     * Child screens on the generic layout, told apart by tag.
     */
    private static BaseScreen screen(int tag) {
        return BaseScreen.findScreen(R.layout.ios_generic_layout, tag);
    }

    /** A playlist made in PlaylistEditor, filled in PlaylistEditScreen and chosen, limits the songs. */
    @Test
    public void chosenPlaylistLimitsTheSongs() throws Exception {
        BaseScreen music = openMusic();
        ((CompoundButton) music.rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);
        tap(row(music, "Playlist"));
        BaseScreen editor = screen(20172004);
        assertTrue(editor instanceof PlaylistEditor);

        // A playlist without a name is not saved.
        tap(editor.rootView.findViewById(R.id.add));
        // Back with no name; the editor still shows its Add row and no new playlist.
        BaseScreen create = screen(20171982);
        assertTrue(create instanceof PlaylistEditScreen);
        tap(create.rootView.findViewById(R.id.navigation_bar_title_back));
        assertNotNull(row(editor, "Add"));
        tap(editor.rootView.findViewById(R.id.add));
        ((TextView) screen(20171982).rootView.findViewById(R.id.textInputEditText)).setText("Cardio");
        // The create screen is looked up again for the second add.
        tap(screen(20171982).rootView.findViewById(R.id.navigation_bar_title_back));
        View cardio = row(editor, "Cardio");
        assertNotNull(cardio);
        TestApp.screenshot(editor.rootView, main, "j29_playlists");

        // Its action opens it again with the device songs to check.
        tap(cardio.findViewById(R.id.action));
        // The action reopens the edit screen; tapping Jog makes it Cardio's only song.
        BaseScreen edit = screen(20171982);
        tap(row(edit, "Jog"));
        TestApp.screenshot(edit.rootView, main, "j29_playlist_edit");
        tap(edit.rootView.findViewById(R.id.navigation_bar_title_back));
        // The editor reloads its list on a worker thread: let it finish before the tap.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(50);
            TestApp.idle(50);
        }
        // Choosing Cardio and OK limit the music list to its songs: Jog shows, Run does not.
        tap(row(editor, "Cardio"));
        tap(editor.rootView.findViewById(R.id.ok));
        assertNotNull(row(music, "Cardio"));
        assertNull(row(music, "Run"));
        assertNotNull(row(music, "Jog"));
        TestApp.screenshot(music.rootView, main, "j29_music_cardio");

        // A song's screen lists the playlists it is in; unchecked there, it leaves the playlist.
        tap(row(music, "Jog"));
        // Jog's screen lists Cardio; unchecking it empties the playlist, so the music list shows
        // No data.
        BaseScreen song = screen(20171957);
        View member = row(song, "Cardio");
        TestApp.screenshot(song.rootView, main, "j29_song");
        tap(member);
        tap(song.rootView.findViewById(R.id.navigation_bar_title_back));
        assertNotNull(row(music, "No data"));
        assertNull(row(music, "Jog"));
        logged.assertNone();

        // A save whose inserts fail, here on a repeated song, keeps the links it replaces.
        PlaylistMusicDb links = new PlaylistMusicDb();
        // Works on the database directly: playlist 90 is saved with 5 and 6, then again with 7
        // twice.
        links.saveEntries(90, java.util.Arrays.asList(5L, 6L), true);
        links.saveEntries(90, java.util.Arrays.asList(7L, 7L), true);
        // Compared as sets, so the order of the kept links does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(5L, 6L)), links.getMusicIds(90));
        links.close();
    }

    /** Apply to: the steps that play music, summed up on the music screen and read by the workout. */
    @Test
    public void applyToStepsAndTheSwitchOff() throws Exception {
        BaseScreen music = openMusic();
        ((CompoundButton) music.rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);
        // Apply to starts as All.
        assertNotNull(row(music, "All"));
        tap(row(music, "Apply to"));
        BaseScreen apply = screen(27838797);
        assertTrue(apply instanceof ApplySettingsScreen);
        // Steps 0 and 2 are toggled; afterwards step 0 is off, step 1 on, and the summary lists
        // steps 1, 5 and 6 joined by a comma and a space.
        tap(row(apply, QuarotiaDatabase.getStepName(0)));
        tap(row(apply, QuarotiaDatabase.getStepName(2)));
        TestApp.screenshot(apply.rootView, main, "j29_apply");
        tap(apply.rootView.findViewById(R.id.navigation_bar_title_back));
        assertFalse(QuarotiaDatabase.isEnabledTrue(0));
        assertTrue(QuarotiaDatabase.isEnabledTrue(1));
        assertNotNull(row(music, QuarotiaDatabase.getStepName(1) + ", " + QuarotiaDatabase.getStepName(5)
                + ", " + QuarotiaDatabase.getStepName(6)));
        TextView label = row(music, "Apply to").findViewById(R.id.label);
        TestApp.screenshot(music.rootView, main, "j29_apply_summary");
        assertEquals("beside a long summary the label stays whole", 1, label.getLineCount());

        // OK saves the queue; without Preparation the workout's player waits until a music step.
        tap(music.rootView.findViewById(R.id.navigation_bar_title_back));
        // Back saves, then the workout starts and gets 1.5 s of idling.
        TestApp.tap(main, R.id.start_layout);
        TestApp.idle(1500);
        ExoPlayer player = QuarotiaDatabase.getPlayer();
        // All three songs are queued, but the player is not set to play yet.
        assertEquals(3, player.getMediaItemCount());
        assertFalse(player.getPlayWhenReady());
        logged.assertNone();
    }

    /** With the music switch off, OK saves it off and a workout queues nothing. */
    @Test
    public void switchedOffMusicQueuesNothing() throws Exception {
        BaseScreen music = openMusic();
        CompoundButton on = music.rootView.findViewById(R.id.switch_view);
        on.setChecked(true);
        TestApp.idle(500);
        on.setChecked(false);
        TestApp.idle(500);
        // Switched off, the list shows no songs.
        assertNull(row(music, "Run"));
        tap(music.rootView.findViewById(R.id.navigation_bar_title_back));
        // Back saves the switch as off.
        assertFalse(QuarotiaDatabase.isRestEnabled());
        TestApp.tap(main, R.id.start_layout);
        TestApp.idle(1500);
        assertTrue(IosTimerScreen.isActive());
        // The started workout's player holds no items.
        assertEquals(0, QuarotiaDatabase.getPlayer().getMediaItemCount());
        logged.assertNone();
    }

    /** Add: a cancelled picker changes nothing; a picked "raw:" file is handed to the media scanner. */
    @Test
    public void addedFileGoesToTheMediaScanner() throws Exception {
        BaseScreen music = openMusic();
        ((CompoundButton) music.rootView.findViewById(R.id.switch_view)).setChecked(true);
        TestApp.idle(500);
        ShadowActivity shadow = shadowOf(main);
        tap(music.rootView.findViewById(R.id.add));
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker asks to open a document of any audio type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        TestApp.idle(500);
        // A cancel sends no broadcast.
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().isEmpty());

        File file = new File(main.getFilesDir(), "Sprint.mp3");
        // An empty file is enough: only its path reaches the scanner.
        new FileOutputStream(file).close();
        tap(music.rootView.findViewById(R.id.add));
        pick = shadow.getNextStartedActivityForResult();
        // A downloads document id made of raw: and the absolute path; the broadcast below shows
        // the screen turns it back into that file.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/")
                .buildUpon().appendPath("raw:" + file.getAbsolutePath()).build();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        TestApp.idle(500);
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", sent.get(0).getAction());
        assertEquals(Uri.fromFile(file), sent.get(0).getData());
        logged.assertNone();
    }
}
