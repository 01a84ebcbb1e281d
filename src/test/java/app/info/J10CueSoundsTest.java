package app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.SoundLoader;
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
import java.util.ArrayList;
import java.util.List;

import app.ui2.Preferences;

/** J10: classic cue sounds, from the ringtone button to the path that SoundLoader plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J10CueSoundsTest {
    private static final String PHRASE = "http://musicisvfr.com/sounds/se/pre/Phrase05-1.mp3";

    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    private QuarotiaActivity main;

    private View openSettings() throws Exception {
        main = TestApp.startFromLauncher(false);
        View ringtone = new View(main);
        ringtone.setId(R.id.ringtone);
        main.click(ringtone);
        TestApp.idle(500);
        return BaseScreen.findScreenById(R.layout.sound_setting_dialog).rootView;
    }

    /** The button of a cue row: 0 preview, 1 on/off, 2 picker. */
    private static View rowButton(View settings, int row, int button) {
        ViewGroup rows = settings.findViewById(R.id.row_container);
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(1)).getChildAt(button);
    }

    private static CheckBox rowFor(View picker, String path) {
        ViewGroup rows = picker.findViewById(R.id.row_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox box = rows.getChildAt(i).findViewById(R.id.dialog_mp3_checkbox);
            if (path.equals(box.getTag())) {
                return box;
            }
        }
        return null;
    }

    /** Runs the loader that the timer starts and returns the paths it chose, one per cue key. */
    private static String[] loadedPaths() {
        String[] paths = new String[6];
        new SoundLoader(paths, new boolean[6], new SoundPool.Builder().build(), new int[6]).run();
        return paths;
    }

    @Test
    public void pickedAndDownloadedSoundsAreWhatTheLoaderPlays() throws Exception {
        List<String> requested = new ArrayList<>();
        HttpServer server = TestApp.serve("ID3 cue".getBytes(), requested);
        try {
            SoundDownloadTask.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            View settings = openSettings();

            // Go off, Preparation's picker.
            rowButton(settings, 1, 1).performClick();
            assertEquals(0, Preferences.system().readInt("sound_go_radio", 1));
            rowButton(settings, 0, 2).performClick();
            TestApp.idle(500);
            View picker = BaseScreen.findScreenById(R.layout.dialog_sound).rootView;
            TestApp.screenshot(picker, main, "j10_picker");
            TestApp.screenshot(settings, main, "j10_settings");
            assertTrue(rowFor(picker, "sound/gong-played1.mp3").isChecked());

            // A catalogue sound is downloaded, stored and loaded from the download.
            rowFor(picker, PHRASE).setChecked(true);
            File download = new File(main.getDir("re_so_dir_8689123", 0), "sound_prepare_countdown");
            for (int i = 0; i < 100 && !PHRASE.equals(Preferences.soundPrefs().getString("sound_prepare_countdown", null)); i++) {
                Thread.sleep(20);
                TestApp.idle(10);
            }
            assertEquals(PHRASE, Preferences.soundPrefs().getString("sound_prepare_countdown", null));
            assertEquals("/sounds/se/pre/Phrase05-1.mp3", requested.get(0));
            assertEquals(download.getAbsolutePath(), loadedPaths()[0]);

            // No repeat: OK saves it and the start time where the loader reads them, and fetches
            // the checked sound again.
            ((CheckBox) picker.findViewById(R.id.repeat_checkbox)).setChecked(false);
            picker.findViewById(R.id.ok).performClick();
            assertNull(BaseScreen.findScreenById(R.layout.dialog_sound));
            assertFalse(SoundLoader.readRepeat("sound_prepare_countdown", true));
            assertEquals(3, SoundLoader.readCountdown("sound_prepare_countdown", 0));
            for (int i = 0; i < 100 && requested.size() < 2; i++) {
                Thread.sleep(20);
            }

            // Reopened, the picker shows the catalogue sound as chosen.
            rowButton(settings, 0, 2).performClick();
            TestApp.idle(500);
            picker = BaseScreen.findScreenById(R.layout.dialog_sound).rootView;
            assertTrue(rowFor(picker, PHRASE).isChecked());
            assertEquals("フレーズ05", ((TextView) picker.findViewById(R.id.sound_name)).getText().toString());
            logged.assertNone();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceFileFromThePickerAfterACancel() throws Exception {
        TestApp.MediaStoreProvider.register();
        File file = new File(RuntimeEnvironment_files(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("ID3 bell".getBytes());
        }
        Uri uri = TestApp.MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "Bell");
        View settings = openSettings();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        rowButton(settings, 3, 2).performClick();
        TestApp.idle(500);
        View picker = BaseScreen.findScreenById(R.layout.dialog_sound).rootView;
        ShadowActivity shadow = shadowOf(main);

        TestApp.tap(main, R.id.files);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(61, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(rowFor(picker, file.getAbsolutePath()));

        TestApp.tap(main, R.id.files);
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("bell.mp3", ((TextView) picker.findViewById(R.id.sound_name)).getText().toString());
        rowFor(picker, file.getAbsolutePath()).setChecked(true);
        picker.findViewById(R.id.ok).performClick();
        assertEquals(file.getAbsolutePath(), Preferences.soundPrefs().getString("sound_rest_countdown", null));
        assertEquals(file.getAbsolutePath(), loadedPaths()[4]);
        logged.assertNone();
    }

    private static File RuntimeEnvironment_files() {
        return org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    }
}
