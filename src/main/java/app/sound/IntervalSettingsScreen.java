/*
 * Builds the settings list for the sound cue of one phase of a workout, at either its start or its
 * end: a profile label row, an on/off switch row, and a RowAdapter with a sound row that opens
 * SoundPickerScreen plus two stepper rows. Turning the switch updates soundOn and rebinds every
 * adapter row so they hide or show with it. The steppers write repeats and time straight to
 * QuarotiaDatabase and rebind their own row. The on/off state is stored only when OK or back is
 * pressed, which also sends the owning screen an event carrying the phase.
 */
package app.sound;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.rows.SwitchAdapter;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class IntervalSettingsScreen extends BaseScreen implements CompoundButton.OnCheckedChangeListener {

    private final RowAdapter adapter = new RowAdapter();
    private final int workoutId;
    private final int phase;
    private final boolean isStart;
    private final BaseScreen listener;
    private final String title;
    private final SwitchAdapter switchRow;
    private final TitleActionsAdapter labelRow;

    /**
     * Seeded from the database and kept only in memory until commitSetting writes it back.
     */
    private boolean soundOn;
    /**
     * When false, the action view of both stepper rows is gone and taps on every row except the
     * sound row are ignored.
     */
    private boolean stepperEnabled = true;
    /**
     * Minus one means no row is waiting to collapse; toggleStepper sets it to the row whose next
     * bind should close its stepper.
     */
    private int expandedRow = -1;

    public IntervalSettingsScreen(BaseScreen listener, int workoutId, int phase, boolean isStart) {
        this.screenTag = 17644974;
        this.workoutId = workoutId;
        this.phase = phase;
        this.isStart = isStart;
        this.listener = listener;
        this.soundOn = QuarotiaDatabase.isSetUsed(workoutId, phase, isStart);
        // The same title labels the switch row and is passed on to SoundPickerScreen.
        this.title = QuarotiaDatabase.getStepName(phase) + " (" + getString2(isStart ? R.string.status_start : R.string.status_end) + ")";
        this.switchRow = new SwitchAdapter(this.title, soundOn, this);
        this.switchRow.setStyle(-1);
        if (phase == 4 || phase == 9) {
            stepperEnabled = false;
        }
        this.labelRow = new TitleActionsAdapter(formatString(R.string.x_profile, getString2(R.string.sound)) + " : " + QuarotiaDatabase.getTimerName(workoutId));
    }

    /**
     * Saves the switch state, then tells the owning screen which phase changed so it can refresh.
     */
    private void commitSetting() {
        QuarotiaDatabase.setNotes(workoutId, phase, isStart, soundOn);
        listener.onEvent(17725668, phase);
    }

    /**
     * Read from the database on each call, so a bind right after a stepper write shows the new
     * value.
     */
    private int getRepeats() {
        return QuarotiaDatabase.getTimeValue(workoutId, phase, isStart);
    }

    private int getTime() {
        return QuarotiaDatabase.getCounter(workoutId, phase, isStart);
    }

    @Override
    public void onEvent(int what, Object... args) {
        // Only this event code is handled; it rebinds just the sound row, which reads the selected
        // sound name again.
        if (what == 17739066) {
            try {
                adapter.notifyItemChanged(adapter.soundRow, "");
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
    }

    @Override
    public void onClose() {
        // Rows are added in display order: blank, profile label, switch, then the adapter's rows;
        // nothing is built if the layout cannot be shown.
        if ((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setNavigationTitleOnly(this, getString2(R.string.sound));
            addBlankRow();
            addRow(labelRow);
            addRow(switchRow);
            addRow(adapter);
            reloadList(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checkedState) {
        try {
            // notify the adapter so the rows collapse or expand
            if (checkedState != this.soundOn) {
                this.soundOn = checkedState;
                // Rebinding every row lets onBindViewHolder pass the new soundOn to setShown on
                // each holder.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                // Style -1 is used while sound is on and 3 while it is off, matching the
                // constructor's initial -1 for the on case.
                switchRow.setCheckedAndStyle(checkedState, soundOn ? -1 : 3);
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }

    }

    @Override
    public void onClick(View v) {
        try {
            // Only OK and the back title save and rebuild the screen; taps on any other view are
            // ignored.
            switch (v.getId()) {
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    // The setting must be written before onClose rebuilds the rows, which read
                    // their values from the database.
                    commitSetting();
                    onClose();
                    break;
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }




    /**
     * Serves four fixed rows and opens the sound picker or a stepper when a row is tapped.
     */
    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        /**
         * Field initializers run top to bottom, so the rows get indices 0 to 3 and rowCount ends
         * at 4, the item count.
         */
        private int rowCount = 0;
        private final int separatorRow = rowCount++;
        private final int soundRow = rowCount++;
        private final int repeatsRow = rowCount++;
        private final int timeRow = rowCount++;
        /**
         * Repeats can never drop below 1, while time is kept at 0 or below.
         */
        private final StepperListener repeatsStepper = new StepperListener(R.id.repeats, 1, Integer.MAX_VALUE);
        private final StepperListener timeStepper = new StepperListener(R.id.time, Integer.MIN_VALUE, 0);

        /**
         * Flips the stepper of the tapped row; when it expands, the row passed in is marked and
         * rebound so its own stepper closes.
         */
        private void toggleStepper(View root, int row) {
            try {
                final View stepper = root.findViewById(R.id.stepper_layout);
                if (stepper.getVisibility() == View.VISIBLE) {
                    applyVisibilityOf(View.INVISIBLE, root, R.id.text_center);
                    applyVisibilityOf(View.VISIBLE, root, R.id.action, R.id.text);
                    stepper.setVisibility(View.INVISIBLE);
                    // collapse
                } else {
                    applyVisibilityOf(View.INVISIBLE, root, R.id.action, R.id.text);
                    applyVisibilityOf(View.VISIBLE, root, R.id.text_center);
                    stepper.setVisibility(View.VISIBLE);
                    // The row here is the other stepper row chosen by onClick; its bind sees this
                    // mark and collapses it, so at most one stepper stays open.
                    expandedRow = row;
                    adapter.notifyItemChanged(row, "");
                    // expand
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }


        @Override
        public void onBindViewHolder(CollapsibleViewHolder optionHolder, int listIndex) {
            try {
                final View root = optionHolder.itemView;
                // The view id is set to the list index so RowAdapter.onClick can tell which row
                // was tapped.
                root.setId(listIndex);
                // With sound off the rows are hidden through setShown.
                optionHolder.setShown(soundOn);

                if (listIndex == soundRow) {
                    // get the name of the selected sound and display it in this row label
                    setLabelTextVisible(root, R.string.sound, QuarotiaDatabase.getFileName(QuarotiaDatabase.getSoundPath(workoutId, phase, isStart, true)), true);
                } else if (listIndex == repeatsRow) {
                    boolean visible = root.findViewById(R.id.stepper_layout).getVisibility() == View.VISIBLE;
                    // Closes this row's stepper only if toggleStepper asked for it through
                    // expandedRow, and clears the mark so it happens once.
                    if (visible && listIndex == expandedRow) {
                        expandedRow = -1;
                        applyVisibilityOf(View.INVISIBLE, root, R.id.text_center, R.id.stepper_layout);
                        applyVisibilityOf(View.VISIBLE, root, R.id.text);
                        visible = false;
                    }

                    // The action view is gone while steppers are disabled or this row is expanded.
                    final int visibility = stepperEnabled && !visible ? View.VISIBLE : View.GONE;
                    applyVisibilityOf(visibility, root, R.id.action);
                    final String repeats = "" + getRepeats();
                    setTextString(root, R.id.text, repeats);
                    setTextString(root, R.id.text_center, repeats);
                } else if (listIndex == timeRow) {
                    boolean visible = root.findViewById(R.id.stepper_layout).getVisibility() == View.VISIBLE;
                    if (visible && listIndex == expandedRow) {
                        expandedRow = -1;
                        applyVisibilityOf(View.INVISIBLE, root, R.id.text_center, R.id.stepper_layout);
                        applyVisibilityOf(View.VISIBLE, root, R.id.text);
                        visible = false;
                    }

                    final int timeValue = getTime();
                    final int visibility = stepperEnabled && !visible ? View.VISIBLE : View.GONE;
                    applyVisibilityOf(visibility, root, R.id.action);
                    final String seconds = formatSeconds(timeValue, true);
                    setTextString(root, R.id.text, seconds);
                    setTextString(root, R.id.text_center, seconds);
                    setTextString(root, R.id.desc, formatString(isStart ? R.string.x_start_time : R.string.x_end_time, QuarotiaDatabase.getStepName(phase)) + " " + formatSeconds(timeValue, true));
                    // Increase is dimmed at 0 because 0 is the time stepper's maximum; for example
                    // -5 shows at full alpha, 0 at 0.3.
                    root.findViewById(R.id.stepper_increase).setAlpha(timeValue < 0 ? 1.0f : 0.3f);
                }

            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
            // The view type passed in is a layout id from getItemViewType, which picks the setup
            // below.
            final View root = inflateRowWithTouch(layoutId, viewGroup, this, true);
            if (layoutId == R.layout.ios_row_label_text_action_corner_top) {
                setRowCornersAuto(root, layoutId);
                applyVisibilityOf(View.VISIBLE, root, R.id.separator);
            } else if (layoutId == R.layout.ios_row_label_text_action_stepper) {
                showSeparator(root);
                setupStepperRow(root, BaseScreen.getString2(R.string.repeats), repeatsStepper);
            } else if (layoutId == R.layout.ios_row_label_text_action_stepper_with_desc) {
                setupStepperRow(root, BaseScreen.getString2(R.string.start_at), timeStepper);
                setRowCorners(root, 3);
                applyVisibilityOf(View.VISIBLE, root, R.id.separator);
            } else if (layoutId == R.layout.ios_row_desc_small_corner_bottom) {
                setRowCornersAuto(root, layoutId);
            }
            return new CollapsibleViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 maps to the separator layout and anything past the four rows to a blank
            // space layout.
            if (position == soundRow) {
                return R.layout.ios_row_label_text_action;
            } else if (position == repeatsRow) {
                return R.layout.ios_row_label_text_action_stepper;
            } else if (position == timeRow) {
                return R.layout.ios_row_label_text_action_stepper_with_desc;
            } else if (position == separatorRow) {
                return R.layout.ios_row_separator_data;
            } else {
                return R.layout.ios_row_space;
            }
        }

        @Override
        public void onClick(View v) {
            try {
                final int id = v.getId();
                // The id is the list index set in onBindViewHolder, so it compares directly with
                // the row fields.
                if (id == soundRow) {
                    new SoundPickerScreen(IntervalSettingsScreen.this, workoutId, phase, isStart, title).onClose();
                } else {
                    if (!stepperEnabled) {
                        // steppers are disabled for this phase
                        return;
                    }
                    if (id == repeatsRow) {
                        // The other stepper row is passed so that expanding this one collapses
                        // that one.
                        toggleStepper(v, timeRow);
                    } else if (id == timeRow) {
                        toggleStepper(v, repeatsRow);
                    }
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

    }


    /**
     * Shared by the stepper buttons of one row; it knows whether it edits repeats or time and
     * clamps the result to its bounds.
     */
    private class StepperListener implements View.OnClickListener {
        private final int target;
        private final int minValue;
        private final int maxValue;

        public StepperListener(int target, int minValue, int maxValue) {
            this.target = target;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        public void onClick(View v) {
            try {
                final boolean increase = v.getId() == R.id.stepper_increase;
                // One step is added or taken away, then clamped: time at 0 plus one clamps back to
                // 0, repeats at 1 minus one clamps back to 1.
                int value = (target == R.id.repeats ? getRepeats() : getTime()) + (increase ? 1 : -1);
                if (value < minValue) {
                    value = minValue;
                }
                if (value > maxValue) {
                    value = maxValue;
                }
                final RecyclerView.Adapter adapter;
                final int row;
                if (target == R.id.repeats) {
                    QuarotiaDatabase.setRoundsNote(workoutId, phase, isStart, value);
                    adapter = IntervalSettingsScreen.this.adapter;
                    row = IntervalSettingsScreen.this.adapter.repeatsRow;
                } else {
                    QuarotiaDatabase.setRoundSetting2(workoutId, phase, isStart, value);
                    adapter = IntervalSettingsScreen.this.adapter;
                    row = IntervalSettingsScreen.this.adapter.timeRow;
                }
                // Only the edited row is rebound, which reads the saved value back through
                // getRepeats or getTime.
                adapter.notifyItemChanged(row, "");
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
    }


}
