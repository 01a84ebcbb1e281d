/*
 * Shows one fixed row with a start label and an end label. Both texts are given at construction
 * and written into the row only when its view is inflated, so they cannot change afterwards.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class LabelPairAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private final String label;
    private final String labelEnd;

    public LabelPairAdapter(String label, String labelEnd) {
        this.label = label;
        this.labelEnd = labelEnd;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        // The layout resource id doubles as the view type, so onCreateViewHolder receives it as i
        // and inflates it directly.
        return R.layout.ios_row_desc_small_corner_top_start_end;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final View rowView = BaseScreen.inflateOnly(i, parent);

        BaseScreen.setTextString(rowView, R.id.label, label);
        BaseScreen.setTextString(rowView, R.id.label_end, labelEnd);

        BaseScreen.setRowCorners(rowView, 2);

        return new CollapsibleViewHolder(rowView);
    }

    /**
     * Empty because the texts were already applied in onCreateViewHolder, and this adapter only
     * ever has that one row.
     */
    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int i) {

    }
}
