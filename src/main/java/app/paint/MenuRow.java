/*
 * Builds one row of a theme menu from existing views. It styles the row's colors and undo buttons,
 * tags every view with the theme key and row index, and sets the label's background from the
 * theme. The listeners passed in are attached here, and the tags let one shared listener tell
 * which row and key a click came from.
 */
package app.paint;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.StringStore;
import app.ui2.ThemeUtils;

public class MenuRow {
    String themeName;
    final ViewGroup container;
    final TextView label;
    final View colorsButton;
    final String themeKey;
    final View undoButton;

    public MenuRow(View.OnClickListener buttonListener, View.OnClickListener undoListener, View containerView,
                   View labelView, View colorsButton, View undoButton,
                   String themeKey, int index, int titleRes, int backgroundColor) {
        container = (ViewGroup) containerView;
        label = (TextView) labelView;
        this.colorsButton = colorsButton;
        this.themeKey = themeKey;
        this.undoButton = undoButton;
        undoButton.setOnClickListener(undoListener);
        // All four views get the same key and index tags, so any of them can identify the row to a
        // shared listener.
        containerView.setTag(R.id.key, themeKey);
        labelView.setTag(R.id.key, themeKey);
        colorsButton.setTag(R.id.key, themeKey);
        undoButton.setTag(R.id.key, themeKey);
        // The plain tag on the undo button holds the label view itself, separate from the id-keyed
        // tags.
        undoButton.setTag(label);
        // The two radius arrays are complements: each nonzero entry in one is zero in the other.
        colorsButton.setBackground(BaseScreen.makeDrawable(0xff616161, 1, -1, new float[]{0, 0, 4, 4, 4, 4, 0, 0}));
        undoButton.setBackground(BaseScreen.makeDrawable(0xff616161, 1, -1, new float[]{4, 4, 0, 0, 0, 0, 4, 4}));
        ((TextView) undoButton).setText(BaseScreen.getString2(R.string.undo));
        ((TextView) colorsButton).setText(BaseScreen.getString2(R.string.colors));

        containerView.setTag(R.id.position, Integer.valueOf(index));
        labelView.setTag(R.id.position, Integer.valueOf(index));
        colorsButton.setTag(R.id.position, Integer.valueOf(index));
        undoButton.setTag(R.id.position, Integer.valueOf(index));

        // The label and the colors button share one listener; undo has its own, set above.
        colorsButton.setOnClickListener(buttonListener);
        labelView.setOnClickListener(buttonListener);
        label.setText(StringStore.textOrDefault(titleRes, backgroundColor));
        // measure(0, 0) measures without constraints, since 0 is MeasureSpec.UNSPECIFIED, so the
        // label takes the button's natural height.
        colorsButton.measure(0, 0);
        labelView.getLayoutParams().height = colorsButton.getMeasuredHeight();

        // Menu themes are looked up by their stored value, the others by key
        int backgroundRes = 0;
        if (!("theme_top_menu".equals(themeKey) || "theme_bottom_menu".equals(themeKey))) {
            backgroundRes = WorkoutTimer.applyBackgroundKey(label, themeKey);
        }
        else {
            String themeValue = ThemeUtils.getThemeValue(themeKey);
            // A menu theme with no stored value falls back to "white".
            backgroundRes = WorkoutTimer.setBackgroundByName(label, themeValue == null ? "white" : themeValue);
        }

        // Only these two backgrounds switch the label text to black; for any other background the
        // text color is left unchanged.
        if (backgroundRes == R.drawable.z_white || backgroundRes == R.drawable.bg_top_menu)
            label.setTextColor(Color.BLACK);
    }
}
