package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;

/**
 * J26: Workout tab → Programs (ProgramManagerScreen) → add / edit a program in ItemEditor (name,
 * icon through IconPicker, next program), duplicate it (DuplicateDialogFragment) and delete it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J26ProgramsTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    private QuarotiaActivity main;

    @Test
    public void addEditDuplicateAndDeleteAProgram() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.programs);
        settle();
        assertEquals(List.of("Default"), programNames());

        // Add with an empty name: nothing is saved.
        tapTop(R.id.add);
        tapTop(R.id.ok);
        assertEquals(List.of("Default"), programNames());

        tapTop(R.id.add);
        TestApp.screenshot(main, "j26_add");
        ((TextView) row("").findViewById(R.id.textInputEditText)).setText("Legs");
        tapTop(R.id.ok);
        assertTrue(programNames().contains("Legs"));
        TestApp.screenshot(main, "j26_programs");
        // Back saves the selection: the new program is the current one.
        tapTop(R.id.ok);
        int legs = QuarotiaDatabase.getCurrentIndex();
        assertEquals("Legs", QuarotiaDatabase.getSettingText(legs));
        assertEquals("Legs", ((TextView) top().findViewById(R.id.navigation_bar_title)).getText().toString());

        // Edit: a second tap on the selected row opens ItemEditor.
        TestApp.tap(main, R.id.programs);
        settle();
        click(row("Legs"));
        click(row("Icon"));
        TestApp.screenshot(main, "j26_icons");
        ViewGroup firstCells = (ViewGroup) ((ViewGroup) top().findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.images_layout);
        click(firstCells.getChildAt(1));
        tapTop(R.id.ok);
        click(row("Next"));
        click(row("Default"));
        tapTop(R.id.ok);
        tapTop(R.id.ok);
        String icon = QuarotiaDatabase.getSettingBy(legs);
        assertTrue(main.getAssets().list("workout")[1].equals(icon));
        assertEquals(0, QuarotiaDatabase.resolvePage(legs));

        // Duplicate: the copy gets a new id and the program's rows.
        click(row("Legs"));
        click(row("Duplicate"));
        TestApp.screenshot(main, "j26_duplicate");
        tapTop(R.id.ok);
        List<Integer> ids = programIds("Legs");
        assertEquals(2, ids.size());
        int copy = ids.get(0) == legs ? ids.get(1) : ids.get(0);
        assertNotEquals(legs, copy);
        assertEquals(keyCount(legs), keyCount(copy));
        assertEquals("Legs", QuarotiaDatabase.getSettingText(copy));

        // Delete the copy through its editor and the confirmation sheet.
        click(rows("Legs").get(ids.indexOf(copy)));
        click(rows("Legs").get(ids.indexOf(copy)));
        tapTop(R.id.delete);
        tapTop(R.id.action_delete);
        assertEquals(List.of(legs), programIds("Legs"));
        logged.assertNone();
    }

    private View top() {
        ViewGroup container = main.findViewById(R.id.newstyle_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    /** Lets the screens' background loads post their lists. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(30);
            TestApp.idle(300);
        }
    }

    private static void click(View view) throws InterruptedException {
        assertTrue(view.performClick());
        settle();
    }

    private void tapTop(int id) throws InterruptedException {
        click(top().findViewById(id));
    }

    private List<View> rows(String label) {
        List<View> found = new ArrayList<>();
        ViewGroup list = top().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.label, R.id.title, R.id.textInputEditText}) {
                TextView text = row.findViewById(id);
                if (text != null && label.contentEquals(text.getText()) && text.getVisibility() == View.VISIBLE
                        && (id != R.id.textInputEditText || row.findViewById(R.id.textInputLayout) != null)) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }

    private View row(String label) {
        List<View> found = rows(label);
        assertTrue("no row " + label, found.size() > 0);
        return found.get(0);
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

    private static int keyCount(int id) {
        try (Cursor c = QuarotiaDatabase.queryKeys(id)) {
            return c.getCount();
        }
    }
}
