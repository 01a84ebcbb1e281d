/*
 * Lets the user set up spoken cues for one workout, which is keyed by workout type, set count, rep
 * count and timer flag. The constructor loads the switch state, the order flag and the reminder
 * offset from QuarotiaDatabase. onClose then shows a list made of a blank row, the switch row and
 * RowAdapter's rows. RowAdapter and StepperClickListener change the shared fields switchOn,
 * reversed and offset and rebind the affected rows; some row taps open child screens. These edits
 * stay in fields until the OK or back button runs saveSettings, after which the parent is sent
 * event 18934555.
 */
package app.quarotia.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.alert.TextSpeaker;
import app.rows.SwitchAdapter;
import app.screens2.RowSelection;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class SpeechSettingsScreen extends BaseScreen  implements CompoundButton.OnCheckedChangeListener {

    private final BaseScreen parent;

    private final int workoutType;
    private final int setCount;
    private final int repCount;
    private final boolean useTimer;

    private final RowSelection settings;

    private final String ttsTitle;
    private final Drawable exampleIcon = getIconDrawable(17762008);

    private final RecyclerView.SmoothScroller itemSpacing;

    private SwitchAdapter switchRow;
    private final RowAdapter adapter = new RowAdapter();

    /**
     * Cleared in the constructor for workout type 6. While it is false, isSpeechAvailable returns
     * false and the reps row is hidden.
     */
    private boolean speechEnabled = true;
    /**
     * Mirrors the switch row. When it is false, onBindViewHolder hides every RowAdapter position.
     */
    private boolean switchOn;
    /**
     * True only when speech is available and the cooldown flag is on. It controls the order rows
     * and the two-part summary, and is recomputed on event 15754051.
     */
    private boolean customEnabled;
    /**
     * Order flag: when true, the formatted slot comes before the slot label, both in the summary
     * and in the saved note.
     */
    private boolean reversed;
    /**
     * Reminder offset, displayed through formatSeconds. StepperClickListener keeps it at or below
     * zero.
     */
    private int offset;
    /**
     * Position whose stepper collapses on its next bind; -1 means no position.
     */
    private int stepperRow = -1;

    public SpeechSettingsScreen(BaseScreen parent, int workoutType, int setCount, int repCount, boolean useTimer)
    {
        this.screenTag = 20172446;
        this.parent = parent;

        this.workoutType = workoutType;
        this.setCount = setCount;
        this.repCount = repCount;
        this.useTimer = useTimer;

        // Built once from the same four keys, so every QuarotiaDatabase slot read and write below
        // targets this workout's slot.
        this.settings = new RowSelection(workoutType, setCount, repCount, useTimer);
        this.switchOn = QuarotiaDatabase.isNextOn(workoutType, setCount, repCount, useTimer);
        this.switchRow = new SwitchAdapter(getString2(R.string.text_to_speach), switchOn, this, 1);
        // Title handed to the child screens opened from the reps and custom rows.
        this.ttsTitle = getString2(R.string.text_to_speach) + " (" + QuarotiaDatabase.getStepName(workoutType) +  ")";

        // Must run before customEnabled is computed, because isSpeechAvailable reads
        // speechEnabled.
        if (workoutType == 6)
            speechEnabled = false;

        this.customEnabled = isSpeechAvailable() && QuarotiaDatabase.isCooldownOn(settings);
        this.reversed = QuarotiaDatabase.isBool(workoutType, setCount, repCount, useTimer);
        this.offset = QuarotiaDatabase.getCountFromSlot(settings);

        setPreviousScreen(parent, this);
        this.itemSpacing = createSmoothScroller(150.0F);
    }

    /**
     * With custom on, both parts are joined, with the formatted slot first when reversed. The
     * comma form is what the example row speaks; the space form is what it displays. Otherwise
     * only one part is returned, chosen by whether speech is available.
     */
    private String buildSummary(boolean comma)
    {
        if (customEnabled)
        {
            String separator = comma ? "," : " ";
            return reversed ?
                    QuarotiaDatabase.formatSlot(settings) + separator + QuarotiaDatabase.getSlotLabel(settings) :
                    QuarotiaDatabase.getSlotLabel(settings) + separator + QuarotiaDatabase.formatSlot(settings);
        }
        else
        {
            return isSpeechAvailable() ? QuarotiaDatabase.formatSlot(settings) : QuarotiaDatabase.getSlotLabel(settings);
        }
    }

    /**
     * False whenever the workout type is 6, whatever the stored slot flag says.
     */
    private boolean isSpeechAvailable() { return speechEnabled && QuarotiaDatabase.isSlotEnabled(settings); }

    /**
     * Writes the three edited fields, then rebuilds the note slot from the two spoken parts.
     */
    private void saveSettings()
    {
        QuarotiaDatabase.saveSettingWithFlag(workoutType, setCount, repCount, useTimer, switchOn);
        QuarotiaDatabase.saveFlags(workoutType, setCount, repCount, useTimer, reversed);
        QuarotiaDatabase.setSlotValue (settings, offset);

        String[] items = {
                isSpeechAvailable()                           ? nullToEmpty( QuarotiaDatabase.formatSlotLabel(settings) ) : "",
                QuarotiaDatabase.isCooldownOn(settings)         ? nullToEmpty( QuarotiaDatabase.getSlotLabel(settings) )    : "",
        };

        String noteValue = "";

        // Walks the two items forward when reversed and backward otherwise, matching
        // buildSummary's order. Example: not reversed with items {"A", "B"} visits index 1 then 0
        // and stores "B,A". An empty first part leaves noteValue empty, so the second part is
        // taken without a leading comma.
        int index = reversed ? 0 : 1;
        int increment = reversed ?  1:-1;

        for (int i=0; i<items.length; i++, index += increment)
        {
            noteValue = noteValue.isEmpty() ? items[index] : noteValue +  ',' + items[index];
        }

        QuarotiaDatabase.setNoteSlot(settings, noteValue);

    }

    @Override
    public void onEvent(int eventCode, Object... args)
    {
        switch(eventCode) {

            // Rereads the speech and cooldown flags into customEnabled, then rebinds every row so
            // the summary, the custom row and the order rows reflect them.
            case 15754051:
                try {
                    this.customEnabled = isSpeechAvailable() && QuarotiaDatabase.isCooldownOn(settings);
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "");
                } catch (Exception err) {
                    ErrorLogger.log(err);
                }
                break;

        }
    }

    @Override
    public void onClose() {

        // Builds the list: a spacer, the switch row, then the adapter's thirteen positions. If no
        // layout comes back, clearReturnScreen is called on the parent instead.
        rootView = showLayout(R.layout.ios_generic_layout);

        if (rootView != null) {

            setNavigationTitleOnly(this, QuarotiaDatabase.getStepName(workoutType));

            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

            setupRecyclerList(true);
            addBlankRow();
            addRow(switchRow);
            addRow(adapter);
            reloadList(true);
        }
        else
        {
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        try {

            // The range covers positions 0 through getItemCount() - 2, so those rows rebind and
            // apply setShown with the new switch state.
            if (isChecked != switchOn) {
                switchOn = isChecked;
                adapter.notifyItemRangeChanged( 0, adapter.getItemCount() - 1);
            }

        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    @Override
    public void onClick(View view) {

        try {

            switch(view.getId())
            {
                // Both buttons save first and only then send event 18934555 to the parent.
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    saveSettings();
                    parent.onEvent(18934555);
                    onClose();
                    break;

            }

        }catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    /**
     * Serves a fixed list of thirteen positions whose ids come from nextRowId. Positions without
     * an id (0, 2, 8, 10, 12) and the label row use the spacer layout. Each bound view's id is set
     * to its position, so onClick can dispatch on view.getId().
     */
    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements
            View.OnClickListener,
            CompoundButton.OnCheckedChangeListener
    {

        /**
         * Must stay above the row ids. Field initializers run in declaration order, so each
         * nextRowId call sees the counter left by the previous call; reordering the declarations
         * renumbers the rows.
         */
        private int rowCounter = 0;

        private final int exampleRowId          = nextRowId(1);
        private final int repsRowId             = nextRowId(1);
        private final int customRowId           = nextRowId(0);
        private final int labelRowId            = nextRowId(0);
        private final int descSelectRowId       = nextRowId(0);
        private final int selectBottomRowId     = nextRowId(0);
        private final int stepperRowId          = nextRowId(1);
        private final int actionRowId           = nextRowId(1);

        private final Drawable checkedIcon = getIconDrawable(13834110);
        private final Drawable uncheckedIcon = getIconDrawable(13834123);
        private final Drawable chevronIcon = getIconDrawable(13834151);
        private final Drawable arrowIcon = getIconDrawable(27478103);

        private final StepperClickListener stepperListener = new StepperClickListener();

        // Returns the row index after skipping the given number of spacer rows
        private int nextRowId(int offset)
        {
            // Example: the first call, nextRowId(1) with rowCounter 0, returns 1 and leaves
            // rowCounter at 2. The full sequence yields 1, 3, 4, 5, 6, 7, 9, 11 and ends with
            // rowCounter 12.
            int value = rowCounter + offset;
            rowCounter = value + 1;
            return value;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder row, int position) {

            try {

                View layout = row.itemView;

                // Applied to every position, spacers included, before any row-specific visibility
                // is set.
                row.setShown(switchOn);

                if (switchOn) {

                    layout.setId(position);

                    if (position == exampleRowId) {
                        setLabelIcon(layout, buildSummary(false), exampleIcon);
                        setTextResource(layout, R.id.desc, R.string.example);
                    }
                    else if (position == repsRowId) {

                        if (speechEnabled) {

                            String label = isSpeechAvailable() ? QuarotiaDatabase.formatSlot(settings) : getString2(R.string.none);

                            // Workout type 0 labels the row as a set; every other type labels it
                            // as reps.
                            if (workoutType != 0) {
                                setLabelTextIcon(layout, R.string.reps, label, chevronIcon);
                            }
                            else {
                                setLabelTextIcon(layout, R.string.set, label, chevronIcon);
                            }

                            setTextResource(layout, R.id.desc, R.string.text);
                        } else {
                            row.setShown(false);
                        }
                    }
                    else if (position == customRowId) {
                        setLabelTextIcon(layout, R.string.custom,
                                QuarotiaDatabase.isCooldownOn(settings) ? QuarotiaDatabase.getSlotLabel(settings) : getString2(R.string.none),
                                chevronIcon);
                    }
                    else if ((position == descSelectRowId) || (position == selectBottomRowId) || (position == labelRowId)) {

                        // The label row uses the spacer layout but is forced expanded with a fixed
                        // height. Like both order rows, it is shown only when customEnabled is
                        // true.
                        if (position == labelRowId) {
                            row.setAutoHeight(false);
                            row.expanded = true;
                        }

                        row.setShown(customEnabled);

                        if (customEnabled && (position != labelRowId)) {
                            Drawable icon;
                            String label;

                            // The top option is checked when reversed and shows the formatted slot
                            // before the label. The bottom option is checked otherwise and shows
                            // the opposite order.
                            if (position == descSelectRowId) {
                                icon = reversed ? checkedIcon : uncheckedIcon;
                                label = QuarotiaDatabase.formatSlot(settings) + " " + QuarotiaDatabase.getSlotLabel(settings);
                            } else {
                                icon = reversed ? uncheckedIcon : checkedIcon;
                                label = QuarotiaDatabase.getSlotLabel(settings) + " " + QuarotiaDatabase.formatSlot(settings);
                            }

                            setCheckRow(layout, icon, label);
                        }
                    }
                    else if (position == stepperRowId) {

                        boolean visible = layout.findViewById(R.id.stepper_layout).getVisibility() == View.VISIBLE;

                        // Only when stepperRow names this row and its stepper is open does it fold
                        // back to the plain text and clear stepperRow.
                        if (visible && (position == stepperRow)) {

                            stepperRow = -1;

                            applyVisibilityOf(View.INVISIBLE, layout,
                                    R.id.text_center,
                                    R.id.stepper_layout
                                    );

                            applyVisibilityOf(View.VISIBLE, layout,
                                    com.google.android.gms.auth.api.R.id.text
                            );

                        }

                        // set text
                        String formatted = formatSeconds(offset, true);

                        setTextString(layout, com.google.android.gms.auth.api.R.id.text, formatted);
                        setTextString(layout, R.id.text_center, formatted);
                        setTextString(layout, R.id.desc, getString2(R.string.reminder_time) + " = " + formatString(R.string.x_start_time, QuarotiaDatabase.getStepName(workoutType) ) + " " + formatSeconds(offset, true));

                        // Dims the increase button at zero, the upper bound that
                        // StepperClickListener enforces.
                        layout.findViewById(R.id.stepper_increase).setAlpha(offset < 0 ? 1f : 0.3f);
                    }
                    else if (position == actionRowId) {
                        setLabelIcon(layout, getString2(R.string.tts_engines_section) + " & " + getString2(R.string.language), chevronIcon);
                    }
                }
            }catch (Exception err)
            {
                ErrorLogger.log(err);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType is the layout resource chosen by getItemViewType. Spacer rows get no
            // further setup.
            View row = inflateClickable(viewType, parent, this);

            if (viewType != R.layout.ios_row_space)
            {
                if (viewType == R.layout.ios_row_label_text_action_stepper_with_desc) {
                    setupStepperRow(row, getString2(R.string.reminder_time), stepperListener);
                    setRowCorners(row, 1);
                    applyVisibilityOf(View.VISIBLE, row, R.id.separator);
                }
                else if (viewType == R.layout.ios_row_desc_select_label) {
                    setRowCornersAuto(row, viewType);
                    setTextResource(row, R.id.desc, R.string.order);
                }
                else
                {
                    if ((viewType != R.layout.ios_row_desc_small_corner_top) && (viewType != R.layout.ios_row_select_label_bottom))
                        setTouchFeedbackAll(row);

                    if (viewType == R.layout.ios_row_label_action) {
                        setRowCorners(row, 1);
                    }
                    else
                    {
                        setRowCornersAuto(row, viewType);
                    }
                }
            }

            return new CollapsibleViewHolder(row);
        }

        @Override
        public int getItemCount() {
            // The last id is 11 and rowCounter ends at 12, so there are thirteen positions,
            // including the trailing spacer at 12.
            return rowCounter + 1;
        }

        @Override
        public int getItemViewType(int position) {

            // labelRowId has no case here, so it falls through to the spacer layout.
            if (position == stepperRowId)
            {
                return R.layout.ios_row_label_text_action_stepper_with_desc;
            }
            else if (position == repsRowId)
            {
                return R.layout.ios_row_desc_label_text_action;
            }
            else if (position == customRowId)
            {
                return R.layout.ios_row_label_text_action_bottom;
            }
            else if (position == exampleRowId)
            {
                return R.layout.ios_row_desc_label_text_action_all;
            }
            else if( position == descSelectRowId)
            {
                return R.layout.ios_row_desc_select_label;
            }
            else if( position == selectBottomRowId)
            {
                return R.layout.ios_row_select_label_bottom;
            }
            else if (position == actionRowId)
            {
                return R.layout.ios_row_label_action;
            }
            else
            {
                return R.layout.ios_row_space;
            }

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only records the new state. Unlike the screen's own listener, it does not rebind any
            // rows.
            if (isChecked != switchOn) {
                switchOn = isChecked;
            }
        }

        @Override
        public void onClick(View view) {

            try {
                final int id = view.getId();

                if (id == repsRowId) {
                    new TtsTextScreen(SpeechSettingsScreen.this, workoutType, setCount, repCount, useTimer, ttsTitle).onClose();
                } else if (id == customRowId) {
                    new CustomQuarotiaScreen(SpeechSettingsScreen.this, workoutType, setCount, repCount, useTimer, ttsTitle).onClose();
                } else if ((id == descSelectRowId) || (id == selectBottomRowId)) {

                    // Tapping the top option sets reversed and tapping the bottom clears it. Rows
                    // are rebound only when the value actually changes.
                    boolean checked = id == descSelectRowId;

                    if (checked != reversed) {
                        reversed = checked;

                        notifyItemChanged(exampleRowId, "");
                        notifyItemChanged(descSelectRowId, "");
                        notifyItemChanged(selectBottomRowId, "");
                    }
                }
                else if (id == stepperRowId) {
                    toggleStepperLayout(view);
                }
                else if (id == exampleRowId) {
                    // Speaks the comma-joined summary so the parts are read with a pause between
                    // them.
                    TextSpeaker.speakNow( buildSummary(true) );
                }
                else if (id == actionRowId) {
                    new TtsSettingsScreen(SpeechSettingsScreen.this, workoutType).onClose();
                }

            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

    }

    /**
     * Handles both stepper buttons. The increase button is recognised by its id; any other view
     * counts as the decrease button, and its tag holds the view whose alpha is updated.
     */
    private class StepperClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            try {

                int value = offset;
                View theStepper;

                if (v.getId() == R.id.stepper_increase) {
                    value++;
                    theStepper = v;
                } else {
                    value--;
                    theStepper = (View) v.getTag();
                }

                // Clamps at zero and sets no lower bound. Example: 0 plus one gives 1, which
                // clamps to 0 and leaves the button at alpha 0.3; 0 minus one gives -1 and alpha
                // 1.
                if (value > 0) value = 0;

                theStepper.setAlpha((value < 0) ? 1f : 0.3f);
                offset = value;

                // Rebinds only the stepper row so its texts and description show the new offset.
                adapter.notifyItemChanged(adapter.stepperRowId, "");
            }catch(Exception err)
            {
                ErrorLogger.log(err);
            }

        }
    }

}
