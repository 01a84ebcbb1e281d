/*
 * Drives the classic Colors screen opened from the top menu. It checks that each row's swatch grid
 * draws the 18 colours in BaseScreen.getColorList() order and what OK and Cancel store. It also
 * checks what backgrounds the next workout run uses and that a fast double tap on a row label does
 * not crash. Rows are reached by position: child 0 of a colour row is its header, with the label
 * at 0 and the Colors button at 1, and child 1 is its swatch grid of three lines of six.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.J3RunWorkoutTest;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.ThemeUtils;

/** J38: the classic "Colors" screen, from the top menu, picks the backgrounds of the phases and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J38ClassicColorsTest {
    /**
     * Collects exceptions the app logs, so each test's closing assertNone() fails on a swallowed
     * crash.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Taps a row's "Colors" button: the row's swatches open. */
    private static ViewGroup openColors(View paint, int rowId) {
        ViewGroup row = paint.findViewById(rowId);
        // Clicks the header's second child, the Colors button, and asserts that a listener handled
        // it.
        assertTrue(((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick());
        // Gives the row 1.5 s of idling so its grid is open and laid out before it is returned.
        TestApp.idle(1500);
        return (ViewGroup) row.getChildAt(1);
    }

    /** Taps the swatch of the open row that carries the colour's name. */
    private static void pick(ViewGroup swatches, String name) {
        for (int i = 0; i < 18; i++) {
            View swatch = ((ViewGroup) swatches.getChildAt(i / 6)).getChildAt(i % 6);
            if (name.equals(swatch.getTag(R.id.color))) {
                assertTrue(swatch.performClick());
                TestApp.idle(300);
                return;
            }
        }
        // Reached only when none of the 18 swatch tags carries the name.
        throw new AssertionError("no swatch " + name);
    }

    @Test
    public void picksPhaseAndMenuColorsThatTheNextRunUsesAndCancelStoresNothing() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.paint);
        View paint = BaseScreen.findScreenById(R.layout.paint_layout).rootView;

        ViewGroup prepare = openColors(paint, R.id.prepare_color_layout);
        TestApp.screenshot(main, "j38_colors");
        // Every one of the 18 swatches draws its colour, not only the first.
        View window = main.getWindow().getDecorView();
        // Drawn at the window's full size in ARGB_8888, so getPixel returns full ARGB values that
        // compare directly with the colour list.
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        for (int i = 0; i < 18; i++) {
            View swatch = ((ViewGroup) prepare.getChildAt(i / 6)).getChildAt(i % 6);
            int[] at = new int[2];
            swatch.getLocationInWindow(at);
            // The centre pixel of the i-th swatch must equal the i-th colour list entry; the
            // message names the swatch's tag when it does not.
            assertEquals("swatch " + swatch.getTag(R.id.color), BaseScreen.getColorList().get(i).color,
                    drawn.getPixel(at[0] + swatch.getWidth() / 2, at[1] + swatch.getHeight() / 2));
        }
        pick(prepare, "blue");
        // Each row opens its own grid, and all three picks are kept until the single OK.
        pick(openColors(paint, R.id.work_color_layout), "orange");
        pick(openColors(paint, R.id.top_menu_color_layout), "black");
        assertTrue(paint.findViewById(R.id.ok).performClick());
        TestApp.idle(500);

        // Phase colours are stored as preferences holding the colour's name, while the top menu
        // colour is stored as a theme value.
        assertEquals("blue", QuarotiaSettings.getPreferenceString("bgc_prepare"));
        assertEquals("orange", QuarotiaSettings.getPreferenceString("bgc_work"));
        assertEquals("black", ThemeUtils.getThemeValue("theme_top_menu"));
        // OK applies the menu colour at once: the top menu turns black and the top bar white.
        assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.top_menu_layout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.top_bar).getBackground()).getColor());

        assertNull(BaseScreen.findScreenById(R.layout.paint_layout));  // OK closes the screen

        // A pick that is cancelled stores nothing.
        TestApp.tap(main, R.id.paint);
        paint = BaseScreen.findScreenById(R.layout.paint_layout).rootView;
        // Pink picked in the rest row, followed by Cancel, must leave bgc_rest unset.
        pick(openColors(paint, R.id.rest_color_layout), "pink");
        assertTrue(paint.findViewById(R.id.cancel).performClick());
        TestApp.idle(500);
        assertNull(QuarotiaSettings.getPreferenceString("bgc_rest"));
        assertNull(BaseScreen.findScreenById(R.layout.paint_layout));

        // The next run uses the picked backgrounds, and rest its default.
        TestApp.tap(main, R.id.start);
        // The run maps the stored names to drawable resources; rest, never stored, falls back to
        // state_green.
        assertEquals(R.drawable.z_blue, WorkoutTimer.prepareColor);
        assertEquals(R.drawable.z_orange, WorkoutTimer.workColor);
        assertEquals(R.drawable.state_green, WorkoutTimer.restColor);
        logged.assertNone();
    }

    @Test
    public void aRowLabelTappedTwiceBeforeItsScrollRunsDoesNotCrash() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.paint);
        View paint = BaseScreen.findScreenById(R.layout.paint_layout).rootView;
        ViewGroup work = paint.findViewById(R.id.work_color_layout);
        // The label is the header's first child, not the Colors button.
        View label = ((ViewGroup) work.getChildAt(0)).getChildAt(0);
        // a quick double tap opens and closes the row before the scroll posted by the first tap runs
        assertTrue(label.performClick());
        // The second click comes before any idling, so the row closes before the scroll that the
        // first click posted has run.
        assertTrue(label.performClick());
        // The posted scroll now runs on a closed row and must not crash or close the screen.
        TestApp.idle(1500);
        assertNotNull(BaseScreen.findScreenById(R.layout.paint_layout));
        // The two taps leave the grid hidden.
        assertEquals(View.GONE, work.getChildAt(1).getVisibility());
        logged.assertNone();
    }
}
