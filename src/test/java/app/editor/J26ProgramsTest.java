/*
 * Exercises the new UI's programs screen and its editor: adding with and without a name, editing
 * the icon and next program, duplicating, deleting, picking a colour and reordering by drag. Every
 * step goes through click or tapTop, which assert that a listener took the click and then settle
 * the background loads before the next lookup. Rows are found by their visible text on whatever
 * screen TestApp.topScreen reports for the activity held in main. After each flow, the test checks
 * the stored result through QuarotiaDatabase and TestApp.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

    /**
     * Each test sets this field; tapTop and rows search this activity's top screen.
     */
    private QuarotiaActivity main;

    @Test
    public void addEditDuplicateAndDeleteAProgram() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.programs);
        settle();
        // A fresh app has only the Default program.
        assertEquals(List.of("Default"), TestApp.programNames());

        // Add with an empty name: nothing is saved.
        tapTop(R.id.add);
        tapTop(R.id.ok);
        assertEquals(List.of("Default"), TestApp.programNames());

        tapTop(R.id.add);
        TestApp.screenshot(main, "j26_add");
        ((TextView) row("").findViewById(R.id.textInputEditText)).setText("Legs");
        tapTop(R.id.ok);
        assertTrue(TestApp.programNames().contains("Legs"));
        TestApp.screenshot(main, "j26_programs");
        // Back saves the selection: the new program is the current one.
        tapTop(R.id.ok);
        int legs = QuarotiaDatabase.getCurrentIndex();
        assertEquals("Legs", QuarotiaDatabase.getSettingText(legs));
        assertEquals("Legs", ((TextView) TestApp.topScreen(main).findViewById(R.id.navigation_bar_title)).getText().toString());

        // Edit: a second tap on the selected row opens ItemEditor.
        TestApp.tap(main, R.id.programs);
        settle();
        click(row("Legs"));
        click(row("Icon"));
        TestApp.screenshot(main, "j26_icons");
        // The first recycler child holds the first line of icon cells. Cell 1 is compared below
        // with the second entry of the assets' workout folder.
        ViewGroup firstCells = (ViewGroup) ((ViewGroup) TestApp.topScreen(main).findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.images_layout);
        click(firstCells.getChildAt(1));
        tapTop(R.id.ok);
        // Next links Legs to Default, which resolvePage reports as 0 below.
        click(row("Next"));
        click(row("Default"));
        // The first OK closes the editor, and the second leaves the programs screen so the edits
        // are stored.
        tapTop(R.id.ok);
        tapTop(R.id.ok);
        String icon = QuarotiaDatabase.getSettingBy(legs);
        assertTrue(main.getAssets().list("workout")[1].equals(icon));
        assertEquals(0, QuarotiaDatabase.resolvePage(legs));
        // The picker opens with the link checked: OK without a tap keeps it.
        click(row("Legs"));
        click(row("Next"));
        tapTop(R.id.ok);
        tapTop(R.id.ok);
        assertEquals(0, QuarotiaDatabase.resolvePage(legs));

        // Duplicate: the copy gets a new id and the program's rows.
        click(row("Legs"));
        click(row("Duplicate"));
        TestApp.screenshot(main, "j26_duplicate");
        tapTop(R.id.ok);
        List<Integer> ids = TestApp.programIds("Legs");
        assertEquals(2, ids.size());
        // programIds returns both ids named Legs; the copy is whichever one is not legs.
        int copy = ids.get(0) == legs ? ids.get(1) : ids.get(0);
        assertNotEquals(legs, copy);
        // keyCount counts the stored rows under an id, so equal counts show that the copy received
        // the program's rows.
        assertEquals(keyCount(legs), keyCount(copy));
        assertEquals("Legs", QuarotiaDatabase.getSettingText(copy));

        // Delete the copy through its editor and the confirmation sheet.
        click(rows("Legs").get(ids.indexOf(copy)));
        click(rows("Legs").get(ids.indexOf(copy)));
        tapTop(R.id.delete);
        tapTop(R.id.action_delete);
        assertEquals(List.of(legs), TestApp.programIds("Legs"));
        logged.assertNone();
    }

    @Test
    public void pickAProgramColour() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.programs);
        settle();
        int id = QuarotiaDatabase.getCurrentIndex();
        click(row("Default"));
        click(row("Colors"));
        TestApp.screenshot(main, "j26_colors");
        ViewGroup list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        View circle = null;
        // Stops at the first row that has a colour circle.
        for (int i = 0; i < list.getChildCount() && circle == null; i++) {
            circle = list.getChildAt(i).findViewById(R.id.circle);
        }
        // Each circle keeps its check mark as its tag, and the check's id carries the colour
        // value, so the colour is known before the click.
        ImageView check = (ImageView) circle.getTag();
        int colour = check.getId();
        click(circle);
        assertEquals(View.VISIBLE, check.getVisibility());
        TestApp.screenshot(main, "j26_colour_picked");
        tapTop(R.id.ok);
        // Saved for the title bar and the program row, and shown on the editor's bar.
        assertEquals(colour, ((ColorDrawable) TestApp.topScreen(main).findViewById(R.id.navigation_bar).getBackground()).getColor());
        // Both keys must hold the picked colour as their first entry.
        assertEquals(colour, QuarotiaDatabase.getColors(id, 3636049)[0]);
        assertEquals(colour, QuarotiaDatabase.getColors(id, 3636059)[0]);
        logged.assertNone();
    }

    @Test
    public void reorderProgramsByDrag() throws Exception {
        main = TestApp.startFromLauncher(true);
        TestApp.tap(main, R.id.programs);
        settle();
        tapTop(R.id.add);
        ((TextView) row("").findViewById(R.id.textInputEditText)).setText("Legs");
        tapTop(R.id.ok);
        assertEquals(List.of("Default", "Legs"), TestApp.programNames());

        // In sort mode a press on a row's handle drags it, here past the end of the list: Default
        // goes below Legs.
        tapTop(R.id.sort);
        // Three steps of 0.55 row heights end about 1.65 rows below the handle, which is past the
        // end of a two-row list.
        drag(row("Default"), 3);
        TestApp.screenshot(main, "j26_reordered");
        tapTop(R.id.ok);
        assertEquals(List.of("Legs", "Default"), TestApp.programNames());
        logged.assertNone();
    }

    /**
     * Drags a row by its handle as a finger does: down, then moves in steps of about half a row
     * (the list takes the first move as the start of the drag), then up.
     */
    private static void drag(View row, int steps) throws InterruptedException {
        View list = (View) row.getParent();
        View handle = row.findViewById(R.id.action);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // dispatchTouchEvent on the list takes the list's own coordinates, so the handle's window
        // position is made relative to the list and then moved to the handle's centre.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // With a row 100 px high, the step is 55 px, so three moves end 165 px below the press.
        float step = row.getHeight() * 0.55f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) touch(list, MotionEvent.ACTION_MOVE, x, y + i * step);
        // Up is sent at the last move's position, so the drop lands where the drag ended.
        touch(list, MotionEvent.ACTION_UP, x, y + steps * step);
        settle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same for every event, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once the view has handled it.
        event.recycle();
        // A short idle lets the list react to each event before the next one arrives.
        TestApp.idle(50);
    }

    /** Lets the screens' background loads post their lists. */
    static void settle() throws InterruptedException {
        // Four rounds of a 30 ms real sleep and a looper run give background threads time to post
        // their results and the main looper time to handle them.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(30);
            TestApp.idle(300);
        }
    }

    static void click(View view) throws InterruptedException {
        // performClick returns false when the view has no click listener, so a wrong view fails
        // here rather than in a later assertion.
        assertTrue(view.performClick());
        settle();
    }

    private void tapTop(int id) throws InterruptedException {
        click(TestApp.topScreen(main).findViewById(id));
    }

    private List<View> rows(String label) {
        List<View> found = new ArrayList<>();
        ViewGroup list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row's text can sit in a label, a title or a text field. The text field counts only
            // inside a text input layout, and a view that is not visible never counts.
            for (int id : new int[] {R.id.label, R.id.title, R.id.textInputEditText}) {
                TextView text = row.findViewById(id);
                if (text != null && label.contentEquals(text.getText()) && text.getVisibility() == View.VISIBLE
                        && (id != R.id.textInputEditText || row.findViewById(R.id.textInputLayout) != null)) {
                    // The break adds each row once, at its first matching view.
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }

    private View row(String label) {
        List<View> found = rows(label);
        // Fails with the label in the message, so a missing row is named instead of causing an
        // index error.
        assertTrue("no row " + label, found.size() > 0);
        return found.get(0);
    }

    private static int keyCount(int id) {
        // try-with-resources closes the cursor once its count is read.
        try (Cursor c = QuarotiaDatabase.queryKeys(id)) {
            return c.getCount();
        }
    }
}
