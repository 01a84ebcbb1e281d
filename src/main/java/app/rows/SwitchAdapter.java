/*
 * Shows one switch row with a label and an optional subtitle, and lets the owner change its
 * checked state, corner style and icon visibility after it is displayed. Each setter stores the
 * new value, raises a pending flag and notifies RecyclerView once bound is true. onBindViewHolder
 * then applies just the pending parts to the existing view. The check listener is wired when the
 * view is created, and it is detached while code changes the checked state.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class SwitchAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private final boolean hasSubtitle;

    private final CompoundButton.OnCheckedChangeListener checkListener;
    private final String label;

    private int style;
    private boolean leftIcon, rightIcon;

    private boolean bound;
    /**
     * Pending flags mark which parts the next bind must reapply to the existing view.
     */
    private boolean checkedPending = false, checked = false, stylePending, iconsPending = false;

    /**
     * Resolves the string resource through BaseScreen.getString2, then delegates.
     */
    public SwitchAdapter(int label, boolean hasSubtitle, CompoundButton.OnCheckedChangeListener checkListener, int style) {
        this(BaseScreen.getString2(label), hasSubtitle, checkListener, style);
    }

    public SwitchAdapter(String label, boolean hasSubtitle, CompoundButton.OnCheckedChangeListener checkListener) {
        // Corner style 1 is the default when none is given.
        this(label, hasSubtitle, checkListener, 1);
    }

    public SwitchAdapter(String label, boolean hasSubtitle, CompoundButton.OnCheckedChangeListener checkListener, int style) {
        this.label = label;
        this.hasSubtitle = hasSubtitle;
        this.checkListener = checkListener;
        this.style = style;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Marks the corners for reapplication and rebinds position 0, but only once bound. Before the
     * first bind, onCreateViewHolder applies style itself.
     */
    private void requestRebind() {
        if (bound) {
            try {
                stylePending = true;
                notifyItemChanged(0);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public final void setChecked(boolean checked, boolean refresh) {
        this.checkedPending = true;
        this.checked = checked;
        // The empty payload requests a partial rebind of position 0. The payload form is not
        // overridden, so it ends in the onBindViewHolder below.
        if (refresh && bound)
            notifyItemChanged(0, "");
    }

    public final void setStyle(int style) {
        this.style = style;
        requestRebind();
    }

    public final void setCheckedAndStyle(boolean checked, int style) {
        this.checked = checked;
        this.style = style;
        this.checkedPending = true;
        // checkedPending is raised before requestRebind so that one rebind applies both changes.
        requestRebind();
    }

    public final void setIcons(boolean leftIcon, boolean rightIcon) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.iconsPending = true;
        if (bound) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int i) {
        return R.layout.ios_row_switch;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        final View rowView = BaseScreen.inflateOnly(layoutId, parent);
        BaseScreen.setSwitchRowListener(rowView, label, hasSubtitle, checkListener);
        // A style of -1 leaves the inflated corners as they are.
        if (style != -1)
            BaseScreen.setRowCorners(rowView, style);
        return new CollapsibleViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int i) {
        try {
            bound = true;
            if (checkedPending) {
                checkedPending = false;
                SwitchCompat switchCompat = viewHolder.itemView.findViewById(R.id.switch_view);
                // Removing the listener first keeps this code-driven change from reaching
                // checkListener. The listener is attached again right after.
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(checked);
                switchCompat.setOnCheckedChangeListener(checkListener);
            }

            if (stylePending) {
                stylePending = false;
                BaseScreen.setRowCorners(viewHolder.itemView, style);
            }

            if (iconsPending) {
                viewHolder.setShownAnimated(leftIcon, rightIcon);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
