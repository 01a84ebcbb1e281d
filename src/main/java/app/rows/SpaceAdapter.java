/*
 * Shows a single spacer row whose layout comes from the constructor's style: 2 and 3 pick the
 * median and large spacers, and any other value keeps the plain one. setDividers records the
 * divider state and marks it pending; the next bind applies it once through setShownAnimated and
 * then clears the flag. Before the first bind only the top value is stored and no update is
 * requested.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class SpaceAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private int layoutRes = R.layout.ios_row_space;
    private boolean attached;

    private boolean pending = false;
    private boolean dividerTop = true;
    private boolean dividerBottom = false;

    public SpaceAdapter(){

    }

    public SpaceAdapter(int style){
        switch (style){
            case 1:
                layoutRes = R.layout.ios_row_space;
                break;

            case 2:
                layoutRes = R.layout.ios_row_space_median;
                break;

            case 3:
                layoutRes = R.layout.ios_row_space_large;
                break;
        }
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
        try {
            attached = true;
            if (pending) {
                pending = false;
                holder.setShownAnimated(dividerTop, dividerBottom);
            }
        }
        catch (Exception ignored){
            ErrorLogger.log(ignored);
        }
    }

    /**
     * The layout id is also the view type, which onCreateViewHolder inflates directly.
     */
    @Override
    public int getItemViewType(int position) {
        return layoutRes;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, viewGroup);
        return new CollapsibleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public final void setDividers(boolean top, boolean bottom) {

        dividerTop = top;
        pending = true;

        if(attached){
            try {
                dividerBottom = bottom;
                notifyItemRangeChanged(0, 1);
            }catch (Exception error){
                ErrorLogger.log(error);
            }
        }

    }
}
