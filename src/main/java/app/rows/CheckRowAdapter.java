/*
 * Supplies one label row that shows on/off text for its own value, checked2. This is separate from
 * the inherited checked flag, which shows or hides the row. A tap flips checked2 and reports the
 * new value to the owner. applyChecked sets it from outside and rebinds once bound. Label and text
 * are written only while the row is shown.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class CheckRowAdapter extends BaseRowAdapter {

    private String label;
    /**
     * Corner style applied once at creation.
     */
    private int style = 1;

    private final BaseScreen owner;

    /**
     * The value shown as on/off text and toggled by taps, independent of checked.
     */
    private boolean checked2;

    public CheckRowAdapter(BaseScreen owner, int label) {
        this(owner, BaseScreen.getString2(label), false);
    }

    public CheckRowAdapter(BaseScreen owner, String label, boolean checked) {
        this.label = label;
        this.owner = owner;
        this.checked2 = checked;
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
        try {
            // Runs on every bind instead of waiting for stateSet, so each rebind reapplies the
            // shown or hidden state.
            holder.setShownAnimated(checked, animated);

            bound = true;

            if (checked) {
                View view = holder.itemView;
                // Uses the adapter position as the view id, which is 0 for this single row.
                view.setId(position);

                BaseScreen.setTextString(view, R.id.label, label);
                BaseScreen.setTextString(view, R.id.text, BaseScreen.getOnOffText(checked2));
            }

        } catch (Exception e){ErrorLogger.log(e);}
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.ios_row_label_text;
    }

    @NonNull
    @Override
    public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        // Passes this adapter as the click handler, so its onClick toggles the value.
        View view = BaseScreen.inflateClickable(layoutId, parent, this);

        BaseScreen.setRowCorners(view, style);

        return new CollapsibleViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        try {
            // Flips the value without rebinding. The shown text changes on the next bind, for
            // example through applyChecked.
            this.checked2 = !this.checked2;

            if(owner!=null)
                owner.onEvent(31535674, checked2);

        } catch (Exception e){ErrorLogger.log(e);
        }
    }

    public final void applyChecked(boolean checked2) {
        this.checked2 = checked2;

        if(bound)
            notifyItemChanged(0);
    }
}
