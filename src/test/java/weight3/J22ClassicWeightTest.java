/*
 * Tests the classic weight screen. It enters values through digit-picker dialogs, reads them back
 * from the weight and goal stores, and checks the month grid's cells, colours and settings. The
 * tests open the screen with a view carrying the weight id, open dialogs with tap, which returns
 * the screen found by layout, and fill the pickers with enter. The weight metric goes to
 * weightStore. BMI and body fat go to goalStore with a type column of 1 or 2. stored builds its
 * query from a caller-given type clause, so one helper reads both stores.
 */
package weight3;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** J22: the classic weight screen, its number dialogs, BMI and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J22ClassicWeightTest {
    /**
     * Each test ends with logged.assertNone(), which fails if this rule recorded an exception
     * during it.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Opens the weight screen as the classic main screen's weight button does. */
    static WeightActivity openWeight(QuarotiaActivity main) {
        // A throwaway view with the weight id is handed to main.click, so the screen opens the
        // same way it does from that id's click.
        View button = new View(main);
        button.setId(R.id.weight);
        main.click(button);
        TestApp.idle(800);
        WeightActivity weight = (WeightActivity) BaseScreen.findScreenById(R.layout.extra_weight);
        assertNotNull(weight);
        return weight;
    }

    /**
     * With layout 0 it returns null, for taps that only close a dialog. Otherwise it returns
     * whichever screen now has that layout, or null if none does.
     */
    static BaseScreen tap(BaseScreen s, int id, int layout) {
        assertTrue(s.rootView.findViewById(id).performClick());
        TestApp.idle(500);
        return layout == 0 ? null : BaseScreen.findScreenById(layout);
    }

    /** Sets a number dialog's digit pickers, most significant first, and taps OK. */
    static void enter(BaseScreen dialog, int[] ids, int... digits) {
        // digits needs at least ids.length values. The last picker holds tenths: 0,7,2,5 gives
        // 72.5 and 0,7,0,0 gives 70.0.
        for (int i = 0; i < ids.length; i++)
            ((NumberPicker) dialog.rootView.findViewById(ids[i])).setValue(digits[i]);
        tap(dialog, R.id.ok, 0);
    }

    static final int[] DIGITS = {R.id.n1, R.id.n2, R.id.n3, R.id.n4};

    /** The day cell of the shown month. */
    static ViewGroup cell(WeightActivity w, Calendar day) {
        // Reuses the classic calendar test's cell lookup on this screen's grid layout. Child 1 of
        // the returned cell is the value text.
        return app.calendar2.J21ClassicCalendarTest.cell((ViewGroup) w.rootView.findViewById(R.id.weight_calendar_layout), day);
    }

    static Double stored(android.database.sqlite.SQLiteOpenHelper db, Calendar day, String type) {
        // type is appended as raw SQL: "" for weightStore, or " and type=N" for goalStore. The
        // month is shifted to 1-based. Returns null when there is no row.
        Cursor c = db.getReadableDatabase().rawQuery("select w from weight where y=? and m=? and d=?" + type,
                new String[] {"" + day.get(Calendar.YEAR), "" + (day.get(Calendar.MONTH) + 1), "" + day.get(Calendar.DATE)});
        Double w = c.moveToNext() ? c.getDouble(0) : null;
        c.close();
        return w;
    }

    @Test
    public void weightEnteredShownAndDeleted() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        WeightActivity weight = openWeight(main);
        Calendar today = new GregorianCalendar();

        // all-zero entry: nothing is saved
        BaseScreen input = tap(weight, R.id.extra_add, R.layout.dialog_weight_input);
        // An all-zero entry closes the dialog and leaves no row.
        enter(input, DIGITS, 0, 0, 0, 0);
        assertNull(BaseScreen.findScreenById(R.layout.dialog_weight_input));
        assertNull(stored(weight.weightStore, today, ""));

        input = tap(weight, R.id.extra_add, R.layout.dialog_weight_input);
        assertEquals(getString(R.string.weight), ((TextView) input.rootView.findViewById(R.id.title)).getText().toString());
        enter(input, DIGITS, 0, 7, 2, 5);
        assertEquals(72.5, stored(weight.weightStore, today, ""), 0.001);
        // The value shows as "72.5" in today's cell.
        TextView value = (TextView) cell(weight, today).getChildAt(1);
        assertEquals("72.5", value.getText().toString());
        TestApp.idle(1500);
        TestApp.screenshot(weight.rootView, main, "j22_weight");

        // tap the day: edit dialog, delete, confirm
        assertTrue(value.performClick());
        TestApp.idle(500);
        BaseScreen edit = BaseScreen.findScreenById(R.layout.weight_edit_dialog);
        assertNotNull(edit);
        TestApp.screenshot(edit.rootView, main, "j22_edit");
        BaseScreen confirm = tap(edit, R.id.edit_delete, R.layout.layout_confirm_deletion);
        tap(confirm, R.id.ok, 0);
        assertNull(stored(weight.weightStore, today, ""));
        assertEquals("", ((TextView) cell(weight, today).getChildAt(1)).getText().toString());
        logged.assertNone();
    }

    /** Picks a metric in the spinner: 0 weight, 1 BMI, 2 body fat. */
    static void metric(WeightActivity w, int position) {
        android.widget.Spinner spinner = w.rootView.findViewById(R.id.extra_spinner);
        // The idle lets the selection reach the screen before metricIndex is checked against it.
        spinner.setSelection(position);
        TestApp.idle(300);
        assertEquals(position, w.metricIndex);
    }

    static String text(BaseScreen s, int id) {
        return ((TextView) s.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void bmiFromWeightAndHeightInBothUnits() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        WeightActivity weight = openWeight(main);
        metric(weight, 1);
        BaseScreen bmi = tap(weight, R.id.extra_add, R.layout.bmi_dialog);
        // In the BMI metric, add opens a BMI dialog instead of the plain number input.
        assertTrue(bmi instanceof BmiDialog);
        // no weight and no height yet: no BMI is worked out
        assertEquals("", text(bmi, R.id.bmi_value));

        // The weight pickers read 0,7,0,0, which is 70.0.
        enter(tap(bmi, R.id.weight_edit, R.layout.dialog_weight_input), DIGITS, 0, 7, 0, 0);
        assertEquals("70.0", text(bmi, R.id.weight));
        int[] height = {R.id.height_input_n1, R.id.height_input_n2, R.id.height_input_n3, R.id.height_input_n4};
        // a cancelled height picker keeps the height
        BaseScreen heightDialog = tap(bmi, R.id.height_edit, R.layout.dialog_height_input_unit_kg);
        tap(heightDialog, R.id.cancel, 0);
        assertEquals("0.0", text(bmi, R.id.height));
        heightDialog = tap(bmi, R.id.height_edit, R.layout.dialog_height_input_unit_kg);
        TestApp.screenshot(heightDialog.rootView, main, "j22_height");
        // Height pickers 1,7,5,0 give 1.75 m, and 70 / 1.75² = 22.857, shown rounded as "22.86".
        enter(heightDialog, height, 1, 7, 5, 0);
        // 70 kg at 1.75 m
        assertEquals("22.86", text(bmi, R.id.bmi_value));
        assertEquals(0xff00ff00, ((TextView) bmi.rootView.findViewById(R.id.bmi_value)).getCurrentTextColor());
        TestApp.screenshot(bmi.rootView, main, "j22_bmi");

        // pounds, feet and inches: 70 lb at 5 ft 9 in is under 18.5
        bmi.rootView.findViewById(R.id.pounds).performClick();
        TestApp.idle(300);
        heightDialog = tap(bmi, R.id.height_edit, R.layout.dialog_height_input_unit_pounds);
        ((NumberPicker) heightDialog.rootView.findViewById(R.id.height_feet_n1)).setValue(5);
        enter(heightDialog, height, 0, 9, 0, 0);
        assertEquals("5 Feet  9.0 Inches", text(bmi, R.id.height));
        assertEquals("10.34", text(bmi, R.id.bmi_value));
        assertEquals(0xffff8f00, ((TextView) bmi.rootView.findViewById(R.id.bmi_value)).getCurrentTextColor());

        // back to kilograms: 90 kg at 1.75 m is 25 or over
        bmi.rootView.findViewById(R.id.kilograms).performClick();
        // 90 / 1.75² = 29.387, shown as "29.39". The earlier metric height is still held after
        // switching back.
        enter(tap(bmi, R.id.weight_edit, R.layout.dialog_weight_input), DIGITS, 0, 9, 0, 0);
        assertEquals("29.39", text(bmi, R.id.bmi_value));
        assertEquals(0xffff0000, ((TextView) bmi.rootView.findViewById(R.id.bmi_value)).getCurrentTextColor());

        // OK saves the BMI as type 1 in fat.db and shows it in today's cell
        tap(bmi, R.id.ok, 0);
        Calendar today = new GregorianCalendar();
        // The 0.01 tolerance allows for the gap between the exact 29.387 and the rounded 29.39.
        // weight.db gets no row.
        assertEquals(29.39, stored(weight.goalStore, today, " and type=1"), 0.01);
        assertNull(stored(weight.weightStore, today, ""));
        assertEquals("29.39", ((TextView) cell(weight, today).getChildAt(1)).getText().toString());
        logged.assertNone();
    }

    @Test
    public void metricWithOnlyAnImperialHeightShowsAndSavesNoInfiniteBmi() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        WeightActivity weight = openWeight(main);
        metric(weight, 1);
        BaseScreen bmi = tap(weight, R.id.extra_add, R.layout.bmi_dialog);
        enter(tap(bmi, R.id.weight_edit, R.layout.dialog_weight_input), DIGITS, 0, 7, 0, 0);
        // a height in feet and inches only: 70 lb at 5 ft 9 in
        bmi.rootView.findViewById(R.id.pounds).performClick();
        TestApp.idle(300);
        BaseScreen heightDialog = tap(bmi, R.id.height_edit, R.layout.dialog_height_input_unit_pounds);
        ((NumberPicker) heightDialog.rootView.findViewById(R.id.height_feet_n1)).setValue(5);
        enter(heightDialog, new int[] {R.id.height_input_n1, R.id.height_input_n2, R.id.height_input_n3,
                R.id.height_input_n4}, 0, 9, 0, 0);
        // The pound-based BMI is worked out first, so only the imperial height is set.
        assertEquals("10.34", text(bmi, R.id.bmi_value));

        // metric has no height yet: no BMI is worked out from it
        bmi.rootView.findViewById(R.id.kilograms).performClick();
        TestApp.idle(300);
        // The metric height is still 0.0. Dividing a float by zero gives Infinity, so the shown
        // and saved values are both checked for it.
        assertEquals("0.0", text(bmi, R.id.height));
        String shown = text(bmi, R.id.bmi_value);
        assertFalse(shown, shown.contains("\u221e") || shown.contains("Infinity"));
        tap(bmi, R.id.ok, 0);
        Double saved = stored(weight.goalStore, new GregorianCalendar(), " and type=1");
        // A missing row passes as well as a finite value.
        assertTrue("saved " + saved, saved == null || !saved.isInfinite());
        logged.assertNone();
    }

    @Test
    public void bodyFatGoalAndDeleteKeepOtherMetrics() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        WeightActivity weight = openWeight(main);
        Calendar today = new GregorianCalendar();
        // Seeds a type-1 BMI row for today so the later delete can show it survives.
        weight.goalStore.saveWeight(22.5f, today, 1);

        metric(weight, 2);
        BaseScreen input = tap(weight, R.id.extra_add, R.layout.dialog_weight_input);
        // In the body-fat metric, the input dialog takes the body-fat title.
        assertEquals(getString(R.string.body_fat), text(input, R.id.title));
        enter(input, DIGITS, 0, 2, 5, 0);
        assertEquals(25.0, stored(weight.goalStore, today, " and type=2"), 0.001);
        TextView value = (TextView) cell(weight, today).getChildAt(1);
        // 25.0 is shown as "25" with no decimal part.
        assertEquals("25", value.getText().toString());
        assertEquals(0xFF4CAF50, value.getCurrentTextColor());

        // a body-fat goal of 20.0: the day's 25 is over it
        BaseScreen goal = tap(weight, R.id.extra_goal, R.layout.dialog_target_weight);
        // Goal pickers 0,2,0,0 give 20.0. It is saved in tenths as 200 under the body-fat key, and
        // the weight goal key stays 0.
        enter(goal, new int[] {R.id.weight_goal_n1, R.id.weight_goal_n2, R.id.weight_goal_n3, R.id.weight_goal_n4}, 0, 2, 0, 0);
        assertEquals(200, app.ui2.Preferences.weightSettings().getOrCreateInt(R.id.last_goal_bfp, 0));
        assertEquals(0, app.ui2.Preferences.weightSettings().getOrCreateInt(R.id.last_goal, 0));
        // The cell's colour changes once 25 is over the 20.0 goal.
        assertEquals(0xFFFF5722, ((TextView) cell(weight, today).getChildAt(1)).getCurrentTextColor());

        // deleting the day in body-fat mode keeps its BMI
        assertTrue(cell(weight, today).performClick());
        TestApp.idle(500);
        BaseScreen edit = BaseScreen.findScreenById(R.layout.weight_edit_dialog);
        tap(tap(edit, R.id.edit_delete, R.layout.layout_confirm_deletion), R.id.ok, 0);
        // Only the type-2 row goes. The type-1 row of 22.5 stays.
        assertNull(stored(weight.goalStore, today, " and type=2"));
        assertEquals(22.5, stored(weight.goalStore, today, " and type=1"), 0.001);

        // months move on and back
        String month = text(weight, R.id.extra_data_text);
        // Next changes the month label, and prev restores the same text.
        tap(weight, R.id.extra_date_next, 0);
        assertNotEquals(month, text(weight, R.id.extra_data_text));
        tap(weight, R.id.extra_date_prev, 0);
        assertEquals(month, text(weight, R.id.extra_data_text));
        // the fold button hides the grid
        tap(weight, R.id.folding, 0);
        assertEquals(View.GONE, weight.rootView.findViewById(R.id.weight_calendar_layout).getVisibility());
        logged.assertNone();
    }

    @Test
    public void settingsPaintTheGridAndMoveTheFirstDay() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        WeightActivity weight = openWeight(main);
        Calendar today = new GregorianCalendar();
        // The row is inserted directly, so loadMonth is called to redraw the grid with it.
        weight.weightStore.getWritableDatabase().execSQL("insert into weight(w, y, m, d) values (80, ?, ?, ?)",
                new Object[] {today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)});
        weight.loadMonth(today);

        // colours: background teal, value red
        BaseScreen settings = tap(weight, R.id.extra_setting, R.layout.layout_setting_selection);
        BaseScreen painter = tap(settings, R.id.background, R.layout.dialog_calendar_painter);
        ViewGroup swatches = painter.rootView.findViewById(R.id.colors_layout);
        // The swatches stay hidden until a target (background or value text) is picked. Each
        // swatch is addressed by row, then column.
        assertEquals(View.GONE, swatches.getVisibility());
        assertTrue(painter.rootView.findViewById(R.id.calendar_background).performClick());
        assertTrue(((ViewGroup) swatches.getChildAt(1)).getChildAt(2).performClick()); // teal
        assertTrue(painter.rootView.findViewById(R.id.calendar_extra).performClick());
        assertTrue(((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick()); // red
        TestApp.screenshot(painter.rootView, main, "j22_painter");
        tap(painter, R.id.ok, 0);
        app.ui2.Preferences system = app.ui2.Preferences.system();
        // OK stores the colour names in the system preferences under these keys, and the value
        // text takes the named colour.
        assertEquals("teal", system.getString("col_150712wei_0_0", null));
        assertEquals("red", system.getString("col_150712wei_0_5", null));
        assertEquals(BaseScreen.colorByName("red"),
                ((TextView) cell(weight, today).getChildAt(1)).getCurrentTextColor());

        // first day of week: cancelled once, then Monday
        ViewGroup titles = weight.rootView.findViewById(R.id.calendar_week_title);
        // Keeps whatever the first week-day title shows now, to check that cancel leaves it
        // unchanged.
        String sunday = ((TextView) titles.getChildAt(0)).getText().toString();
        BaseScreen days = tap(tap(weight, R.id.extra_setting, R.layout.layout_setting_selection),
                R.id.week_start, R.layout.dialog_first_day_of_week);
        tap(days, R.id.cancel, 0);
        assertEquals(sunday, ((TextView) titles.getChildAt(0)).getText().toString());
        days = tap(tap(weight, R.id.extra_setting, R.layout.layout_setting_selection),
                R.id.week_start, R.layout.dialog_first_day_of_week);
        android.widget.GridView grid = days.rootView.findViewById(R.id.gridview);
        // Picks the grid's first item through its adapter view. After OK, first_day_of_week reads
        // Calendar.MONDAY.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        TestApp.screenshot(days.rootView, main, "j22_first_day");
        tap(days, R.id.ok, 0);
        assertEquals(Calendar.MONDAY, system.readInt("first_day_of_week", 0));
        Calendar monday = new GregorianCalendar();
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // The expected title is the short day name of a Monday in the default locale, formatted
        // with "EEE".
        assertEquals(new java.text.SimpleDateFormat("EEE").format(monday.getTime()),
                ((TextView) titles.getChildAt(0)).getText().toString());
        TestApp.screenshot(weight.rootView, main, "j22_painted");
        logged.assertNone();
    }

    static String getString(int id) {
        // Reads the string through the activity held in BaseScreen.activity.
        return BaseScreen.activity.getString(id);
    }
}
