/*
 * Drives the app's Weight tab end to end under Robolectric. It taps the tab, enters numbers on the
 * pad and checks both the screen and the rows read back from the weight databases. Most steps go
 * through a few helpers. key presses one pad button by row and id. find and collect search the
 * view tree. todayValue picks today's cell from the month grid. stored reads today's saved value
 * for a category. Each helper idles the main looper before reading, so views and database rows
 * reflect the tap that came before, and every test ends by asserting that the rule logged no
 * exception.
 */
package weight2;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Calendar;

import app.weight.WeightDbHelper;

/** J33: Weight tab → the day's entry on the number pad, saved to weight.db. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J33WeightTabTest {
    /**
     * Each test's last step is logged.assertNone(), which fails the test if this rule recorded an
     * exception during it.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /**
     * Looks up the pad's row by its child index, then the button by id within that row. For
     * example, n1 in row 0 is the 7 key and n2 in row 1 is the 5 key. performClick returns true
     * only when a click listener ran.
     */
    static void key(BaseScreen s, int id, int index) {
        ViewGroup pad = s.rootView.findViewById(R.id.numbers_pad);
        // rows 7-8-9, 4-5-6, 1-2-3, then point, zero, delete
        ViewGroup row = (ViewGroup) pad.getChildAt(index);
        assertTrue(row.findViewById(id).performClick());
    }

    @Test
    public void weightTabSavesTheDaysWeight() throws Exception {
        // The third tab (index 2) is the Weight tab, and its first child takes the click. The 1500
        // ms idle lets the tab's screen open before it is looked up by layout.
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        ViewGroup tabs = main.findViewById(R.id.tabs);
        assertTrue(((ViewGroup) tabs.getChildAt(2)).getChildAt(0).performClick());
        TestApp.idle(1500);
        BaseScreen history = BaseScreen.findScreenById(R.layout.ios_tab_weight);
        assertNotNull(history);
        TestApp.screenshot(main, "j33_weight");

        assertTrue(history.rootView.findViewById(R.id.add).performClick());
        TestApp.idle(800);
        BaseScreen entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        assertNotNull(entry);
        // 7, 2, point, 5
        key(entry, R.id.n1, 0);
        // Row 0 n1 is 7, row 2 n2 is 2, row 3 point is the decimal point and row 1 n2 is 5, which
        // gives 72.5.
        key(entry, R.id.n2, 2);
        key(entry, R.id.point, 3);
        key(entry, R.id.n2, 1);
        TestApp.idle(300);
        TestApp.screenshot(main, "j33_entry");
        assertTrue(entry.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(800);

        Calendar today = Calendar.getInstance();
        // months are stored 1-based; the shown category: 0 is the body weight in weight.db, others go to fat.db by type
        int category = QuarotiaDatabase.getCurrentSetting();
        // The database follows the current category, so the read matches whatever the tab saved
        // to.
        SQLiteDatabase db = category == 0 ? new WeightDbHelper().getReadableDatabase()
                : new weight3.WeightDbHelper().getReadableDatabase();
        // Months are 0-based in Calendar, so one is added to match the stored 1-based month.
        Cursor c = db.rawQuery("select w from weight where y=? and m=? and d=?", new String[] {
                "" + today.get(Calendar.YEAR), "" + (today.get(Calendar.MONTH) + 1), "" + today.get(Calendar.DATE)});
        // moveToNext returns false when no row exists for today, which means OK saved nothing.
        assertTrue(c.moveToNext());
        assertEquals(72.5, c.getDouble(0), 0.001);
        c.close();
        TestApp.screenshot(main, "j33_saved");
        logged.assertNone();
    }

    /**
     * Repeats the first test's opening steps and returns the tab's screen cast to WeightHistory
     * for the later tests.
     */
    static WeightHistory openWeightTab() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        ViewGroup tabs = main.findViewById(R.id.tabs);
        assertTrue(((ViewGroup) tabs.getChildAt(2)).getChildAt(0).performClick());
        TestApp.idle(1500);
        return (WeightHistory) BaseScreen.findScreenById(R.layout.ios_tab_weight);
    }

    /** The first view with the id under the root, after a layout pass. */
    static View find(View root, int id, int index) {
        // Idles first so posted layout and adapter work have built the views being searched.
        TestApp.idle(300);
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, id, found);
        // index is 0-based in depth-first order, so at least index + 1 matches are required.
        assertTrue("no view " + id, found.size() > index);
        return found.get(index);
    }

    /**
     * Pre-order depth-first walk: a view is added before its children, so matches come out in tree
     * order.
     */
    static void collect(View v, int id, java.util.List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    /**
     * Every tap is asserted to reach a listener and then given 800 ms for the screens it opens or
     * closes.
     */
    static void tap(View v) {
        assertTrue(v.performClick());
        TestApp.idle(800);
    }

    /** Today's value cell of the month grid. */
    static TextView todayValue(WeightHistory history) {
        // The month container holds a row of day numbers at each odd index, followed by the
        // matching row of values.
        ViewGroup month = (ViewGroup) find(history.rootView, R.id.month_container, 0);
        int today = Calendar.getInstance().get(Calendar.DATE);
        // The check i + 1 < count keeps a day row with no value row after it from being read.
        for (int i = 1; i + 1 < month.getChildCount(); i += 2) {
            ViewGroup days = (ViewGroup) month.getChildAt(i);
            for (int j = 0; j < 7; j++) {
                TextView day = (TextView) days.getChildAt(j);
                // Hidden cells are skipped. The day is matched by its Integer tag, not its text.
                // Returns null when today is not in the shown month.
                if (day.getVisibility() == View.VISIBLE && Integer.valueOf(today).equals(day.getTag()))
                    return (TextView) ((ViewGroup) month.getChildAt(i + 1)).getChildAt(j);
            }
        }
        return null;
    }

    /**
     * Category 0 reads weight.db with no type filter. Any other category reads the other helper's
     * database filtered by type=category. Returns null when today has no row.
     */
    static Double stored(int category) {
        Calendar today = Calendar.getInstance();
        SQLiteDatabase db = category == 0 ? new WeightDbHelper().getReadableDatabase()
                : new weight3.WeightDbHelper().getReadableDatabase();
        // The category goes into the SQL as a number, while the date parts go through bind
        // arguments.
        Cursor c = db.rawQuery("select w from weight where y=? and m=? and d=?" + (category == 0 ? "" : " and type=" + category),
                new String[] {"" + today.get(Calendar.YEAR), "" + (today.get(Calendar.MONTH) + 1), "" + today.get(Calendar.DATE)});
        Double w = c.moveToNext() ? c.getDouble(0) : null;
        c.close();
        return w;
    }

    static void type(BaseScreen input, String text) {
        ((TextView) find(input.rootView, R.id.textInputEditText, 0)).setText(text);
    }

    @Test
    public void categoriesAddedPickedAndRenamed() throws Exception {
        WeightHistory history = openWeightTab();
        tap(history.rootView.findViewById(R.id.types));
        // Tapping the types button opens a list screen, which is found by the two numbers passed
        // to findScreen.
        BaseScreen list = BaseScreen.findScreen(-1, 19735889);
        assertNotNull(list);
        TestApp.screenshot(BaseScreen.activity, "j33_categories");

        // add with no name: nothing is added
        tap(find(list.rootView, R.id.add, 0));
        // Leaving the name screen empty and going back adds nothing, so the current setting stays
        // 0.
        BaseScreen input = BaseScreen.findScreen(-1, 20171492);
        tap(find(input.rootView, R.id.navigation_bar_title_back, 0));
        assertEquals(0, QuarotiaDatabase.getCurrentSetting());

        tap(find(list.rootView, R.id.add, 0));
        input = BaseScreen.findScreen(-1, 20171492);
        type(input, "Waist");
        tap(find(input.rootView, R.id.navigation_bar_title_back, 0));
        // Saving a name makes the new category current and gives it a non-zero id.
        int waist = QuarotiaDatabase.getCurrentSetting();
        assertNotEquals(0, waist);
        assertEquals("Waist", QuarotiaDatabase.getDescription(waist));

        // pick "BMI" (category 1), then "Waist" again; the row's action renames it
        View rows = list.rootView.findViewById(R.id.recyclerView);
        tap(rowWithText(rows, "BMI"));
        assertEquals(1, QuarotiaDatabase.getCurrentSetting());
        tap(rowWithText(rows, "Waist"));
        assertEquals(waist, QuarotiaDatabase.getCurrentSetting());
        // The row's action button opens the same name screen again and renames the same id rather
        // than adding one.
        tap(find(rowWithText(rows, "Waist"), R.id.action, 0));
        input = BaseScreen.findScreen(-1, 20171492);
        assertNotNull(input);
        type(input, "Hips");
        tap(find(input.rootView, R.id.navigation_bar_title_back, 0));
        assertEquals("Hips", QuarotiaDatabase.getDescription(waist));

        // back: the Weight tab shows the picked category, and its entries go to fat.db by type
        tap(find(list.rootView, R.id.navigation_bar_title_back, 0));
        // Back closes the list, and the Weight tab's title now shows the renamed, current
        // category.
        assertNull(BaseScreen.findScreen(-1, 19735889));
        assertEquals("Hips", ((TextView) history.rootView.findViewById(R.id.navigation_bar_title)).getText().toString());
        tap(history.rootView.findViewById(R.id.add));
        BaseScreen entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        // Row 2 n2 is 2 and row 2 n3 is 3, which gives 23.
        key(entry, R.id.n2, 2);
        key(entry, R.id.n3, 2);
        tap(entry.rootView.findViewById(R.id.ok));
        // The 23 is stored under the waist id, and weight.db gets no row for today.
        assertEquals(23.0, stored(waist), 0.001);
        assertNull(stored(0));
        logged.assertNone();
    }

    @Test
    public void chartSwitchEditDeleteAndEmptyPad() throws Exception {
        WeightHistory history = openWeightTab();
        // the chart row follows the switch, which is saved
        boolean shown = QuarotiaDatabase.isEnabled();
        View chartSwitch = find(history.rootView, R.id.switch_view, 0);
        // The switch flips the saved flag. When it started on, a second click turns it back on, so
        // the chart row is visible afterwards either way.
        chartSwitch.performClick();
        TestApp.idle(500);
        assertEquals(!shown, QuarotiaDatabase.isEnabled());
        if (shown) {
            chartSwitch.performClick();
            TestApp.idle(500);
        }
        assertTrue(QuarotiaDatabase.isEnabled());
        // The chart's parent row is checked, since that row is what follows the switch.
        assertEquals(View.VISIBLE, ((View) find(history.rootView, R.id.weight_chart, 0).getParent()).getVisibility());

        // an empty pad saves no value
        tap(history.rootView.findViewById(R.id.add));
        BaseScreen entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        tap(entry.rootView.findViewById(R.id.ok));
        // assertEquals unboxes stored(0), so a row holding 0 must exist here; a null would fail
        // the unboxing. The grid cell for 0 is blank.
        assertEquals(0.0, stored(0), 0.001);
        assertEquals("", todayValue(history).getText().toString());

        // 80 saved; a tap on the day opens the pad with it, and ".5" makes 80.5
        tap(history.rootView.findViewById(R.id.add));
        entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        // Row 0 n2 is 8 and row 3 zero is 0, which gives 80. The cell shows "80" with no decimal
        // part.
        key(entry, R.id.n2, 0);
        key(entry, R.id.zero, 3);
        tap(entry.rootView.findViewById(R.id.ok));
        assertEquals("80", todayValue(history).getText().toString());
        TestApp.screenshot(BaseScreen.activity, "j33_chart");

        // Tapping today's cell opens the pad holding 80. Point then row 1 n2 (5) appends to it,
        // which gives 80.5.
        tap(todayValue(history));
        entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        key(entry, R.id.point, 3);
        key(entry, R.id.n2, 1);
        tap(entry.rootView.findViewById(R.id.ok));
        assertEquals(80.5, stored(0), 0.001);
        assertEquals("80.5", todayValue(history).getText().toString());

        // delete: the sheet's delete clears the day
        tap(todayValue(history));
        entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        // The pad's delete key, then action_delete in the sheet it opens. The row reads back as 0
        // and the cell turns blank.
        tap(entry.rootView.findViewById(R.id.delete));
        tap(find(entry.rootView, R.id.action_delete, 0));
        assertEquals(0.0, stored(0), 0.001);
        assertEquals("", todayValue(history).getText().toString());
        logged.assertNone();
    }

    /** The clickable row that shows the text, once the looper ran what the screen posted. */
    static View rowWithText(View root, String text) {
        // Idles so posted adapter work has bound the rows before TestApp.rowWithText searches
        // them.
        TestApp.idle(300);
        return TestApp.rowWithText(root, text);
    }
}
