/*
 * Robolectric tests of the classic UI's program list. The first test adds a program, selects it,
 * chains it, duplicates it and deletes the copy, checking TestApp's program names and ids and
 * QuarotiaDatabase after each step. The second replaces the media store provider with DeviceMedia
 * before the activity starts. This lets an icon import through the document picker be checked in
 * the media store, and lets its deletion run as a system delete request. The test answers that
 * request itself by deleting the media row and file and then returning the result. Helpers open
 * the list by clicking a synthetic view with the sets id, and tap views by asserting performClick
 * handled the click before idling the looper.
 */
package app.quarotia.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * J9 (classic UI): the sets button opens SetListView; add a program in IconPickerDialog (name
 * through TextInputFragment, icon from the grid), select it, chain it (PageChainDialog),
 * duplicate it (DuplicateEditor) and delete the copy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J9ProgramsTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    private QuarotiaActivity main;

    @Test
    public void addSelectChainDuplicateAndDeleteAProgram() throws Exception {
        main = TestApp.startFromLauncher(false);
        openList();
        assertEquals(List.of("Default"), TestApp.programNames());

        // Add with an empty name: the error mark shows and nothing is saved.
        tapTop(R.id.add);
        tapTop(R.id.ok);
        assertEquals(View.VISIBLE, TestApp.topScreen(main).findViewById(R.id.error).getVisibility());
        assertEquals(List.of("Default"), TestApp.programNames());

        tapTop(R.id.edit);
        ((TextView) TestApp.topScreen(main).findViewById(R.id.edit)).setText(" Arms ");
        tapTop(R.id.ok);
        GridView grid = TestApp.topScreen(main).findViewById(R.id.gridview);
        // Picks grid position 2 (id 2); the saved icon is then expected to be entry 2 of the
        // "workout" asset folder, so the grid lists those assets in that order.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        TestApp.screenshot(main, "j9_edit");
        tapTop(R.id.ok);
        assertEquals(List.of("Default", "Arms"), TestApp.programNames());
        // Only one program is named "Arms" at this point, so its first id is the new program.
        int arms = TestApp.programIds("Arms").get(0);
        assertEquals(main.getAssets().list("workout")[2], QuarotiaDatabase.getSettingBy(arms));

        // Checking the new program and OK make it the current program; one box stays checked.
        row("Arms").findViewById(R.id.quarotia_set_checkbox).performClick();
        assertTrue(((CheckBox) row("Arms").findViewById(R.id.quarotia_set_checkbox)).isChecked());
        // Checking Arms unchecks Default, so at most one box is checked at a time.
        assertFalse(((CheckBox) row("Default").findViewById(R.id.quarotia_set_checkbox)).isChecked());
        TestApp.screenshot(main, "j9_list");
        tapTop(R.id.ok);
        assertEquals(QuarotiaDatabase.getSettingName(arms), QuarotiaDatabase.getCurrentSettingName());

        // Chain: Arms is followed by Default.
        openList();
        tap(row("Arms").findViewById(R.id.row_more));
        tap(row("Arms").findViewById(R.id.row_chain));
        Spinner next = TestApp.topScreen(main).findViewById(R.id.spinner);
        // Item 1 of the spinner is expected to be Default, so selecting 1 chains Arms to it.
        assertEquals("Default", next.getAdapter().getItem(1));
        next.setSelection(1);
        tapTop(R.id.ok);
        assertEquals(0, QuarotiaDatabase.resolvePage(arms));

        // Duplicate, then delete the copy.
        tap(row("Arms").findViewById(R.id.row_duplicate));
        TestApp.screenshot(main, "j9_duplicate");
        tapTop(R.id.ok);
        List<Integer> ids = TestApp.programIds("Arms");
        assertEquals(2, ids.size());
        // Exactly two ids carry the name; the copy is whichever one is not the original.
        int copy = ids.get(0) == arms ? ids.get(1) : ids.get(0);
        // Relies on programIds and the list rows listing same-named programs in the same order.
        View copyRow = rows("Arms").get(ids.indexOf(copy));
        tap(copyRow.findViewById(R.id.row_more));
        tap(copyRow.findViewById(R.id.row_delete));
        tapTop(R.id.ok);
        assertEquals(List.of(arms), TestApp.programIds("Arms"));
        logged.assertNone();
    }

    @Test
    public void importsAnIconThroughTheDocumentPicker() throws Exception {
        // As on a device, the public folders are where the media store puts files, and DCIM exists.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // Registered before the activity starts so every media store call the app makes goes
        // through DeviceMedia.
        DeviceMedia.register();
        main = TestApp.startFromLauncher(false);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        openList();
        tapTop(R.id.add);

        // A cancelled picker changes nothing.
        tapTop(R.id.icon_add);
        Intent pick = nextPicker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // The delete button stays invisible after the cancel, since no icon was imported.
        assertEquals(View.INVISIBLE, TestApp.topScreen(main).findViewById(R.id.icon_delete).getVisibility());

        // An 8×8 PNG in the cache folder plays the picked document.
        File png = new File(main.getCacheDir(), "kettlebell.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        tapTop(R.id.icon_add);
        pick = nextPicker();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestApp.idle(500);
        // On API 29+ the picked image is written through MediaStore, as a PNG named like the file.
        try (Cursor c = main.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_display_name", "mime_type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kettlebell.png", c.getString(0));
            assertEquals("image/png", c.getString(1));
        }
        // Imported into the folder that the grid lists: shown, and offered for deletion.
        GridView grid = TestApp.topScreen(main).findViewById(R.id.gridview);
        String icon = (String) grid.getAdapter().getItem(0);
        assertTrue(new File(icon).exists());
        assertEquals(View.VISIBLE, TestApp.topScreen(main).findViewById(R.id.icon_delete).getVisibility());

        // Delete, first cancelled in the confirmation; confirmed, the system is asked to delete
        // the media file and, once it did, the grid is listed again without it.
        tapTop(R.id.icon_delete);
        tapTop(R.id.cancel);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        tapTop(R.id.icon_delete);
        tapTop(R.id.ok);
        // The delete goes out as an intent sender request; the same code is later fed back through
        // callOnActivityResult to report that the system finished.
        assertEquals(20833911, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // The test acts as the system: it deletes the media row that was asked for and then the
        // file, before reporting success.
        assertEquals(1, main.getContentResolver().delete(DeviceMedia.deleteRequests.get(0), null, null));
        assertTrue(new File(icon).delete());
        shadowOf(main).callOnActivityResult(20833911, Activity.RESULT_OK, null);
        TestApp.idle(500);
        // Once the imported icon is gone, the grid's first entry is again the first bundled asset.
        assertEquals(main.getAssets().list("workout")[0], grid.getAdapter().getItem(0));
        logged.assertNone();
    }

    /**
     * Robolectric's media store, and the system's answer to a delete request (MediaStore's
     * "create_delete_request" call): a pending intent for the consent screen; the Uris asked for are
     * kept.
     */
    public static final class DeviceMedia extends ContentProvider {
        /**
         * Static so the test can read the Uris a request asked for; register clears it, which
         * keeps requests from earlier tests out.
         */
        static final List<Uri> deleteRequests = new ArrayList<>();
        private static ContentProvider store;

        /**
         * Saves the media store provider already in place, then registers DeviceMedia under the
         * same authority; every call except call() is forwarded to the saved provider.
         */
        static void register() {
            deleteRequests.clear();
            store = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
            Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Reads the Uris to delete from the "clip_data" extra and records each one in order.
            ClipData uris = extras.getParcelable("clip_data");
            for (int i = 0; i < uris.getItemCount(); i++) deleteRequests.add(uris.getItemAt(i).getUri());
            Bundle result = new Bundle();
            // Answers with a pending intent under "result" wrapping an Intent whose action is the
            // method name, which the app can launch as the consent screen.
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            return store.query(uri, projection, args, signal);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return store.query(uri, projection, selection, args, sort);
        }
        @Override public String getType(Uri uri) { return store.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return store.insert(uri, values); }
        @Override public int delete(Uri uri, String selection, String[] args) { return store.delete(uri, selection, args); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return store.update(uri, values, selection, args);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return store.openFile(uri, mode);
        }
    }

    /** The document picker the app started (permission requests of the start are passed over). */
    private Intent nextPicker() {
        Intent intent;
        do {
            // Skips every intent started for result that is not a document picker, such as
            // permission requests, and returns the first picker.
            intent = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()));
        return intent;
    }

    private void openList() {
        // Clicking a fresh view with the sets id through the activity's click handler opens the
        // program list without finding the real button.
        View sets = new View(main);
        sets.setId(R.id.quarotia_sets);
        main.click(sets);
        TestApp.idle(500);
        assertNotNull(TestApp.topScreen(main).findViewById(R.id.row_container));
    }

    private static void tap(View view) {
        // Asserts that the view handled the click, so tapping a view with no listener fails at
        // once.
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    private void tapTop(int id) {
        tap(TestApp.topScreen(main).findViewById(id));
    }

    private List<View> rows(String name) {
        List<View> found = new ArrayList<>();
        ViewGroup list = TestApp.topScreen(main).findViewById(R.id.row_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.quarotia_set_row_desc);
            // Exact text match; all rows with the name are returned in list order, which lets the
            // duplicate's row be found by index.
            if (name.contentEquals(desc.getText())) found.add(list.getChildAt(i));
        }
        return found;
    }

    private View row(String name) {
        return rows(name).get(0);
    }
}
