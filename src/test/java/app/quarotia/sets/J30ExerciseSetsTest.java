/*
 * Drives the new-UI Exercise menu end to end and checks what lands in QuarotiaDatabase. The first
 * test names a new exercise, adds one set and turns speech on. It then gives set 1 a note and
 * photos: the camera and document-picker requests are answered through the shadow activity, and
 * one photo is deleted in the viewer. The second test seeds an exercise with three set texts,
 * deletes the middle set and checks that the later one moves up. The helpers poll the view tree,
 * because screens post their rows from background loading.
 */
package app.quarotia.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.io.OutputStream;

/** J30: exercise names per set, their sets, notes and photos (new UI, Exercise menu). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J30ExerciseSetsTest {
    /**
     * Collects exceptions the app logs; each test ends with logged.assertNone(), so a logged
     * failure fails the test even when every other assertion passes.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Set by each test from startFromLauncher; nextRequest reads it, so it may only be called
     * after the activity has started.
     */
    private QuarotiaActivity main;

    /** Finds the view, waiting for a screen's background loading to post its rows. */
    private static View await(View root, int id) throws InterruptedException {
        // The first lookup may already succeed. Otherwise the loop polls at most 40 times, each
        // round sleeping 25 ms and idling the looper, which bounds the wait.
        View found = root.findViewById(id);
        for (int i = 0; i < 40 && found == null; i++) {
            Thread.sleep(25);
            TestApp.idle(100);
            found = root.findViewById(id);
        }
        // The failure message is the id's resource entry name, so a missing view is named in the
        // report.
        assertNotNull(root.getResources().getResourceEntryName(id), found);
        return found;
    }

    /** The clickable row that shows the text. */
    private static View row(View root, String text) throws InterruptedException {
        // The matched view is usually a text inside a row layout, so the loop climbs parents until
        // it reaches the first clickable ancestor; it relies on one existing.
        View v = TestApp.awaitText(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void tapRow(View root, String text) throws InterruptedException {
        row(root, text).performClick();
        // The 800 ms idle lets the click's screen change and any background load settle before the
        // next step looks up views.
        TestApp.idle(800);
    }

    /**
     * Writes an 8×8 ARGB PNG, creating the folder first; the returned file is handed back as a
     * picker result.
     */
    private static File png(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Takes the activity's next startActivityForResult request, dropping any whose action contains
     * REQUEST_PERMISSIONS so the caller gets the camera or document intent; returns null once the
     * queue is empty.
     */
    private ShadowActivity.IntentForResult nextRequest() {
        ShadowActivity shadow = shadowOf((Activity) main);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (request != null && request.intent.getAction() != null
                && request.intent.getAction().contains("REQUEST_PERMISSIONS")) {
            request = shadow.getNextStartedActivityForResult();
        }
        return request;
    }

    @Test
    public void namesAnExerciseAndGivesASetItsNoteAndPhotos() throws Exception {
        // As on a device, the public DCIM folder lies in the external storage (FileProvider's root).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getParentFile().toPath());
        main = TestApp.startFromLauncher(true);
        // The media permissions are granted up front; a permission request that is still made is
        // skipped by nextRequest.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.ACCESS_MEDIA_LOCATION);
        TestApp.tap(main, R.id.exercise);
        ((CompoundButton) await(TestApp.topScreen(main), R.id.switch_view)).setChecked(true);
        TestApp.idle(800);
        // A set must exist so that the row labelled formatSet(1) is shown in the list.
        assertTrue(QuarotiaDatabase.ensureSetDefined());
        tapRow(TestApp.topScreen(main), QuarotiaDatabase.formatSet(1));

        // A new exercise: its name, one more set, speech on.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.add);
        // Kept in a variable because later screens open on top of this one and topScreen would
        // then return those.
        View sets = TestApp.topScreen(main);
        RecyclerView list = sets.findViewById(R.id.recyclerView);
        ((EditText) await(sets, R.id.textInputEditText)).setText("Leg day");
        // The reps stepper shows "Reps x 8"; one tap on increase makes 9, which is checked later
        // as count + 1.
        int count = 8;
        View reps = TestApp.findText(sets, main.getString(R.string.reps) + " x " + count);
        // Climbs from the label to the ancestor that holds the stepper's increase button.
        while (reps.findViewById(R.id.stepper_increase) == null) {
            reps = (View) reps.getParent();
        }
        TestApp.tapWhenShown(reps, R.id.stepper_increase);
        // Turns speech on for the exercise; isNameMarked(id) is asserted further down.
        tapRow(sets, main.getString(R.string.text_to_speach));
        TestApp.screenshot(main, "j30_sets");

        // Set 1: a note, a photo from the camera, a cancelled pick, a photo from the picker.
        tapRow(sets, QuarotiaDatabase.formatRepsNumber(1));
        // The set's photo screen; later steps use this reference to return to it after the viewer
        // closes.
        View photos = TestApp.topScreen(main);
        ((EditText) await(photos, R.id.textInputEditText)).setText("Squats");
        // Waits until the background load has added the camera button before tapping it.
        await(photos, R.id.camera);
        TestApp.tapWhenShown(photos, R.id.camera);
        // The capture request must carry a content URI in EXTRA_OUTPUT. The test writes a JPEG
        // through the content resolver as a camera would, then returns RESULT_OK with no data, so
        // the app has to rely on the output URI alone.
        ShadowActivity.IntentForResult capture = nextRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf((Activity) main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        TestApp.idle(800);

        // A cancelled pick returns null data and must add nothing. The second pick returns a file
        // URI to a fresh PNG.
        TestApp.tapWhenShown(photos, R.id.add_photo);
        ShadowActivity.IntentForResult pick = nextRequest();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf((Activity) main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        TestApp.idle(500);
        TestApp.tapWhenShown(photos, R.id.add_photo);
        pick = nextRequest();
        File picked = png(main.getFilesDir(), "lunge.png");
        shadowOf((Activity) main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestApp.idle(800);
        TestApp.screenshot(main, "j30_photos");

        // The second photo (thumbnail id row * 10 + column) in the viewer: delete it, OK.
        for (int i = 0; i < 40 && photos.findViewById(1) == null; i++) {
            Thread.sleep(25);
            TestApp.idle(100);
        }
        // Row 0, column 1 gives id 0 * 10 + 1 = 1, so this opens the picked PNG; the camera photo
        // has id 0.
        photos.findViewById(1).performClick();
        TestApp.idle(800);
        // Delete in the viewer, then OK on its confirmation.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.delete);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        TestApp.tapWhenShown(photos, R.id.navigation_bar_title_back);

        // Leaving the photo screen and then the sets screen stores the exercise.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.navigation_bar_title_back);
        // findIdByName returns -1 when no exercise has the name.
        int id = QuarotiaDatabase.findIdByName("Leg day");
        assertTrue("the exercise was saved", id != -1);
        // Here the value is the number of sets: 8 + 1 = 9.
        assertEquals(count + 1, QuarotiaDatabase.getOrCreatePageId(id));
        assertTrue(QuarotiaDatabase.isNameMarked(id));
        // The note of set 1 holds one photo path per line. After the PNG was deleted only the
        // camera's IMG_ file remains, and it must exist with a non-zero length.
        String[] paths = QuarotiaDatabase.splitLines(QuarotiaDatabase.getNoteRaw(id, 1));
        assertEquals(1, paths.length);
        assertTrue("the camera's photo is kept", paths[0].contains("IMG_"));
        for (String path : paths) {
            assertTrue(path, new File(path.trim()).length() > 0);
        }

        // Back in the picker, the new name is chosen for set 1.
        tapRow(TestApp.topScreen(main), "Leg day");
        // The picker stores the chosen exercise's id as the current one for set 1.
        assertEquals(id, QuarotiaDatabase.getCurrentPage(1));
        logged.assertNone();
    }

    @Test
    public void deletesASetAndMovesTheLaterOnesUp() throws Exception {
        main = TestApp.startFromLauncher(true);
        // A timestamp is used as the id of the seeded exercise.
        int id = QuarotiaDatabase.getTimeStamp();
        QuarotiaDatabase.saveName(id, "Arms");
        // Sets 1, 2 and 3 get the texts Curl, Dip and Press.
        QuarotiaDatabase.saveOptionalText(id, 1, "Curl");
        QuarotiaDatabase.saveOptionalText(id, 2, "Dip");
        QuarotiaDatabase.saveOptionalText(id, 3, "Press");
        // The set count is read before the deletion, so it can be compared with the count
        // afterwards.
        int count = QuarotiaDatabase.getOrCreatePageId(id);

        TestApp.tap(main, R.id.exercise);
        ((CompoundButton) await(TestApp.topScreen(main), R.id.switch_view)).setChecked(true);
        TestApp.idle(800);
        tapRow(TestApp.topScreen(main), QuarotiaDatabase.formatSet(1));
        View name = TestApp.awaitText(TestApp.topScreen(main), "Arms");
        // Climbs from the name's text to the row that holds its action button, which opens the
        // exercise's sets.
        while (name.findViewById(R.id.action) == null) {
            name = (View) name.getParent();
        }
        TestApp.tapWhenShown(name, R.id.action);

        // Dip is set 2; deleting it tests that a later set moves up.
        tapRow(TestApp.topScreen(main), "Dip");
        View photos = TestApp.topScreen(main);
        await(photos, R.id.camera);
        // The delete button asks first; action_delete confirms.
        TestApp.tapWhenShown(photos, R.id.delete);
        TestApp.tapWhenShown(photos, R.id.action_delete);
        // One set fewer; set 1 stays Curl and Press moves from position 3 to 2.
        assertEquals(count - 1, QuarotiaDatabase.getOrCreatePageId(id));
        assertEquals("Curl", QuarotiaDatabase.getNameOfSet(id, 1));
        assertEquals("Press", QuarotiaDatabase.getNameOfSet(id, 2));
        logged.assertNone();
    }
}
