/*
 * Drives the voice cue editor of a hint profile from start to finish. start registers a media
 * store provider that returns no audio and a recorder activity for the record-sound intent, then
 * opens the hint profiles. addProfile creates a profile and returns its voice button. record
 * answers the editor's recorder request with a file it writes to the app's files directory, and
 * awaitList waits for the editor's voice list and lays it out. The tests check the setting
 * VoiceStore.loadSetting reads, the files on disk, and the file the media player is given during a
 * timed workout.
 */
package app.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import app.ui2.SettingEntry;

/** J14, voice part: a hint row's recorded voice cue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J14VoiceCueTest {
    /**
     * Each test ends with logged.assertNone() to check that the app logged no exception while it
     * ran.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** The device's media store, which lists no audio yet. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Returning true reports that the provider started; it holds no data, so there is nothing
         * to set up.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets an empty cursor with only the DATA column, whatever its URI,
            // selection or order. The editor's list therefore holds only the voices the test
            // records.
            return new MatrixCursor(new String[] {MediaStore.Audio.Media.DATA});
        }

        /**
         * The other operations do nothing: nothing is stored, so writes report zero rows and
         * inserts return no URI.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Walks the tree depth first, parent before children, and adds every view with a matching id
     * to found. It returns the first match in that order, or null when there is none. The
     * recursive calls' own return values are ignored because found carries the result.
     */
    static View findAll(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** Sets up the device: the media store and a system recorder; opens the hint profiles. */
    static QuarotiaActivity start() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        // Registering under the authority "media" sends the editor's MediaStore queries to the
        // empty provider above.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        ComponentName recorder = new ComponentName("com.example.recorder", "com.example.recorder.Record");
        // Implicit activity starts only match filters that include CATEGORY_DEFAULT, so the
        // recorder needs both the RECORD_SOUND_ACTION action and that category to be chosen.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter filter = new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(recorder, filter);
        // main.click gets a new view that carries only the hint id, not a view from the layout.
        View hint = new View(main);
        hint.setId(R.id.hint);
        main.click(hint);
        // A 500 ms idle follows each tap so the next screen is open before it is looked up; every
        // click in these tests has the same pause.
        TestApp.idle(500);
        return main;
    }

    /** Records through the system recorder, which hands back the file it wrote. */
    static File record(QuarotiaActivity main, View editor, String name) throws Exception {
        // The tap must start an activity for result. The next lines take that request and check
        // its action and request code 6.
        editor.findViewById(R.id.record).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, asked.intent.getAction());
        assertEquals(6, asked.requestCode);
        File recorded = new File(main.getFilesDir(), name);
        // Writes three bytes so the file exists before the result points to it.
        java.nio.file.Files.write(recorded.toPath(), new byte[] {0, 1, 2});
        // Answers the same intent with RESULT_OK and the file's URI as data. The editor takes the
        // voice name from the file name without its extension: "Voice 001.m4a" gives "Voice 001".
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        TestApp.idle(500);
        return recorded;
    }

    static ListView awaitList(View editor, int rows) throws InterruptedException {
        ListView list = editor.findViewById(R.id.voice_listview);
        // Polls at most 100 times, with a 10 ms sleep and a 10 ms idle each round (about 2 s),
        // until the adapter exists and holds exactly rows items.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(10);
            TestApp.idle(10);
        }
        assertEquals(rows, list.getAdapter().getCount());
        // ListView creates its row views only during layout, so measuring and laying it out at 600
        // by 600 px lets callers reach the rows through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return list;
    }

    /** Adds a hint profile through the profiles' add button; gives the first row's voice button. */
    static View addProfile(String name) {
        View action = BaseScreen.findScreenById(R.layout.dialog_action).rootView;
        action.findViewById(R.id.add).performClick();
        TestApp.idle(500);
        View input = BaseScreen.findScreenById(R.layout.dialog_simple_text_input).rootView;
        ((EditText) input.findViewById(R.id.edit)).setText(name);
        input.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        // The first indicate_voice view in tree order is taken as the new profile's voice button.
        return findAll(action, R.id.indicate_voice, new ArrayList<>());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordedVoiceIsTimedRenamedAndSaved() throws Exception {
        QuarotiaActivity main = start();
        View voice = addProfile("Squats");

        // without the media permissions the editor asks for them first
        voice.performClick();
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.voice_editor_dialog));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // Grants exactly the permissions the app asked for; the second tap then opens the editor.
        shadowOf(main.getApplication()).grantPermissions(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        voice.performClick();
        TestApp.idle(500);
        View editor = BaseScreen.findScreenById(R.layout.voice_editor_dialog).rootView;
        assertFalse(editor.findViewById(R.id.type_workout_checkbox).isEnabled());

        // record through the system recorder (request 6)
        record(main, editor, "Voice 001.m4a");
        assertEquals("Voice 001", text(editor, R.id.voice_name));
        // One row, because the provider lists no device audio and the recording is the only voice.
        awaitList(editor, 1);

        // spoken in the work phase, 3 seconds in
        ((CompoundButton) editor.findViewById(R.id.type_workout_checkbox)).setChecked(true);
        // The time field opens a number selector. Two taps on the first child of selector_4 give
        // the 00:03 checked below; one tap gives 2 s in the last test.
        editor.findViewById(R.id.type_workout_time).performClick();
        TestApp.idle(500);
        View digits = BaseScreen.findScreenById(R.layout.dialog_number_selector).rootView;
        ViewGroup seconds = digits.findViewById(R.id.selector_4);
        seconds.getChildAt(0).performClick();
        seconds.getChildAt(0).performClick();
        digits.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        assertTrue(text(editor, R.id.type_workout_time).startsWith("00:03"));

        // renamed "Go"; an empty name is a mistake the editor ignores
        for (String name : new String[] {"  ", "Go"}) {
            editor.findViewById(R.id.voice_name).performClick();
            TestApp.idle(500);
            View input = BaseScreen.findScreenById(R.layout.dialog_simple_text_input).rootView;
            ((EditText) input.findViewById(R.id.edit)).setText(name);
            input.findViewById(R.id.ok).performClick();
            TestApp.idle(500);
        }
        assertEquals("Go", text(editor, R.id.voice_name));
        // Renaming also renames the recorded file on disk and keeps its .m4a extension, so "Voice
        // 001.m4a" becomes "Go.m4a".
        File renamed = new File(main.getFilesDir(), "Go.m4a");
        assertTrue(renamed.exists());
        TestApp.screenshot(editor, main, "j14-voice");

        editor.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.voice_editor_dialog));
        // what the workout's voice cue reads (WorkoutTimer.playVoiceCue: profile, cycle 1)
        SettingEntry saved = VoiceStore.loadSetting("Squats", 1);
        // After the work-phase box and the 3-second time were set, minValue and maxValue hold 1
        // and 3, and label holds the full path of the renamed file.
        assertTrue(saved.selected);
        assertEquals(1, saved.minValue);
        assertEquals(3, saved.maxValue);
        assertEquals(renamed.getPath(), saved.label);
        assertEquals(View.VISIBLE, voice.getVisibility());
        logged.assertNone();
    }

    @Test
    public void voiceIsPickedFromTheListAndDeleted() throws Exception {
        QuarotiaActivity main = start();
        // Granting these up front skips the permission request, so the first tap opens the editor.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        addProfile("Squats").performClick();
        TestApp.idle(500);
        View editor = BaseScreen.findScreenById(R.layout.voice_editor_dialog).rootView;
        File first = record(main, editor, "One.m4a");
        File second = record(main, editor, "Two.m4a");
        // The latest recording becomes the current voice.
        assertEquals("Two", text(editor, R.id.voice_name));

        // the rows of the list: tapping "One" picks it
        ListView list = awaitList(editor, 2);
        // Rows are matched by their text, not by position; any row that does not read "One" is
        // taken as "Two".
        View rowOne = null, rowTwo = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("One".equals(text(row, R.id.textview))) rowOne = row; else rowTwo = row;
        }
        assertTrue(((CompoundButton) rowTwo.findViewById(R.id.checkbox)).isChecked());
        rowOne.performClick();
        TestApp.idle(500);
        assertEquals("One", text(editor, R.id.voice_name));

        // deleting "Two": cancelled once, then confirmed
        rowTwo.findViewById(R.id.delete).performClick();
        TestApp.idle(500);
        BaseScreen.findScreenById(R.layout.layout_confirm_deletion).rootView.findViewById(R.id.cancel).performClick();
        TestApp.idle(500);
        assertTrue(second.exists());
        rowTwo.findViewById(R.id.delete).performClick();
        TestApp.idle(500);
        BaseScreen.findScreenById(R.layout.layout_confirm_deletion).rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        assertFalse(second.exists());
        awaitList(editor, 1);

        // Cancel keeps what was saved when the voices were recorded: the last one, "Two"
        editor.findViewById(R.id.cancel).performClick();
        TestApp.idle(500);
        assertEquals(second.getPath(), VoiceStore.loadSetting("Squats", 1).label);
        // Picking "One" and then cancelling leaves its file in place.
        assertTrue(first.exists());
        logged.assertNone();
    }
    @Test
    public void savedVoicePlaysAtItsSecondOfTheClassicWorkout() throws Exception {
        QuarotiaActivity main = start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.RECORD_AUDIO);
        addProfile("Squats").performClick();
        TestApp.idle(500);
        View editor = BaseScreen.findScreenById(R.layout.voice_editor_dialog).rootView;
        File go = record(main, editor, "Go.m4a");
        ((CompoundButton) editor.findViewById(R.id.type_workout_checkbox)).setChecked(true);
        editor.findViewById(R.id.type_workout_time).performClick();
        TestApp.idle(500);
        View digits = BaseScreen.findScreenById(R.layout.dialog_number_selector).rootView;
        ((ViewGroup) digits.findViewById(R.id.selector_4)).getChildAt(0).performClick();   // 2 s
        digits.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        editor.findViewById(R.id.ok).performClick();
        TestApp.idle(500);

        // which file the voice player is given, in which phase, at which second
        java.lang.reflect.Field phase = com.zenmelin.workout.quarotia.WorkoutTimer.class.getDeclaredField("phase");
        java.lang.reflect.Field second = com.zenmelin.workout.quarotia.WorkoutTimer.class.getDeclaredField("tickCount");
        phase.setAccessible(true);
        second.setAccessible(true);
        List<String> played = java.util.Collections.synchronizedList(new ArrayList<>());
        // Robolectric calls this provider for each data source set on a media player. It records
        // "phase:tick:source" and reports a 500 ms clip with no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                played.add(phase.get(null) + ":" + second.get(null) + ":" + source);
            } catch (IllegalAccessException e) {
                // The callback cannot throw a checked exception, so the failure is wrapped to fail
                // the test.
                throw new AssertionError(e);
            }
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // A short run: 1 s of preparation, 3 s of work, one cycle and one tabata.
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.preparation, 1);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.workout, 3);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.cycles, 1);
        com.zenmelin.workout.quarotia.QuarotiaDatabase.setSetValue2(R.string.tabatas, 1);
        main.onStartClick(main.findViewById(R.id.start));
        // Waits up to 200 rounds of a 50 ms sleep plus a 50 ms idle for the well-done screen that
        // ends the workout.
        for (int i = 0; i < 200 && BaseScreen.findScreenById(R.layout.layout_well_done) == null; i++) {
            Thread.sleep(50);
            TestApp.idle(50);
        }
        // Exactly one play is expected, in phase 2 at tick 2, of the recorded file as a
        // Robolectric DataSource. A second play, or a play of any other file, makes the lists
        // differ.
        assertEquals(java.util.Collections.singletonList("2:2:"
                + org.robolectric.shadows.util.DataSource.toDataSource(go.getPath())), played);
        logged.assertNone();
    }
}
