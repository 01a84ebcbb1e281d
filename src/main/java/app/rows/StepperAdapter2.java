/*
 * Shows one stepper row whose label and text embed a whole-number value that the row's increase
 * and decrease buttons change. A click reaches onClick, which adjusts value, clamps it to
 * minValue, reports it to the owning BaseScreen through onEvent and rebinds. onBindViewHolder then
 * replaces each '^' in label and text with the value. setValue and setLabelAndValue push values in
 * from the owner, and setVisible shows or collapses the row through the holder.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class StepperAdapter2 extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

    private String label, text;
    /**
     * minValue is the floor that onClick clamps value to. A tintColor of -1 means no rounded
     * background is applied at creation.
     */
    private int value, minValue = 1, tintColor = -1;
    /**
     * bound turns true at the first bind, and from then on setLabelAndValue and setVisible notify
     * RecyclerView instead of only storing state.
     */
    private boolean bound;
    private boolean visible = true, visibilityChanged = false;
    private final BaseScreen viewHelper;

    public StepperAdapter2(BaseScreen viewHelper) {
        this.viewHelper = viewHelper;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public final StepperAdapter2 setValue(int value, boolean refresh) {
        this.value = value;
        if (refresh)
            notifyDataSetChanged();
        return this;
    }

    public final void setLabelAndValue(String label, int value) {
        this.label = label;
        this.value = value;
        if (bound)
            notifyDataSetChanged();
    }

    public final void setVisible(boolean visible, boolean animate) {
        this.visible = visible;
        // visibilityChanged stays true once set, so every later bind reapplies visible to the
        // holder.
        this.visibilityChanged = true;
        if (bound) {
            // A range change lets RecyclerView animate the item, while a full data-set change does
            // not.
            if (animate)
                notifyItemRangeChanged(0, getItemCount());
            else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        return R.layout.ios_row_stepper;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        final View rowView = BaseScreen.inflateOnly(layoutId, parent);
        BaseScreen.setupStepperRow(rowView, "", this);
        if (tintColor != -1)
            BaseScreen.setRoundedBackground(rowView, QuarotiaDatabase.defaultColor, tintColor);
        return new CollapsibleViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int i) {
        try {
            bound = true;
            if (visibilityChanged) {
                viewHolder.setShown(visible);
            }
            if (visible) {
                final View view = viewHolder.itemView;
                if (label != null)
                    BaseScreen.setTextString(view, R.id.label, label.replace("^", "" + value));
                if (text != null)
                    BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, text.replace("^", "" + value));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Any click other than the increase button counts as a decrease.
            boolean increase = v.getId() == R.id.stepper_increase;
            // Example: value 1 with minValue 1 and a decrease click gives 0, which is clamped back
            // to 1.
            value += (increase ? 1 : -1);
            if (value < minValue)
                value = minValue;
            viewHelper.onEvent(26040881, value);
            notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
