/*
 * Shows one title row with a label, an optional secondary text and an optional strip of add and
 * sort buttons. setActions chooses the buttons and can replace the text with a formatted choose
 * message. The label, text, actions and listener are read when the view is created, so they must
 * be set before the row is first shown. After binding, setHasActionListener toggles the sort
 * button and setRowEnabled shows or collapses the row through the holder.
 */
package app.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class TitleActionsAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private String label, text;
    private int style = 2;
    private boolean hasActionListener, bound;
    /**
     * Any setActions call sets actionsEnabled, even one with no known codes, and this makes
     * onCreateViewHolder build the action strip.
     */
    private boolean showAdd, showSort, actionsEnabled, enabledFlag = true, pendingRebind = false;
    private View.OnClickListener actionListener;

    public TitleActionsAdapter(final String label) {
        // A null text hides the text view. The boolean constructor uses "" when hasText is false,
        // which leaves the view present but empty.
        this(label, (String) null);
    }

    public TitleActionsAdapter(final String label, final boolean hasText) {
        this(label, hasText ? BaseScreen.formatChooseMessage(label) : "");
    }

    public TitleActionsAdapter(final String label, final String text) {
        this.label = label;
        this.text = text;
    }

    /**
     * Code 0 shows add, 1 shows sort and 2 sets a formatted choose message; other codes are
     * ignored. Choices from earlier calls are never reset.
     */
    public final void setActions(final int ... actions) {
        actionsEnabled = true;
        for (int action: actions) {
            if (action == 0)
                showAdd = true;
            else if (action == 1)
                showSort = true;
            else if (action == 2) { //text
                this.text = BaseScreen.formatChooseMessage(label);
            }
        }

    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return R.layout.ios_row_title_actions;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        final View rowView = BaseScreen.inflateOnly(layoutId, parent);

        BaseScreen.setTextString(rowView, R.id.label, label);
        if (text != null){
            BaseScreen.setTextString(rowView, com.google.android.gms.auth.api.R.id.text, text);
        } else
            BaseScreen.applyVisibilityOf(View.GONE, rowView, com.google.android.gms.auth.api.R.id.text);

        if (actionsEnabled) {
            // The single actionListener serves both add and sort clicks. Each button carries its
            // own id for the listener to check.
            bindActions(rowView, actionListener, showAdd, showSort, actionListener);
        }

        BaseScreen.setRowCorners(rowView, style);
        return new CollapsibleViewHolder(rowView);
    }

    public final void setHasActionListener(final boolean hasActionListener) {
        try {
            this.hasActionListener = hasActionListener;
            if (bound)
                notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void setText(String text) {
        // Unlike the constructor, this passes the given text through formatChooseMessage. It takes
        // effect only when a view is created.
        this.text = BaseScreen.formatChooseMessage(text);
    }

    public final TitleActionsAdapter setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
        // Also sets hasActionListener from the listener without notifying. It returns this so
        // calls can be chained.
        this.hasActionListener = actionListener != null;
        return this;
    }

    public final void setRowEnabled(boolean enabled, boolean animate) {
        this.enabledFlag = enabled;
        this.pendingRebind = true;
        if (bound) {
            if (animate)
                notifyItemRangeChanged(0, getItemCount());
            else
                notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int i) {
        try {
            final View itemView = viewHolder.itemView;
            // The item view's id becomes the adapter position, which is 0 because there is one
            // item.
            itemView.setId(i);
            // Once setRowEnabled has run, each bind reapplies enabledFlag to the holder.
            if (pendingRebind) {
                viewHolder.setShown(enabledFlag);
            }
            BaseScreen.showIdsIf(hasActionListener, itemView, R.id.sort);
            bound = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }



    /**
     * Inflates one action item into the strip and gives it the click listener, view id, label and
     * tinted icon. touchFeedback adds BaseScreen's touch feedback.
     */
    private static void addAction(ViewGroup group, View.OnClickListener listener, int id, int titleResourceId, int imageResourceId, boolean touchFeedback) {
        final View view = BaseScreen.inflateAndAdd(R.layout.ios_row_title_actions_item, group);
        view.setOnClickListener(listener);
        view.setId(id);
        if (touchFeedback)
            BaseScreen.setTouchFeedbackAll(view);
        BaseScreen.setTextResource(view, R.id.title_action_label, titleResourceId);
        final ImageView foreground = view.findViewById(R.id.title_action_imageview);
        foreground.setImageResource(imageResourceId);
        foreground.setColorFilter(-15108398);
    }

    /**
     * Sort is added before add, so it comes first in the strip. The strip is made visible even
     * when neither button is added, and a view without actions_layout is left unchanged.
     */
    public static void bindActions(final View view, View.OnClickListener addListener, boolean showAdd, boolean showSort, View.OnClickListener sortListener) {
        try {
            final ViewGroup group = view.findViewById(R.id.actions_layout);
            if (group != null) {
                if (showSort)
                    addAction(group, sortListener, R.id.sort, R.string.sort, R.drawable.ios_row_reorder, false);
                if (showAdd)
                    addAction(group, addListener, R.id.add, R.string.add, R.drawable.ios_row_add, true);
                group.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
