package app.quarotia.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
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
        assertEquals(List.of("Default"), programNames());

        // Add with an empty name: the error mark shows and nothing is saved.
        tapTop(R.id.add);
        tapTop(R.id.ok);
        assertEquals(View.VISIBLE, top().findViewById(R.id.error).getVisibility());
        assertEquals(List.of("Default"), programNames());

        tapTop(R.id.edit);
        ((TextView) top().findViewById(R.id.edit)).setText(" Arms ");
        tapTop(R.id.ok);
        GridView grid = top().findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        TestApp.screenshot(main, "j9_edit");
        tapTop(R.id.ok);
        assertEquals(List.of("Default", "Arms"), programNames());
        int arms = programIds("Arms").get(0);
        assertEquals(main.getAssets().list("workout")[2], QuarotiaDatabase.getSettingBy(arms));

        // Checking the new program and OK make it the current program; one box stays checked.
        row("Arms").findViewById(R.id.quarotia_set_checkbox).performClick();
        assertTrue(((CheckBox) row("Arms").findViewById(R.id.quarotia_set_checkbox)).isChecked());
        assertFalse(((CheckBox) row("Default").findViewById(R.id.quarotia_set_checkbox)).isChecked());
        TestApp.screenshot(main, "j9_list");
        tapTop(R.id.ok);
        assertEquals(QuarotiaDatabase.getSettingName(arms), QuarotiaDatabase.getCurrentSettingName());

        // Chain: Arms is followed by Default.
        openList();
        tap(row("Arms").findViewById(R.id.row_more));
        tap(row("Arms").findViewById(R.id.row_chain));
        Spinner next = top().findViewById(R.id.spinner);
        assertEquals("Default", next.getAdapter().getItem(1));
        next.setSelection(1);
        tapTop(R.id.ok);
        assertEquals(0, QuarotiaDatabase.resolvePage(arms));

        // Duplicate, then delete the copy.
        tap(row("Arms").findViewById(R.id.row_duplicate));
        TestApp.screenshot(main, "j9_duplicate");
        tapTop(R.id.ok);
        List<Integer> ids = programIds("Arms");
        assertEquals(2, ids.size());
        int copy = ids.get(0) == arms ? ids.get(1) : ids.get(0);
        View copyRow = rows("Arms").get(ids.indexOf(copy));
        tap(copyRow.findViewById(R.id.row_more));
        tap(copyRow.findViewById(R.id.row_delete));
        tapTop(R.id.ok);
        assertEquals(List.of(arms), programIds("Arms"));
        logged.assertNone();
    }

    @Test
    public void importsAnIconThroughTheDocumentPicker() throws Exception {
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
        assertEquals(View.INVISIBLE, top().findViewById(R.id.icon_delete).getVisibility());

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
        logged.assertNone();
    }

    /** The document picker the app started (permission requests of the start are passed over). */
    private Intent nextPicker() {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()));
        return intent;
    }

    private void openList() {
        View sets = new View(main);
        sets.setId(R.id.quarotia_sets);
        main.click(sets);
        TestApp.idle(500);
        assertNotNull(top().findViewById(R.id.row_container));
    }

    private View top() {
        ViewGroup container = main.findViewById(R.id.newstyle_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static void tap(View view) {
        assertTrue(view.performClick());
        TestApp.idle(500);
    }

    private void tapTop(int id) {
        tap(top().findViewById(id));
    }

    private List<View> rows(String name) {
        List<View> found = new ArrayList<>();
        ViewGroup list = top().findViewById(R.id.row_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.quarotia_set_row_desc);
            if (name.contentEquals(desc.getText())) found.add(list.getChildAt(i));
        }
        return found;
    }

    private View row(String name) {
        return rows(name).get(0);
    }

    private static List<String> programNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = QuarotiaDatabase.queryRows()) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    private static List<Integer> programIds(String name) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor c = QuarotiaDatabase.queryRows()) {
            while (c.moveToNext()) if (name.equals(c.getString(1))) ids.add(c.getInt(0));
        }
        return ids;
    }
}
