/*
 * Shows a stepper row at position 0 for a seconds value kept between minValue and maxValue, plus a
 * description row at position 1 when a label is given. The increase and decrease buttons call
 * onClick, which changes the value by one, clamps it, rebinds both rows and reports the new value
 * to the host. Tapping the stepper row itself swaps between the stepper controls and a plain text
 * display. setVisible stores a visibility that later binds apply through the holder.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class StepperAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {


    private final int maxValue, minValue;
    private final String label;
    private final int labelRow;
    private final BaseScreen host;
    private final int stepperRow = 0;

    private int layoutType = 2;

    private int value;
    private boolean bound;

    private boolean visible = true;
    private boolean pending = false;


    public StepperAdapter(BaseScreen hostScreen, int currentValue, String emitName, int maxBoundary, int minBoundary){
        this.host = hostScreen;
        this.value = currentValue;
        this.label = emitName;
        this.maxValue = maxBoundary;
        this.minValue = minBoundary;
        // labelRow is -1 without a label, so no position matches it and getItemCount stays at 1.
        labelRow = this.label == null? -1: 1;
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
        try {

            bound = true;

            // Visibility is applied only after setVisible has run, and hidden rows skip all text
            // binding.
            if(pending){
                holder.setShown(visible);
            }

            if(visible) {
                View itemView = holder.itemView;


                itemView.setId(position);

                if (position == stepperRow) {
                    // Both the side text and the centered text show the value as formatted
                    // seconds, matching the two displays that ToggleListener swaps.
                    String timeText = BaseScreen.formatSeconds(value, true);
                    BaseScreen.setTextString(itemView, com.google.android.gms.auth.api.R.id.text, timeText);
                    BaseScreen.setTextString(itemView, R.id.text_center, timeText);

                    ImageView view = itemView.findViewById(R.id.stepper_increase);
                    // The increase button is dimmed to 0.3 alpha once the value reaches maxValue;
                    // it still receives clicks, which the clamp absorbs.
                    view.setAlpha(value >= maxValue ? 0.3F: 1F);
                }
                else if (position == labelRow) {
                    BaseScreen.setLabelString(itemView, label + " " + BaseScreen.formatSeconds(value, true));
                }
            }
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    @Override
    public int getItemViewType(int index)
    {
        if (index == stepperRow) {
            return R.layout.ios_row_label_text_action_stepper;
        }
        else if(index == labelRow){
            return R.layout.ios_row_desc_small_corner_bottom;
        }
        return R.layout.ios_row_space;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, viewGroup);

        // The row's own tap goes to ToggleListener, while this adapter is passed to
        // setupStepperRow, and its onClick tells increase from decrease by the clicked view's id.
        if (layoutId == R.layout.ios_row_label_text_action_stepper) {
            String text = BaseScreen.getString2(R.string.start_time);
            BaseScreen.setupStepperRow(view, text, this);
            BaseScreen.setRowCorners(view, layoutType);

            ToggleListener listener = new ToggleListener();
            view.setOnClickListener(listener);
            BaseScreen.setTouchFeedbackAll(view);
        }
        if (layoutId == R.layout.ios_row_desc_small_corner_bottom) {
            BaseScreen.setRowCornersAuto(view, layoutId);
        }

        return new CollapsibleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (label != null){
            return 2;
        }
        else {
            return 1;
        }
    }

    /**
     * Any view other than the increase button counts as decrease. With value 10 and maxValue 10,
     * an increase gives 11, which is clamped back to 10, and the host still gets the event with
     * 10.
     */
    @Override
    public void onClick(View view) {
        try {

            int increment = view.getId() == R.id.stepper_increase ? +1 : -1;
            value += increment;

            if (value < minValue) value = minValue;
            if (value > maxValue) value = maxValue;

            notifyItemChanged(stepperRow, "");

            if (labelRow != -1) {
                notifyItemChanged(labelRow, "");
            }

            host.onEvent(30046305, value);
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    /**
     * Stores the visibility for the next bind; once bound, animated triggers a range change over
     * all rows, otherwise a full data-set change.
     */
    public final void setVisible(boolean shown, boolean animated) {
        visible = shown;
        pending = true;

        if(bound) {
            if (animated) {
                notifyItemRangeChanged(0, getItemCount());
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides by the stepper layout's visibility: when the stepper is showing, it and the centered
     * text are hidden and the action and side text appear; otherwise the reverse.
     */
    private class ToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try{
                View stepperLayout = view.findViewById(R.id.stepper_layout);
                if(stepperLayout.getVisibility() == View.VISIBLE) {
                    BaseScreen.applyVisibilityOf(View.INVISIBLE, view, R.id.text_center);
                    BaseScreen.applyVisibilityOf(View.VISIBLE, view, R.id.action, com.google.android.gms.auth.api.R.id.text);
                    stepperLayout.setVisibility(View.INVISIBLE);
                }
                else{
                    BaseScreen.applyVisibilityOf(View.INVISIBLE, view, R.id.action, com.google.android.gms.auth.api.R.id.text);
                    BaseScreen.applyVisibilityOf(View.VISIBLE, view, R.id.text_center);
                    stepperLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception error) {
                ErrorLogger.log(error);
            }
        }
    }
}
