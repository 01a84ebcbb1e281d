/*
 * Supplies count rows. Only the row at position shows the text, in a normal or small description
 * layout chosen by variant, and every other row is a spacer. View types are layout resources, so
 * onCreateViewHolder only inflates them.
 */
package app.rows;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.swipe.CollapsibleViewHolder;

public class DescRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {
    private final int variant;
    private final int position;
    private final int count;
    private String text;

    public DescRowAdapter(int position, int count, String text, int variant) {
        this.position = position;
        this.count = count;
        this.text = text;
        this.variant = variant;
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position0) {
        // Only the text row is filled, because spacers carry no data.
        if(position0 == position)
            BaseScreen.setLabelString(holder.itemView, text);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position0) {
        // Example: position 1, count 3 and variant 1 give space, desc_small, space.
        if(position0== position) {
            if(variant ==0)
                return R.layout.ios_row_desc_normal;
            if(variant ==1)
                return R.layout.ios_row_desc_small;
        }
        return R.layout.ios_row_space;
    }

    @NonNull
    @Override
    public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        return new CollapsibleViewHolder(BaseScreen.inflateOnly(layoutId, parent));
    }

    /**
     * With the flag false, only the field changes, and the row shows the new text on its next
     * bind.
     */
    public final void updateText(String text, boolean notifyDataSetChanged) {
        this.text = text;

        if(notifyDataSetChanged)
            notifyItemChanged(position);
    }
}
