/*
 * Supplies a single add row. The label-action layout gets the menu_add text, the add icon tinted
 * with the accent color, the id R.id.add, the given corner style and touch feedback, all set once
 * when the view is created. Taps go to the listener passed in, which can recognise this row by
 * R.id.add. Binding leaves the view unchanged.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class AddRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

    /**
     * Set as the row view's click listener when the view is created.
     */
    private final View.OnClickListener listener;
    /**
     * Corner style passed to setRowCorners once, at creation.
     */
    private final int style;

    public AddRowAdapter(View.OnClickListener listener, int style) {
        this.listener = listener;
        this.style = style;
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
        try {
            View view = holder.itemView;

        } catch (Exception e){ErrorLogger.log(e);}
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.ios_row_label_action;
    }

    @NonNull
    @Override
    public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, parent);

        // getItemViewType returns only this layout, so every view this adapter creates goes
        // through this setup.
        if (layoutId == R.layout.ios_row_label_action) {
            view.setOnClickListener(listener);
            BaseScreen.setTextResource(view, R.id.label, R.string.menu_add);
            BaseScreen.setImageResourceTinted(view, R.id.action, R.drawable.ios_row_add, QuarotiaDatabase.accentColor);
            // A fixed id lets a listener shared with other rows recognise this one.
            view.setId(R.id.add);

            BaseScreen.setRowCorners(view, style);

            BaseScreen.setTouchFeedbackAll(view);
        }

        return new CollapsibleViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        try {
            v.getId();
        } catch (Exception e){ErrorLogger.log(e);}
    }
}
