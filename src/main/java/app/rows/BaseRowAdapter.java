/*
 * Base for single-row adapters that can be shown or hidden. updateChecked records the state and
 * sets stateSet, but notifies only after a subclass has set bound on its first bind. Earlier
 * changes wait for that bind.
 */
package app.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public abstract class BaseRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
    protected boolean stateSet = false;
    protected boolean checked = true;
    protected boolean animated = false;
    protected boolean bound = false;

    public final void setChecked(boolean checked) {
        updateChecked(checked, false);
    }

    public final void updateChecked(boolean checked, boolean animated) {
        this.checked = checked;
        stateSet = true;

        if (bound) {
            try {
                this.animated = animated;
                notifyDataSetChanged();
            } catch (Exception e){ErrorLogger.log(e);}
        }
    }
}
