/*
 * Hides and shows a RecyclerView row by changing its visibility and setting its layout height to
 * zero or back, with an optional animated height change. setShown does the instant switch: it
 * caches the row's LayoutParams on first use and, when auto height is off, remembers the expanded
 * height before hiding. setShownAnimated measures the row and starts a ValueAnimator, and
 * onAnimationUpdate writes each value into those same cached LayoutParams. The visible flag holds
 * the last requested state, so repeated calls with the same state do nothing.
 */
package app.swipe;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CollapsibleViewHolder extends RecyclerView.ViewHolder implements ValueAnimator.AnimatorUpdateListener
{
    /**
     * Cached params of itemView, filled by the first setShown or animated call. While it is null,
     * setVisibilityInternal always applies the visibility to the view.
     */
    private RecyclerView.LayoutParams layoutParams = null;
    /**
     * Height restored on show when autoHeight is false, and the full height of the animation. 0
     * means not yet measured, so it is read from the view the next time it is needed.
     */
    private int expandedHeight            = 0;
    private boolean autoHeight            = true;
    /**
     * Last requested shown state. setShown and setShownAnimated compare against it to skip calls
     * that change nothing.
     */
    private boolean visible               = true;
    public  boolean expanded              = false;

    public CollapsibleViewHolder(View itemView)
    {
        super(itemView);
    }

    public final void setAutoHeight(boolean t)
    {
        autoHeight = t;
    }

    /**
     * Only View.VISIBLE counts as shown. With override false the view is touched only before
     * layoutParams is cached, so after setShown has run just the flag changes and the zero-height
     * hiding stays in place.
     */
    public final void setVisibilityInternal(int val, boolean override) {
        try {
            visible = (val == View.VISIBLE);
            if (override) itemView.setVisibility(val);
            else if (layoutParams == null) itemView.setVisibility(val);
        }
        catch (Exception e){ app.ui2.ErrorLogger.log(e); }
    }

    public void setShown(boolean shown)
    {
        if(shown != visible)
        {
            visible = shown;

            try {

                if (layoutParams == null)
                    layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                if (shown) {
                    if (itemView.getVisibility() != View.VISIBLE) {
                        itemView.setVisibility(View.VISIBLE);

                        // The row is resized by WRAP_CONTENT, or else given the remembered height,
                        // which is still 0 if it was never measured.
                        if (autoHeight)
                            layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                        else
                            layoutParams.height = expandedHeight;

                        itemView.setLayoutParams(layoutParams);
                    }
                } else {
                    if (itemView.getVisibility() != View.GONE) {
                        if (!autoHeight) {
                            // Remember the view height before it is hidden
                            if (expandedHeight == 0) {
                                expandedHeight = itemView.getHeight();
                                // if unable to measure, try to use explicit height if set by
                                // layout xml
                                if (expandedHeight == 0)
                                    expandedHeight = layoutParams.height;
                            }
                        }

                        itemView.setVisibility(View.GONE);

                        // The height is set to 0 and reapplied through setLayoutParams, so the
                        // list gives the row no space; the show branch later overwrites it.
                        layoutParams.height = 0;
                        itemView.setLayoutParams(layoutParams);
                    }
                }
            }
            catch(Exception e){ app.ui2.ErrorLogger.log(e); }
        }

    }

    /**
     * Unlike setShown, this method sets visible only in the animated branch. The instant branch
     * leaves the flag alone so that setShown can still see the change.
     */
    public void setShownAnimated(boolean shown, boolean animated)
    {
        if(shown != visible)
        {
            try
            {
                if (animated) {
                    visible = shown;

                    if (layoutParams == null)
                        layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                    ValueAnimator animator = null;

                    if (shown) {
                        // Remember the view height before animating
                        if (expandedHeight == 0)
                            expandedHeight = itemView.getHeight();

                        // A row that has no measured height yet gets no animator and falls through
                        // to the instant path below.
                        if (expandedHeight != 0)
                            animator = ValueAnimator.ofInt(0, expandedHeight);

                        // Showing makes the view visible before the first frame, so the growth
                        // from height 0 can be seen.
                        if (animator != null && itemView.getVisibility() != View.VISIBLE)
                            itemView.setVisibility(View.VISIBLE);

                    } else {
                        // Remember the view height before animating
                        if (expandedHeight == 0)
                            expandedHeight = itemView.getHeight();

                        if (expandedHeight != 0)
                            animator = ValueAnimator.ofInt(expandedHeight, 0);
                    }

                    if (animator == null) {
                        // visible was already set to shown above. Resetting it to the old value
                        // lets setShown see a change and perform the instant switch.
                        visible = !shown;
                        setShown(shown);
                    }
                    else {
                        animator.addUpdateListener(this);
                        animator.setDuration(250);
                        animator.start();
                    }
                } else
                    setShown(shown);
            }
            catch(Exception e){ app.ui2.ErrorLogger.log(e); }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        try
        {
            // layoutParams was cached before the animator started, so each frame writes the
            // animated int straight into it.
            layoutParams.height = (Integer) animation.getAnimatedValue();
            itemView.setLayoutParams(layoutParams);
        }
        catch(Exception e){ app.ui2.ErrorLogger.log(e); }
    }
}
