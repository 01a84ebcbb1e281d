/*
 * Lets the user choose between countdown and stopwatch mode for one timer setting, with a
 * time-picker row between the two choices. The constructor wraps the hour, minute and second
 * values and the flag in a RowSelection, and derives the starting mode from
 * QuarotiaDatabase.isNotTimed. An event carrying an index writes that slot into the RowSelection
 * and switches to countdown, and tapping a choice row flips the mode. OK or back saves everything
 * through setTimerRest and then notifies the owner screen.
 */
package app.screens2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class TimerSettingsScreen2 extends BaseScreen {

    /**
     * Receives an event once the settings are saved.
     */
    private final BaseScreen owner;

    private final int hours;
    private final int minutes;
    private final int seconds;
    private final boolean useCountdown;

    private final RowSelection timeSetting;

    private final TimerModeAdapter modeAdapter = new TimerModeAdapter();

    /**
     * The two drawables are swapped between the countdown and stopwatch rows depending on
     * isCountdown, so the two rows always show different ones.
     */
    private final Drawable timerIcon = getIconDrawable(0xd3177e);
    private final Drawable stopwatchIcon = getIconDrawable(0xd3178b);

    /**
     * Current mode: it starts from isNotTimed and changes on row taps or when onEvent sets a slot.
     */
    private boolean isCountdown;

    public TimerSettingsScreen2(
            BaseScreen owner,
            int hours,
            int minutes,
            int seconds,
            boolean useCountdown) {

        screenTag = 0x133ce5e;

        this.owner = owner;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.useCountdown = useCountdown;

        this.timeSetting =
                new RowSelection(
                        hours,
                        minutes,
                        seconds,
                        useCountdown
                );

        this.isCountdown =
                QuarotiaDatabase.isNotTimed(
                        hours,
                        minutes,
                        seconds,
                        useCountdown
                );
    }

    @Override
    public void onEvent(int event, Object... data) {

        // data[0] must be an Integer slot index; any other type throws, and the error is only
        // logged.
        if (event == 0xf555e3) {
            try {
                int index = (Integer) data[0];
                QuarotiaDatabase.setSlotSetting(timeSetting, index);

                // Row 0 is rebound so its time text shows the new slot; the rebind runs on a later
                // layout pass, after the flag below has been set.
                modeAdapter.notifyItemChanged(0, "");

                // Choosing a time implies countdown mode, so stopwatch row 3 is rebound only when
                // the mode actually switches.
                if(!isCountdown) {
                    isCountdown = true;
                    modeAdapter.notifyItemChanged(3, "");
                }
            }
            catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
    }

    @Override
    public void onClose() {

        if((rootView = showLayout(R.layout.ios_generic_layout)) == null) {
            return;
        }
        setNavigationTitleOnly(this, QuarotiaDatabase.getStepName(hours));
        setCenterBarColor(rootView,QuarotiaDatabase.getCurrentIndex());
        setupRecyclerList(true);
        addBlankRow();
        addRow(modeAdapter);

        refreshAdapter();
    }

    @Override
    public void onClick(View v) {

        // Both the back button and OK save before the screen closes.
        switch (v.getId()) {
            case R.id.navigation_bar_title_back:
            case R.id.ok:{
                saveSettings();
                onClose();
            }
        }
    }

    /* ---------------- Adapter ---------------- */

    private class TimerModeAdapter
            extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener {

        /**
         * Fixed layout of four rows: 0 is the countdown choice, 1 the time picker, 2 a spacer, 3
         * the stopwatch choice.
         */
        private final int itemCount = 4;

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                return R.layout.ios_row_select_label_text_action;
            }

            if (position == 3) {
                return R.layout.ios_row_select_label;
            }

            if (position == 1) {
                return R.layout.ios_row_time_selector;
            }

            return R.layout.ios_row_space;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View row = inflateOnly(viewType, parent);

            // Only the two choice rows get this adapter as their click listener; the picker is
            // wired to the screen through setupTimePickers using the slot's current count.
            if (viewType == R.layout.ios_row_select_label_text_action) {
                row.setOnClickListener(this);
                applyVisibilityOf(View.GONE, row, R.id.action);
                setRowCorners(row, 2);
                addSeparator(row, true);
            }
            else if (viewType == R.layout.ios_row_select_label) {
                row.setOnClickListener(this);
                applyVisibilityOf(View.GONE, row, R.id.separator);
                setRowCorners(row, 1);
            }
            else if (viewType == R.layout.ios_row_time_selector) {
                setupTimePickers(
                        TimerSettingsScreen2.this,
                        row,
                        QuarotiaDatabase.getCount(timeSetting)
                );
                setRowCorners(row, 3);
            }

            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {

            try {

                View row = holder.itemView;

                // The countdown row shows the formatted time only in countdown mode and is blank
                // otherwise.
                if (position == 0) {

                    setCheckRow(
                            row,
                            isCountdown ? timerIcon : stopwatchIcon,
                            getString2(R.string.timer_countdown)
                    );

                    setTextString(
                            row,
                            R.id.text,
                            isCountdown ?
                                    formatTime(QuarotiaDatabase.getCount(timeSetting)) : ""
                    );
                }
                else if (position == 3) {
                    setCheckRow(
                            row,
                            isCountdown ? stopwatchIcon : timerIcon,
                            getString2(R.string.timer_stopwatch)
                    );
                }
                else{
                    // Picker and spacer rows keep the content they were created with, so a range
                    // rebind leaves the picker's state alone.
                    return;
                }

                // The id becomes the position so onClick can tell the rows apart: 0 is countdown
                // and 3 is stopwatch.
                row.setId(position);
            }
            catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        @Override
        public void onClick(View v) {

            try {
                boolean wasCountdown = isCountdown;
                // Any row other than position 0 means stopwatch; all four rows are rebound only
                // when the mode changes.
                boolean countdown = (v.getId() == 0);

                if (countdown != wasCountdown) {
                    isCountdown = countdown;
                    notifyItemRangeChanged(0, 4);
                }
            }
            catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
    }

    /* ---------------- Save ---------------- */

    private void saveSettings() {

        // Saves the time values given to the constructor with the mode chosen on screen, then
        // sends the owner its event; on failure the error is logged and the owner is not notified.
        try {
            QuarotiaDatabase.setTimerRest(
                    hours,
                    minutes,
                    seconds,
                    useCountdown,
                    isCountdown
            );

            owner.onEvent(0xea4f3c);
        }
        catch (Exception err) {
            ErrorLogger.log(err);
        }
    }
}
