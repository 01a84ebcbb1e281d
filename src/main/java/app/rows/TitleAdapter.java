/*
 * Shows one title row whose label text is written on every bind from the text given at
 * construction.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class TitleAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private String text;

    public TitleAdapter(String text) {
        this.text = text;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        // The layout id doubles as the view type, which onCreateViewHolder inflates directly.
        return R.layout.ios_row_title;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        final View rowView = BaseScreen.inflateOnly(layoutId, parent);
        return new CollapsibleViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int i) {
        // A missing or non-TextView label view throws here, and the exception is logged rather
        // than crashing the list.
        try {
            final View view = viewHolder.itemView;
            ((TextView) view.findViewById(R.id.label)).setText(text);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


}
