/*
 * Supplies one row from a caller-chosen layout, and rewrites its label and corner style on each
 * bind. With targetIds given, clicks go to those image views, which also get the accent tint.
 * Without targets, clicks go to the whole row, and with no listener at all they go to the adapter
 * itself. setLabel and updateChecked store their values and notify only after the first bind has
 * set bound; a queued check state is applied once, on the next bind.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class ButtonRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
    private final int layoutId;
    private String label;
    private final View.OnClickListener listener;
    private final int[] targetIds;
    /**
     * Stays -1 until withStyle is called, and is passed to setRowCorners unchanged on every bind.
     */
    private int styleRes = -1;
    /**
     * Set by updateChecked and cleared by the next bind, so setShownAnimated runs once per change.
     */
    private boolean pending = false;
    private boolean checked = true;
    private boolean animated = false;
    private boolean bound;

    /**
     * Called with no target ids, the varargs array is empty rather than null, and the whole row
     * gets the listener.
     */
    public ButtonRowAdapter(int layoutId, View.OnClickListener listener, String label, int... targetIds) {
        this.layoutId = layoutId;
        this.listener = listener;
        this.targetIds = targetIds;
        this.label = label;
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
        try {
            View view = holder.itemView;

            bound = true;

            if (pending) {
                pending = false;
                holder.setShownAnimated(checked, animated);
            }
            // Label and corners are rewritten on every bind, so a withStyle change shows after the
            // next rebind.
            BaseScreen.setTextString(view, R.id.label, label);
            BaseScreen.setRowCorners(view, styleRes);
        } catch (Exception e){ErrorLogger.log(e);}
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return layoutId;
    }

    @NonNull
    @Override
    public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, parent);

        if(listener !=null) {
            if(targetIds !=null && targetIds.length > 0) {
                // For example, targets {a, b} wire and tint only those two image views. A target
                // id missing from the layout is skipped.
                for (int target : targetIds) {
                    ImageView button = view.findViewById(target);
                    if (button != null) {
                        button.setOnClickListener(listener);
                        button.setColorFilter(QuarotiaDatabase.accentColor);
                    }
                }

            } else {
                view.setOnClickListener(listener);
            }

        } else {
            // Without a listener, the adapter handles the row's clicks itself.
            view.setOnClickListener(this);
        }

        return new CollapsibleViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

        } catch (Exception e){ErrorLogger.log(e);}
    }

    public final ButtonRowAdapter withStyle(int style) {
        this.styleRes = style;

        return this;
    }

    /**
     * Once bound, notifies row 0 so the next bind rewrites the label. Before that, the first bind
     * picks it up.
     */
    public final ButtonRowAdapter setLabel(String newLabel) {
        this.label = newLabel;
        if(bound)
            notifyItemChanged(0, "");

        return this;
    }

    /**
     * Notifies only the single row rather than the whole data set. animated is stored only while
     * bound.
     */
    public final void updateChecked(boolean checked, boolean animated) {
        this.checked = checked;
        pending = true;

        if (bound) {
            try {
                this.animated = animated;
                notifyItemRangeChanged(0, 1);
            } catch (Exception e){ErrorLogger.log(e);}
        }
    }
}
