/*
 * Robolectric tests that walk the app's sound settings through its screens: they add and rename
 * sound profiles, pick a catalogue sound that is downloaded from a local HttpServer, preview that
 * download, and import and delete a device sound. The helpers row, screen, await and tap find
 * views and let the main looper run, so each step sees the effect of the one before it. The
 * assertions then read the saved result back from QuarotiaDatabase. SoundDownloadTask.host and the
 * JVM-wide ProxySelector are static, so each test sets what it needs and restores or stops it in
 * finally.
 */
package app.sound;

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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.sun.net.httpserver.HttpServer;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.info.SoundDownloadTask;

/** J28: new UI sound profiles, from the Workout tab's Sound item to the sound a step plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J28SoundProfilesTest {
    /**
     * Collects exceptions the app logs; every test ends with assertNone, so any logged exception
     * fails it.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by openPicker or by the test itself; importAfterACancelledPickerThenDelete reads it
     * after openPicker to reach the shadow activity.
     */
    private QuarotiaActivity main;

    /** The list row of a screen that shows the text, scrolled to when position is not -1. */
    private static View row(BaseScreen screen, String text, int position) {
        // A RecyclerView only has child views for rows that are laid out, so a row off screen can
        // be found only after scrolling to it.
        RecyclerView list = screen.rootView.findViewById(R.id.recyclerView);
        // With -1 only the rows already on screen are searched; with 18, for example, the list
        // first scrolls so that item 18 is laid out.
        if (position != -1) {
            list.scrollToPosition(position);
            // Lets the list lay out the rows at the new position before its children are read.
            TestApp.idle(100);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Null when no laid-out row shows the text; callers either assert that or hand the result
        // to tap, which asserts it is not null.
        return null;
    }

    private static BaseScreen screen(int tag) {
        // Finds the shown screen of the generic list layout with this tag; returns null when none
        // is shown.
        return BaseScreen.findScreen(R.layout.ios_generic_layout, tag);
    }

    /** Waits for a view that a screen's background load makes. */
    private static View await(java.util.function.Supplier<View> view) throws InterruptedException {
        View found = view.get();
        // Polls at most 100 times, each with a 20 ms sleep and 20 ms of looper time, so it waits
        // about 4 s and then returns null.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(20);
            TestApp.idle(20);
            found = view.get();
        }
        return found;
    }

    private static void tap(View view) {
        assertNotNull(view);
        // performClick returns false when no click listener is set, so tapping a view that does
        // nothing fails here.
        assertTrue(view.performClick());
        // Gives the screen opened or closed by the click time to settle before the next step.
        TestApp.idle(500);
    }

    /** Opens the sound picker of Preparation's end cue, waiting for its list to load. */
    private BaseScreen openPicker() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.sound);
        // Path from the settings screen: the End row opens the interval screen, and its Sound row
        // opens the picker.
        tap(row(screen(17557151), "End", -1));
        tap(row(screen(17644974), "Sound", -1));
        BaseScreen picker = screen(17732728);
        // A visible "Sound 2.mp3" row marks the picker's list as loaded; after about 4 s the
        // picker is returned even without it.
        for (int i = 0; i < 100 && row(picker, "Sound 2.mp3", -1) == null; i++) {
            Thread.sleep(20);
            TestApp.idle(20);
        }
        return picker;
    }

    @Test
    public void profileAndDownloadedSoundOfAStep() throws Exception {
        List<String> requested = new ArrayList<>();
        // requested collects the path of every request the server receives, for the check after
        // the download.
        HttpServer server = TestApp.serve("ID3 phrase".getBytes(), requested);
        try {
            // The download host now points at the local server, so no request leaves the machine;
            // the server still sees the catalogue path.
            SoundDownloadTask.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            main = TestApp.startFromLauncher(true);
            TestApp.tap(main, R.id.sound);
            BaseScreen settings = screen(17557151);
            TestApp.screenshot(settings.rootView, main, "j28_settings");

            // A new profile: an empty name adds none, "Loud" is added and chosen.
            tap(settings.rootView.findViewById(R.id.sound));
            BaseScreen profiles = screen(17557185);
            // The profiles screen builds its content in the background, so its add button is
            // awaited.
            tap(await(() -> profiles.rootView.findViewById(R.id.add)));
            // OK on the name dialog while its field is still empty.
            tap(screen(20171492).rootView.findViewById(R.id.ok));
            assertNull(row(profiles, "Loud", -1));
            tap(profiles.rootView.findViewById(R.id.add));
            ((TextView) screen(20171492).rootView.findViewById(R.id.textInputEditText)).setText("Loud");
            tap(screen(20171492).rootView.findViewById(R.id.ok));
            assertNotNull(await(() -> row(profiles, "Loud", -1)));
            // Leaving the profiles screen with OK makes the chosen profile the default, which
            // getDefaultId returns next.
            tap(profiles.rootView.findViewById(R.id.ok));
            // The id of the new profile, used below to read back the sounds saved for it.
            int loud = QuarotiaDatabase.getDefaultId();
            assertEquals("Loud", QuarotiaDatabase.getTimerName(loud));
            assertNotNull(row(settings, "Loud", -1));

            // Preparation's end cue: a catalogue sound, downloaded where the database looks.
            tap(row(settings, "End", -1));
            BaseScreen interval = screen(17644974);
            TestApp.screenshot(interval.rootView, main, "j28_interval");
            tap(row(interval, "Sound", -1));
            BaseScreen picker = screen(17732728);
            // The catalogue sound sits far down the list, so the picker scrolls to position 18
            // before looking for its row.
            View phrase = await(() -> row(picker, "Phrase05-1.mp3", 18));
            // Kept so the reopened picker can be shown to list the download once, not beside a
            // second catalogue row.
            int listed = ((RecyclerView) picker.rootView.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
            tap(phrase);
            TestApp.screenshot(picker.rootView, main, "j28_picker");
            tap(picker.rootView.findViewById(R.id.ok));
            // The local file that the database maps this catalogue URL to; the download writes
            // into it.
            File download = QuarotiaDatabase.getDownloadedFile("https://otologic.jp/sounds/se/pre/Phrase05-1.mp3");
            // The download runs on another thread; this waits up to about 2 s for the file without
            // running the looper.
            for (int i = 0; i < 100 && !download.exists(); i++) {
                Thread.sleep(20);
            }
            // The server saw the catalogue URL's path, so the request went to
            // SoundDownloadTask.host.
            assertEquals("/sounds/se/pre/Phrase05-1.mp3", requested.get(0));
            // The cue saved for profile loud names the downloaded file's absolute path rather than
            // the catalogue URL.
            assertEquals(download.getAbsolutePath(), QuarotiaDatabase.getSoundPath(loud, 0, false, false));
            assertNotNull(row(interval, "Phrase05-1.mp3", -1));

            // The picker lists the download first and once, from the folder it imports into.
            tap(row(interval, "Sound", -1));
            BaseScreen reopened = screen(17732728);
            // Scrolling to position 3 is enough because the download is listed among the first
            // rows.
            assertNotNull(await(() -> row(reopened, "Phrase05-1.mp3", 3)));
            // Downloads land in the app's external ringtones folder, the same folder the import
            // test copies into.
            assertEquals(download.getParentFile(), main.getExternalFilesDir(Environment.DIRECTORY_RINGTONES));
            RecyclerView list = reopened.rootView.findViewById(R.id.recyclerView);
            // The count is unchanged, so the download took the place of its catalogue row instead
            // of adding one.
            assertEquals(listed, list.getAdapter().getItemCount());
            tap(reopened.rootView.findViewById(R.id.ok));

            // The cue switched off is saved when the screen is left.
            CompoundButton cue = interval.rootView.findViewById(R.id.switch_view);
            // Only the switch changes here; no click is performed.
            cue.setChecked(false);
            tap(interval.rootView.findViewById(R.id.ok));
            // Read back for the same profile and index 0 that getSoundPath used above.
            assertFalse(QuarotiaDatabase.isSetUsed(loud, 0, false));
            logged.assertNone();
        } finally {
            // Stops the server without delay, also when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void previewOfADownloadedSoundPlaysTheFile() throws Exception {
        // The download is held until the picker has listed the catalogue sound again.
        CountDownLatch held = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // host is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The handler blocks here, so the download stays pending and its file stays empty
                // until countDown.
                held.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the response is still sent.
                Thread.currentThread().interrupt();
            }
            // A length of 10 matches the ten bytes of "ID3 phrase" written next.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("ID3 phrase".getBytes());
            exchange.close();
        });
        server.start();
        // Saved so finally can restore the JVM-wide selector for the tests that follow.
        ProxySelector proxies = ProxySelector.getDefault();
        try {
            SoundDownloadTask.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            BaseScreen picker = openPicker();
            // Choosing the catalogue sound starts its download, which the handler holds.
            tap(await(() -> row(picker, "Phrase05-1.mp3", 18)));
            tap(picker.rootView.findViewById(R.id.ok));
            tap(row(screen(17644974), "Sound", -1));
            BaseScreen reopened = screen(17732728);
            // This row is built while the download is still held, so it was made before the file
            // had any bytes.
            View phrase = await(() -> row(reopened, "Phrase05-1.mp3", 18));
            File download = QuarotiaDatabase.getDownloadedFile("https://otologic.jp/sounds/se/pre/Phrase05-1.mp3");
            // The download completes only now, after the reopened picker built its rows.
            held.countDown();
            // Waits up to about 2 s for bytes; the length stays 0 while the handler is blocked.
            for (int i = 0; i < 100 && download.length() == 0; i++) {
                Thread.sleep(20);
            }

            // Any stream from elsewhere than 127.0.0.1 is sent to a closed local port.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
            tap(phrase.findViewById(R.id.play));
            // player is private to SoundPickerScreen, so reflection reads the ExoPlayer the
            // preview used.
            Field field = SoundPickerScreen.class.getDeclaredField("player");
            field.setAccessible(true);
            MediaItem playing = ((ExoPlayer) field.get(reopened)).getCurrentMediaItem();
            // The media item is the local file, so the preview did not stream from the catalogue;
            // such a stream would be routed to the closed port.
            assertEquals(Uri.fromFile(download), playing.localConfiguration.uri);
            tap(reopened.rootView.findViewById(R.id.ok));
            logged.assertNone();
        } finally {
            // Counted down again in case the test failed before the first countDown, so the
            // handler thread is not left waiting; on a latch already at zero this does nothing.
            held.countDown();
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }

    @Test
    public void renameAProfile() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.sound);
        // The settings screen's sound item opens the profile list.
        tap(screen(17557151).rootView.findViewById(R.id.sound));
        BaseScreen profiles = screen(17557185);
        for (String name : new String[] {"Loud", "Soft"}) {
            // A new profile's id is the time of day in tenths of a second (on the real clock), and
            // no person adds two in one tenth: two in one tenth would share an id.
            int tenth = QuarotiaDatabase.currentTimeStamp(0);
            // Waits for the next tenth, at most 20 × 10 ms, so "Soft" cannot get the same id as
            // "Loud".
            for (int i = 0; i < 20 && QuarotiaDatabase.currentTimeStamp(0) == tenth; i++) {
                Thread.sleep(10);
            }
            tap(await(() -> profiles.rootView.findViewById(R.id.add)));
            ((TextView) screen(20171492).rootView.findViewById(R.id.textInputEditText)).setText(name);
            tap(screen(20171492).rootView.findViewById(R.id.ok));
        }

        // A second tap on the chosen profile renames it.
        tap(await(() -> row(profiles, "Soft", -1)));
        TextView name = screen(20171492).rootView.findViewById(R.id.textInputEditText);
        assertEquals("Soft", name.getText().toString());
        name.setText("Quiet");
        tap(screen(20171492).rootView.findViewById(R.id.ok));
        assertNotNull(row(profiles, "Quiet", -1));
        // None and Default come before the added profiles; the renamed profile keeps its place
        // after Loud, and no extra row was added.
        assertEquals(List.of("None", "Default", "Loud", "Quiet"), profileNames());

        TestApp.screenshot(profiles.rootView, main, "j28_profiles");
        tap(profiles.rootView.findViewById(R.id.ok));
        // Leaving with OK makes the chosen profile, now renamed, the default.
        assertEquals("Quiet", QuarotiaDatabase.getTimerName(QuarotiaDatabase.getDefaultId()));
        logged.assertNone();
    }

    private static List<String> profileNames() {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails; column 0 holds each
        // profile's name.
        try (android.database.Cursor c = QuarotiaDatabase.queryOrdered()) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void importAfterACancelledPickerThenDelete() throws Exception {
        // Registers the test MediaStore provider, so the content URI returned by add below can be
        // read.
        TestApp.MediaStoreProvider.register();
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "whistle.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("ID3 whistle".getBytes());
        }
        // This content URI is what the document picker hands back further down.
        Uri uri = TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "Whistle");
        BaseScreen picker = openPicker();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        ShadowActivity shadow = shadowOf(main);

        tap(picker.rootView.findViewById(R.id.add));
        // The add button starts a document picker for a result, which the shadow records.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A cancelled result with no data; the second add tap below shows the picker still starts
        // again.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        tap(picker.rootView.findViewById(R.id.add));
        pick = shadow.getNextStartedActivityForResult();
        // An OK result carrying the MediaStore URI makes the picker copy the audio into the app.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        View imported = await(() -> row(picker, "whistle.mp3", -1));
        // The copy keeps the file's own name, not the MediaStore title "Whistle".
        File copy = new File(main.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "whistle.mp3");
        assertTrue(copy.exists());

        // Chosen, then deleted in edit mode: the step falls back to its default sound.
        tap(imported);
        tap(picker.rootView.findViewById(R.id.ok));
        int profile = QuarotiaDatabase.getDefaultId();
        // The chosen import is saved as the absolute path of the copy.
        assertEquals(copy.getAbsolutePath(), QuarotiaDatabase.getSoundPath(profile, 0, false, false));
        BaseScreen interval = screen(17644974);
        tap(row(interval, "Sound", -1));
        BaseScreen again = screen(17732728);
        await(() -> row(again, "whistle.mp3", -1));
        // Edit mode gives the rows their delete buttons.
        tap(again.rootView.findViewById(R.id.edit));
        View row = row(again, "whistle.mp3", -1);
        // Deleting takes two taps: the first delete button, then the second one.
        tap(row.findViewById(R.id.first_delete));
        tap(row.findViewById(R.id.second_delete));
        // Deleting the row also removes the copied file from disk.
        assertFalse(copy.exists());
        tap(again.rootView.findViewById(R.id.ok));
        assertEquals("asset:///sound/Sound 1.mp3", QuarotiaDatabase.getSoundPath(profile, 0, false, false));
        logged.assertNone();
    }
}
