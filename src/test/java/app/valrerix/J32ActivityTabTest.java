/*
 * Robolectric tests of the Activity tab: from the month calendar to a day page, where a note,
 * history entries and photos are added and removed. Each step taps a view and then calls settle,
 * because the screens load and save on background threads and post back to the main looper.
 * Results are checked in QuarotiaDatabase: getDateNote for the note, getCounts for the month's
 * entry counts, and getDateTime for the day's photo paths. Camera and document pickers are
 * answered through the shadow activity's receiveResult. Results for today's date use
 * Calendar.getInstance.
 */
package app.valrerix;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** J32: Activity tab → day page (note) → history entry editor; the entry shows in the month grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J32ActivityTabTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Finds a shown screen by tag alone and fails with that tag when none is shown.
     */
    static BaseScreen screen(int tag) {
        BaseScreen s = BaseScreen.findScreen(-1, tag);
        assertNotNull("screen " + tag + " not shown", s);
        return s;
    }

    static View tapIn(BaseScreen s, int id) throws InterruptedException {
        View v = s.rootView.findViewById(id);
        assertNotNull("no view " + id, v);
        assertTrue(v.performClick());
        // Each tap is followed by settle, since the screen it opens may load in the background.
        settle();
        return v;
    }

    /** Lets the screens' background threads finish and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        // Three rounds of 300 ms sleep and 300 ms looper time, about 1.8 s in all, so work that a
        // background thread posts can itself post more and still finish.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            TestApp.idle(300);
        }
    }

    /**
     * Opens the Activity tab. As on a device, the public DCIM folder lies in the external storage
     * that the file provider shares, and the user has let the app read and write photos.
     */
    static void openActivityTab(QuarotiaActivity main) {
        // The external storage root is the parent of the public DCIM folder, so DCIM lies inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        ViewGroup tabs = main.findViewById(R.id.tabs);
        // The second tab's first child takes the click that opens the Activity tab.
        assertTrue(((ViewGroup) tabs.getChildAt(1)).getChildAt(0).performClick());
        // Gives the calendar time to load.
        TestApp.idle(1500);
    }

    static void type(BaseScreen s, String text) {
        TextView field = s.rootView.findViewById(R.id.textInputEditText);
        // Sets the text directly, with no key events.
        field.setText(text);
    }

    @Test
    public void activityTabAddsAHistoryEntry() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        openActivityTab(main);
        BaseScreen calendar = screen(20171326);
        TestApp.screenshot(main, "j32_calendar");

        tapIn(calendar, R.id.add);
        BaseScreen day = screen(20171263);
        Calendar today = Calendar.getInstance();
        // the user types a note; when the keyboard goes away the note is saved
        day.onEvent(30748983, -1);
        type(day, "Felt strong");
        day.onEvent(30748983, 0);
        // Lets the save triggered by the second event run before the note is read.
        TestApp.idle(800);
        assertEquals("Felt strong", QuarotiaDatabase.getDateNote(today, ""));
        TestApp.screenshot(main, "j32_day");

        // add an entry with an empty title first: nothing is saved
        tapIn(day, R.id.add);
        BaseScreen editor = screen(20160906);
        TestApp.screenshot(main, "j32_editor");
        tapIn(editor, R.id.ok);
        // getCounts gives the month's counts indexed by day of month, so today's slot stays 0
        // after OK with an empty title.
        assertEquals(0, QuarotiaDatabase.getCounts(today.get(Calendar.YEAR), today.get(Calendar.MONTH))[today.get(Calendar.DATE)]);

        tapIn(day, R.id.add);
        editor = screen(20160906);
        type(editor, "Morning run");
        tapIn(editor, R.id.ok);
        // A successful save closes the editor.
        assertNull(BaseScreen.findScreen(-1, 20160906));
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DATE);
        assertEquals(1, QuarotiaDatabase.getCounts(y, m)[d]);
        // The day page sums the day's entries into one row.
        assertNotNull(TestApp.rowWithText(day.rootView, "Workouts x 1"));

        // a photo from the camera (request 100): the file that the camera app writes is kept for the day
        tapIn(day, R.id.camera);
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(100, shot.requestCode);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is expected to write the file named by the output URI's last segment in the
        // photos directory, so the test writes the picture there itself.
        File photo = new File(BaseScreen.getPhotosDirectory(), out.getLastPathSegment());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // RESULT_OK with no data: the photo is taken from the file named by EXTRA_OUTPUT.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        settle();
        // The day's photo paths include the written file's name.
        assertTrue(QuarotiaDatabase.getDateTime(today, "").contains(photo.getName()));
        assertNotNull(TestApp.rowWithText(day.rootView, "Images x 1"));
        TestApp.screenshot(main, "j32_day2");

        // open the entry and delete it
        assertTrue(TestApp.rowWithText(day.rootView, "Morning run").performClick());
        settle();
        editor = screen(20160906);
        // Delete, then action_delete to confirm.
        tapIn(editor, R.id.delete);
        tapIn(editor, R.id.action_delete);
        assertNull(BaseScreen.findScreen(-1, 20160906));
        // Deleting the only entry brings today's count back to 0.
        assertEquals(0, QuarotiaDatabase.getCounts(y, m)[d]);

        // back to the month grid
        tapIn(day, R.id.ok);
        // OK on the day page closes it.
        assertNull(BaseScreen.findScreen(-1, 20171263));
        logged.assertNone();
    }

    /** Turns a picker of the editor's time selector to the value, as a swipe does. */
    static void pick(BaseScreen editor, int id, int value) {
        NumberPicker picker = editor.rootView.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not call the listener, so it is called by hand with the old and new
        // values, as a swipe would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        TestApp.idle(300);
    }

    @Test
    public void changingTheSecondsOfAnEntryKeepsItsHoursAndMinutes() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        openActivityTab(main);
        tapIn(screen(20171326), R.id.add);
        BaseScreen day = screen(20171263);

        // a new entry of 1:02:03 on the time selector
        tapIn(day, R.id.add);
        BaseScreen editor = screen(20160906);
        type(editor, "Long ride");
        assertTrue(TestApp.rowWithText(editor.rootView, "Time").performClick());
        settle();
        pick(editor, R.id.hours, 1);
        pick(editor, R.id.minutes, 2);
        pick(editor, R.id.seconds, 3);
        tapIn(editor, R.id.ok);
        // The day page shows the time as H:MM:SS.
        assertNotNull(TestApp.findText(day.rootView, "1:02:03"));

        // opened again, only its seconds change
        assertTrue(TestApp.rowWithText(day.rootView, "Long ride").performClick());
        settle();
        editor = screen(20160906);
        assertTrue(TestApp.rowWithText(editor.rootView, "Time").performClick());
        settle();
        // Only seconds change; 1:02:04 shows that hours 1 and minutes 2 were loaded back into the
        // pickers.
        pick(editor, R.id.seconds, 4);
        tapIn(editor, R.id.ok);
        assertNotNull("1:02:04 is kept", TestApp.findText(day.rootView, "1:02:04"));
        logged.assertNone();
    }

    @Test
    public void entryFromAProgramAndPhotoFromThePicker() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        openActivityTab(main);
        tapIn(screen(20171326), R.id.add);
        BaseScreen day = screen(20171263);
        Calendar today = Calendar.getInstance();
        // The current program's name, expected as the entry's title once it is picked.
        String program = QuarotiaDatabase.getNameSetting();

        // the program list left without a pick keeps the title empty; then the current program is picked
        tapIn(day, R.id.add);
        BaseScreen editor = screen(20160906);
        tapIn(editor, R.id.programs);
        BaseScreen programs = screen(20171354);
        tapIn(programs, R.id.navigation_bar_title_back);
        assertNull(TestApp.rowWithText(editor.rootView, program));
        tapIn(editor, R.id.programs);
        programs = screen(20171354);
        // Searched inside the list, so the tap lands on the program's row and not on other text.
        assertTrue(TestApp.rowWithText(programs.rootView.findViewById(R.id.recyclerView), program).performClick());
        settle();
        TestApp.screenshot(main, "j32_programs");
        tapIn(programs, R.id.navigation_bar_title_back);
        assertNotNull(TestApp.rowWithText(editor.rootView, program));
        tapIn(editor, R.id.ok);
        assertEquals(1, QuarotiaDatabase.getCounts(today.get(Calendar.YEAR), today.get(Calendar.MONTH))[today.get(Calendar.DATE)]);
        assertNotNull(TestApp.rowWithText(day.rootView, program));

        // a photo from the device picker; a cancelled pick keeps nothing
        tapIn(day, R.id.add_photo);
        // Adding a photo starts a document picker for a result.
        android.content.Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        settle();
        // After the cancelled pick the day still has no photo paths.
        assertEquals("", QuarotiaDatabase.getDateTime(today, ""));
        File picked = new File(main.getCacheDir(), "beach.png");
        try (FileOutputStream o = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        tapIn(day, R.id.add_photo);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A file URI to the cache file acts as the picked document.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(picked)));
        settle();
        String kept = QuarotiaDatabase.getDateTime(today, "");
        // The picked image is copied into the photos directory under its own name.
        assertTrue(kept, kept.startsWith(BaseScreen.getPhotosDirectory().getAbsolutePath()) && kept.endsWith("beach.png"));
        assertTrue(new File(kept).exists());
        assertNotNull(TestApp.rowWithText(day.rootView, "Images x 1"));

        // a second photo, opened in the viewer (thumbnail id row * 10 + column), deleted, OK: the
        // first is kept alone
        File shell = new File(main.getCacheDir(), "shell.png");
        // A copy under another name, so the second import is a separate file.
        java.nio.file.Files.copy(picked.toPath(), shell.toPath());
        tapIn(day, R.id.add_photo);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(shell)));
        settle();
        // Photo paths are joined with a newline, in the order they were added.
        assertEquals(kept + "\n" + new File(BaseScreen.getPhotosDirectory(), "shell.png"), QuarotiaDatabase.getDateTime(today, ""));
        // Id 1 = 0 * 10 + 1: row 0, column 1, the second thumbnail, shell.png.
        tapIn(day, 1);
        tapIn(screen(20171470), R.id.delete);
        // OK in the viewer after the delete.
        tapIn(screen(20171470), R.id.ok);
        // Only the first photo's path remains.
        assertEquals(kept, QuarotiaDatabase.getDateTime(today, ""));
        logged.assertNone();
    }
}
