/*
 * Supplies a RecyclerView with exactly one row whose layout resource also serves as its view type,
 * so onCreateViewHolder receives the layout to inflate. One-time setup happens there: click
 * handling, corners or background, and an owner event. onBindViewHolder rewrites the label, second
 * text, corners, icon and any queued check state on each bind. Constructors take either a layout
 * resource or a small row code that resolveLayout maps to a layout. Setters that change text, and
 * updateChecked, notify only after the first bind has set bound; changes made before that are
 * picked up by that first bind.
 */
package app.rows;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class ActionRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {

    private String label;
    /**
     * -1 means no layout has been chosen yet. applyToAll and chooseOneOf fill in a default only in
     * that case.
     */
    private int layoutId = -1;
    /**
     * -1 means no click id. onCreateViewHolder wires the listener only when this is set and a
     * listener exists, and then uses it as the row view's id.
     */
    private int clickId = -1;
    private BaseScreen owner;
    private View.OnClickListener clickListener;
    /**
     * Set by updateChecked and cleared by the next bind, so setShownAnimated runs once per change
     * rather than on every rebind.
     */
    private boolean bindPending = false;
    /**
     * -1 means no explicit style. For the corner layouts, onCreateViewHolder replaces it with the
     * style returned by setRowCornersAuto, and later binds reuse that style through setRowCorners.
     */
    private int styleRes = -1;
    private boolean checked = true;
    private boolean animated = false;
    /**
     * Becomes true on the first bind. Before that, refresh and updateChecked skip notifying and
     * leave the stored values for that bind to show.
     */
    private boolean bound = false;
    private boolean decorated;
    private Drawable icon;
    private boolean iconPending = false;
    private String secondText;
    private boolean iconChanged = false;
    private boolean showAction = false;
    /**
     * Passed to the owner's events at creation and on the pending-icon bind. It is 0 unless
     * setPosition is called.
     */
    private int position = 0;
    /**
     * Receives an event carrying the row view on every bind.
     */
    private BaseScreen bindListener;

    public ActionRowAdapter(BaseScreen owner, int layoutId) {
        this.owner = owner;
        this.layoutId = layoutId;
    }

    /**
     * For example, code 2 becomes ios_row_label_text_action, while a real layout resource id,
     * being 100 or more, is stored as is.
     */
    public ActionRowAdapter(int layoutId) {
        // values below 100 are row type codes, larger ones are layout resources
        if(layoutId < 100)
            resolveLayout(layoutId);
        else
            this.layoutId = layoutId;
    }

    public ActionRowAdapter(String label, int layoutId) {
        this(label, layoutId, -1);
    }

    /**
     * Uses the owner as the click listener, so BaseScreen has to be a View.OnClickListener. The
     * layout id is stored without going through resolveLayout.
     */
    public ActionRowAdapter(String label, int layoutId, BaseScreen owner, int clickId, int styleRes) {
        this.label = label;
        this.owner = owner;
        this.layoutId = layoutId;
        clickListener = owner;
        this.clickId = clickId;
        this.styleRes = styleRes;


    }

    /**
     * Codes 5 and 7 skip resolveLayout, so chooseOneOf and applyToAll see a layout id of -1 and
     * assign their default layout along with the label.
     */
    public ActionRowAdapter(String label, int layoutId, int styleRes) {

        this.label = label;
        if(layoutId!=5 && layoutId!=7)
            resolveLayout(layoutId);

        if(layoutId==5)
            chooseOneOf(label);
        else if(layoutId==7)
            applyToAll(label);

        this.styleRes = styleRes;
    }

    public ActionRowAdapter(int layoutId, View.OnClickListener clickListener, int clickId) {
        this.layoutId = layoutId;
        this.clickListener = clickListener;
        this.clickId = clickId;
    }

    /**
     * Fixes the layout to ios_row_label_text_action and treats the third argument as the click id.
     */
    public ActionRowAdapter(BaseScreen screen, View.OnClickListener onClickListener, int newRecord) {
        this(R.layout.ios_row_label_text_action, onClickListener, newRecord);
    }

    /**
     * Passes the string resource through BaseScreen.getString2, then resolves the layout like the
     * String constructor, with no style.
     */
    public ActionRowAdapter(int label, int layoutId) {
        this(BaseScreen.getString2(label), layoutId);
    }

    /**
     * Takes the layout as a resource id without resolving it and leaves the row without a click
     * listener.
     */
    public ActionRowAdapter(int layoutId, String label) {
        this.layoutId = layoutId;
        this.label = label;
        clickListener = null;

    }


    /**
     * Redraws only after a first bind, since an unbound row reads the new fields when it is first
     * bound. Exceptions from notifying are logged rather than thrown.
     */
    private void refresh() {
        try {
            if (bound)
                notifyDataSetChanged();
        } catch (Exception e){ErrorLogger.log(e);
        }
    }

    /**
     * Returns this for chaining, unlike chooseOneOf.
     */
    public final ActionRowAdapter applyToAll(String itemName) {
        if (layoutId == -1)
            layoutId = R.layout.ios_row_label_text_action;
        label = BaseScreen.formatString(R.string.apply_to_all_x, itemName);
        return this;
    }

    public final void chooseOneOf(String rowListName) {
        if (layoutId == -1)
            layoutId = R.layout.ios_row_desc_small_corner_top;
        label = BaseScreen.formatString(R.string.choose_one_of_x, rowListName);
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int pos) {
        try {

            View view = holder.itemView;

            bound = true;

            if(label != null) {
                TextView labelT = view.findViewById(R.id.label);
                if (labelT != null)
                    labelT.setText(label);
            }

            if(secondText!=null) {
                TextView text = view.findViewById(R.id.text);
                if(text != null)
                    text.setText(secondText);
            }

            if (styleRes != -1)
                BaseScreen.setRowCorners(view, styleRes);

            // Applies the queued state once. For example, setChecked(false) before the first bind
            // hides the row on that bind without animation, because animated is only stored while
            // bound.
            if (bindPending) {
                bindPending = false;
                holder.setShownAnimated(checked, animated);
            }

            // A held icon is written on every bind. The change flag lets a null icon be written
            // once to clear the image, and is then reset.
            if(iconChanged || icon != null ) {
                iconChanged = false;
                ImageView imageView = view.findViewById(R.id.action);
                if (imageView != null)
                    imageView.setImageDrawable(icon);
            }

            if(bindListener!=null)
                bindListener.onEvent(33138092, view);

            // Fires once per markIconPending call and needs an owner. Without an owner the flag
            // stays set.
            if(iconPending && owner!=null) {
                iconPending = false;
                owner.onEvent(5050527, view, position);
            }

        } catch (Exception e){ErrorLogger.log(e);}
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout as view type makes RecyclerView pass it back to onCreateViewHolder
        // as the resource to inflate.
        return layoutId;
    }

    @NonNull
    @Override
    public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, parent);

        // Setup runs only for this adapter's own layout. Any other view type is inflated bare.
        if (layoutId == this.layoutId) {
            if (clickListener != null && clickId != -1) {
                view.setOnClickListener(clickListener);
                view.setId(clickId);
                if (view.findViewById(R.id.action) != null)
                    BaseScreen.setTouchFeedback(view);
            }

            // With no explicit style, only the five corner layouts get automatic corners, and the
            // returned style is kept for later binds.
            if(styleRes==-1) {
                if(layoutId==R.layout.ios_row_label_text_action_corner_top || layoutId==R.layout.ios_row_desc_small_corner_top
                        || layoutId==R.layout.ios_row_label_text_action_bottom  || layoutId==R.layout.ios_row_desc_small_corner_bottom
                        || layoutId==R.layout.ios_row_label_text_action_corner_all)
                    styleRes = BaseScreen.setRowCornersAuto(view, layoutId);
            } else {
                BaseScreen.setRoundedBackground(view, QuarotiaDatabase.defaultColor, styleRes);
                // INVISIBLE rather than GONE hides the separator but keeps its space.
                if(styleRes == 1)
                    BaseScreen.applyVisibilityOf(View.INVISIBLE, view, R.id.separator);
            }


            // When showAction is true, the action view is set GONE. Because it is read only here,
            // it affects rows created afterwards.
            if(showAction)
                BaseScreen.applyVisibilityOf(View.GONE, view, R.id.action);

            // Lets the owner adjust the freshly inflated row, using the stored position.
            if(owner!=null)
                owner.onEvent(4445825, view, position);


            if (decorated)
                BaseScreen.setTouchFeedbackAll(view);
        }

        return new CollapsibleViewHolder(view);
    }

    /**
     * Only queues the owner's icon event for the next bind. It does not trigger a rebind itself.
     */
    public final void markIconPending() {
        iconPending = true;
    }

    /**
     * Only stores the style, with no notify. Binds use it through setRowCorners, and views created
     * later get it as their background style.
     */
    public final ActionRowAdapter withStyle(int style) {
        styleRes = style;
        return this;
    }

    public final void setBindListener(BaseScreen bindListener) {
        this.bindListener = bindListener;
    }

    public final void setDecorated(boolean decorated) {
        this.decorated = decorated;
    }

    public final ActionRowAdapter setShowAction(boolean showAction) {
        this.showAction = showAction;
        return this;
    }

    public final ActionRowAdapter setLabel(String label) {
        this.label = label;

        refresh();

        return this;
    }

    /**
     * The listener is attached in onCreateViewHolder, so calling this after the row view exists
     * does not wire that view.
     */
    public final ActionRowAdapter setClickListener(View.OnClickListener clickListener, int clickId) {
        this.clickListener = clickListener;
        this.clickId = clickId;
        return this;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final ActionRowAdapter setSecondText(String secondText) {
        this.secondText = secondText;

        refresh();

        return this;
    }

    /**
     * Codes without a case fall through the switch and are stored unchanged. This lets a layout
     * resource id pass straight through.
     */
    public final void resolveLayout(int layoutId) {
        switch(layoutId) {
            case 1:
                layoutId = R.layout.ios_row_title;
                break;
            case 10:
                layoutId = R.layout.ios_row_label_action;
                break;
            case 2:
                layoutId = R.layout.ios_row_label_text_action;
                break;
            case 3:
                layoutId = R.layout.ios_row_desc_small_corner_top;
                break;
            case 11:
                layoutId = R.layout.ios_row_desc_small_corner_top_start_end;
                break;
            case 6:
                layoutId = R.layout.ios_row_separator_data;
                break;
            case 4:
                layoutId = R.layout.ios_row_separator_full;
                break;
            case 9:
                layoutId = R.layout.ios_row_title_space;
                break;
        }

        this.layoutId = layoutId;
    }

    public final void setChecked(boolean checked) {
        updateChecked(checked, false);
    }

    /**
     * Stores the state and queues it for the next bind. animated is updated only while bound, so a
     * change made before the first bind uses the earlier animated value, false by default.
     */
    public final void updateChecked(boolean checked, boolean animated) {
        this.checked = checked;
        bindPending = true;

        if (bound) {
            try {
                this.animated = animated;
                notifyDataSetChanged();
            } catch (Exception e){ErrorLogger.log(e);}
        }
    }
}
