/*
 * Lets the user set the countdown text size with a seek bar stored under the ctd_textsize
 * preference. onClose shows the layout, lifts it above the bottom menu by that menu's measured
 * height, and sets the bar's range and its position from the saved value; each user drag writes
 * the value and calls WorkoutTimer.applyTextSize. The undo button removes the stored value,
 * reapplies, and moves the bar back to the default.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.WorkoutTimer;

public class TextSizeDialog extends BaseScreen implements SeekBar.OnSeekBarChangeListener {

    final Preferences settings;
    final SharedPreferences.Editor editor;
    final int defaultTextSize;

    public TextSizeDialog() {
        settings = Preferences.system();
        editor = settings.getEditor();
        defaultTextSize = WorkoutTimer.dimensionToDp(R.dimen.countdown_text_size);
    }

    @Override
    public final void onClose() {

        rootView = showLayout(R.layout.layout_running_text_size);
        if (rootView == null) return;

        final View bottomMenu = activity.findViewById(R.id.menu_layout_container);
        if (bottomMenu != null) {
            bottomMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            ((FrameLayout.LayoutParams) params).bottomMargin = bottomMenu.getMeasuredHeight();
        }

        SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        // Example: a default of 40 gives a range of 0 to 400, so the size can grow to ten times
        // the default.
        seekBar.setMax(defaultTextSize * 10);
        int value = settings.readIntDefault("ctd_textsize", defaultTextSize);
        seekBar.setProgress(value);

        seekBar.setOnSeekBarChangeListener(this);

        setClickListeners(R.id.seekbar_undo);
    }

    @Override
    public final void onClick(View view) {
        if (screenId == -1) return;
        try {
            int viewId = view.getId();
            if (viewId == R.id.seekbar_undo) {
                // Removing the key rather than storing the default lets readIntDefault fall back
                // to the current default next time.
                editor.remove("ctd_textsize").apply();

                WorkoutTimer.applyTextSize(true);

                SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
                seekBar.setProgress(defaultTextSize);

                return;
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean byUser) {

        // Calls from setProgress, such as the one in the undo branch, arrive with byUser false and
        // are not written back.
        if (byUser) {
            editor.putInt("ctd_textsize", progress);
            editor.apply();
            WorkoutTimer.applyTextSize(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
