/*
 * Drives the classic profile editor, which opens from the main screen's hint button, under
 * Robolectric. Each test uses openWithProfile: it starts in classic mode, grants media
 * permissions, opens the editor and adds the profile "Legs", and it sets the shared fields main,
 * dialog and rows for the helpers. The tests edit and move cycle hints, add images through a
 * simulated document picker, view and delete an image, and rename, toggle speech for and delete
 * the profile. QuarotiaDatabase is checked after each step. The first test also runs the workout
 * and swipes to a cycle's second hint image.
 */
package exercises.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.J3RunWorkoutTest;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.calendar2.J21ClassicCalendarTest;

/** J14: the classic "my exercise" editor, opened from the main screen's hint button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J14ActionEditorTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    private QuarotiaActivity main;
    private View dialog;
    private ViewGroup rows;

    /**
     * Types into the edit box of the top screen, the prompt the previous tap opened, then confirms
     * with its ok button once that is shown.
     */
    private void enter(String text) throws InterruptedException {
        ((EditText) TestApp.topScreen(main).findViewById(R.id.edit)).setText(text);
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
    }

    /** Opens the editor and adds the profile "Legs", which becomes the selected one. */
    private void openWithProfile() throws Exception {
        // false selects the classic UI.
        main = TestApp.startFromLauncher(false);
        // Granted so picking and reading images can go ahead; the editor can still start
        // permission requests, which pickImage drains.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.ACCESS_MEDIA_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // main.click is given a new view that carries only the hint id, and the editor must open
        // from that.
        View hit = new View(main);
        hit.setId(R.id.hint);
        main.click(hit);
        TestApp.idle(500);
        dialog = TestApp.topScreen(main);
        rows = dialog.findViewById(R.id.row_container);
        TestApp.tapWhenShown(dialog, R.id.add);
        // Two spaces are a blank name, which must add nothing, so the spinner keeps its single
        // entry.
        enter("  ");
        assertEquals("a blank name adds no profile", 1, ((Spinner) dialog.findViewById(R.id.spinner)).getCount());
        TestApp.tapWhenShown(dialog, R.id.add);
        enter("Legs");
        // A new profile becomes the spinner's selection.
        assertEquals("Legs", ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem());
    }

    /** Taps the row's picture button and answers the document picker with a small PNG, or cancels it. */
    private void pickImage(View row, boolean ok) throws Exception {
        ShadowActivity shadow = shadowOf((Activity) main);
        // Empties the queue of started-for-result intents, so the next one taken is the picker's.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the storage permission requests of the opening
        }
        TestApp.tapWhenShown(row, R.id.row_pic);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker must be the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        if (!ok) {
            // A cancel with no data; the row must stay without an image.
            shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        } else {
            File picture = new File(main.getFilesDir(), "squat.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A small 8 by 8 PNG written to the app's files folder and returned to the editor
                // as a file Uri.
                Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff43a047);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        }
        TestApp.idle(500);
    }

    /** Whether the image gets its picture, which is decoded in the background. */
    private static boolean loaded(ImageView image) throws InterruptedException {
        // Up to 100 rounds of 20 ms real sleep and 50 ms of looper time while the decode runs in
        // the background.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            TestApp.idle(50);
        }
        return image.getDrawable() != null;
    }

    private static String hint(int cycle) {
        // Cycle numbers start at 1, so the row at index 1 holds cycle 2's hint.
        return QuarotiaDatabase.getNameOfSet(QuarotiaDatabase.findIdByName("Legs"), cycle);
    }

    @Test
    public void editsHintsOfAProfileAndAddsAnImage() throws Exception {
        openWithProfile();
        // The editor shows one row for every cycle in the database.
        assertEquals("one row per cycle", QuarotiaDatabase.getCycleCount(), rows.getChildCount());
        // The profile is the hint profile of the tabatas.
        assertEquals(QuarotiaDatabase.findIdByName("Legs"), QuarotiaDatabase.getCurrentPage(1));

        TestApp.tapWhenShown(rows.getChildAt(1), R.id.cycle_hint);
        enter("Squats");
        assertEquals("Squats", hint(2));
        assertEquals("Squats", ((TextView) rows.getChildAt(1).findViewById(R.id.cycle_hint)).getText().toString());

        // Move it up to cycle 1.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.row_more);
        // row_more opens the row's extra buttons; row_up then moves the row above its neighbour,
        // so the hint becomes cycle 1's.
        TestApp.tapWhenShown(rows.getChildAt(1), R.id.row_up);
        assertEquals("Squats", hint(1));

        // An image from the document picker (the move left both rows' editors open); a
        // cancelled pick first.
        pickImage(rows.getChildAt(0), false);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.indicate_img).getVisibility());

        pickImage(rows.getChildAt(0), true);
        // The picked image is stored as a file path in cycle 1's note; the test trims it before
        // checking that the file exists.
        String stored = QuarotiaDatabase.getNoteRaw(QuarotiaDatabase.findIdByName("Legs"), 1);
        assertNotNull(stored);
        assertTrue(stored, new File(stored.trim()).exists());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.indicate_img).getVisibility());
        TestApp.screenshot(main, "j14_editor");
        // The same row gets a second image, which the swipe in the run moves to.
        pickImage(rows.getChildAt(0), true);                 // a second image line

        TestApp.tapWhenShown(dialog, R.id.ok);
        // indexOfChild gives -1 once the editor has been removed from the container.
        assertEquals("the editor closed", -1, ((ViewGroup) main.findViewById(R.id.newstyle_container)).indexOfChild(dialog));

        // In the run, a swipe left on cycle 1's hint image loads its second image.
        TestApp.tap(main, R.id.start);
        // The hint dialog appears while the run starts, so it is polled for rather than expected
        // at once.
        J3RunWorkoutTest.waitFor(() -> BaseScreen.findScreenById(R.layout.dialog_transparent_hint) != null);
        ImageView image = BaseScreen.findScreenById(R.layout.dialog_transparent_hint).rootView.findViewById(R.id.hint_img);
        assertTrue(loaded(image));
        Drawable first = image.getDrawable();
        J21ClassicCalendarTest.swipe(image, 300, 50);
        // The wait passes once the drawable is a different object from the first one.
        J3RunWorkoutTest.waitFor(() -> image.getDrawable() != first);
        logged.assertNone();
    }

    /** Legacy mode (a fresh install) keeps a row's images as note lines of the profile in the database. */
    @Test
    public void showsAPickedImageAndDeletesItInThePhotoViewer() throws Exception {
        openWithProfile();
        // A fresh install runs in legacy mode.
        assertTrue(QuarotiaDatabase.legacyMode);
        View row = rows.getChildAt(0);
        TestApp.tapWhenShown(row, R.id.row_more);
        pickImage(row, true);
        String path = QuarotiaDatabase.getNoteRaw(QuarotiaDatabase.findIdByName("Legs"), 1);
        // The running workout reads the same path back through WorkoutTimer.loadImageText, with
        // the arguments as they stand.
        assertEquals("the running hint reads it", path, WorkoutTimer.loadImageText(-1, "Legs", 1, 0));

        ViewGroup strip = row.findViewById(R.id.image_layout);
        assertEquals("one thumbnail", 1, strip.getChildCount());
        ImageView thumb = (ImageView) strip.getChildAt(0);
        // Each thumbnail carries its path as its tag.
        assertEquals(path, thumb.getTag());
        assertTrue("its bitmap is loaded", loaded(thumb));
        TestApp.screenshot(main, "j14_thumbnail");

        // Tapping the thumbnail opens the photo viewer as the new top screen.
        assertTrue(thumb.performClick());
        TestApp.idle(500);
        View viewer = TestApp.topScreen(main);
        assertNotNull("the photo viewer is shown", viewer.findViewById(R.id.imageview));
        assertTrue(loaded((ImageView) viewer.findViewById(R.id.imageview)));
        TestApp.screenshot(main, "j14_photo_viewer");

        // The delete button sits in the viewer's navigation bar.
        TestApp.tapWhenShown(viewer.findViewById(R.id.navigation_bar), R.id.delete);
        assertEquals("the viewer closed", -1, ((ViewGroup) main.findViewById(R.id.newstyle_container)).indexOfChild(viewer));
        // Deleting clears the note line, removes the thumbnail and hides the row's image marker.
        assertNull(QuarotiaDatabase.getNoteRaw(QuarotiaDatabase.findIdByName("Legs"), 1));
        assertEquals(0, strip.getChildCount());
        assertEquals(View.GONE, row.findViewById(R.id.indicate_img).getVisibility());
        logged.assertNone();
    }

    @Test
    public void renamesSwitchesSpeechAndDeletesAProfile() throws Exception {
        openWithProfile();
        TestApp.tapWhenShown(dialog, R.id.spinner_edit);
        enter("Arms");
        // The rename keeps one profile: the old name no longer resolves.
        assertEquals(-1, QuarotiaDatabase.findIdByName("Legs"));
        assertTrue(QuarotiaDatabase.findIdByName("Arms") != -1);

        // The speech flag is read first, so the test holds whichever way it starts.
        boolean speech = QuarotiaDatabase.isSoundSetting("Arms");
        dialog.findViewById(R.id.text_to_speach).performClick();
        TestApp.idle(500);
        assertEquals(!speech, QuarotiaDatabase.isSoundSetting("Arms"));

        // The how-to button of the classic main screen, which the editor wires when it is there.
        View question = new View(main);
        question.setId(R.id.question);
        // The editor screen is found through BaseScreen.findScreen with these arguments as they
        // stand, and its onClick gets a view with the question id.
        com.zenmelin.workout.quarotia.BaseScreen.findScreen(-1, 3582449).onClick(question);
        TestApp.idle(500);
        assertTrue("the how-to page is shown", TestApp.topScreen(main) != dialog);

        TestApp.tapWhenShown(dialog, R.id.delete);
        // Deleting asks for confirmation on a new top screen, answered here with ok.
        TestApp.tapWhenShown(TestApp.topScreen(main), R.id.ok);
        assertEquals(-1, QuarotiaDatabase.findIdByName("Arms"));
        Spinner spinner = dialog.findViewById(R.id.spinner);
        assertEquals(1, spinner.getAdapter().getCount());
        // After the delete the spinner holds one entry, and it shows "-".
        assertEquals("the spinner shows no deleted name", "-", ((TextView) spinner.getSelectedView()).getText().toString());
        logged.assertNone();
    }
}
