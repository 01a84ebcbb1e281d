/*
 * Drives drag-to-reorder for an ItemTouchHelper. Rows move only up or down, swiping is off, and a
 * row can only be dropped over a row of the same binding adapter. onMove records the adapter
 * positions without touching the data. clearView runs when the drag ends and reports the positions
 * once, either to the BaseScreen as an event or to the OnMoveListener, then resets both to -1.
 * Each constructor sets exactly one of activity and moveListener.
 */
package app.swipe;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;

public class SwipeCallback extends ItemTouchHelper.Callback
{
    private final OnMoveListener moveListener;
    private final BaseScreen activity;

    // Positions of the last move, reported once the drag ends
    private int fromPosition;
    private int toPosition;

    public SwipeCallback(BaseScreen activity)
    {
        this.activity = activity;
        this.moveListener = null;
    }



    public SwipeCallback(OnMoveListener moveListener)
    {
        this.moveListener = moveListener;
        activity = null;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // Positions are reported per adapter, so a row of another adapter (a header or space in a
        // ConcatAdapter) is no drop target.
        return current.getBindingAdapter() == target.getBindingAdapter();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
    {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);

        // Sends an event code with the two positions. A drag that never reached onMove reports the
        // -1 left by the previous reset, or 0 before any drag.
        if(activity != null) activity.onEvent(12336034, fromPosition, toPosition);

        if(moveListener != null)
        {
            moveListener.onMove(fromPosition, toPosition);
        }

        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,  RecyclerView.ViewHolder viewHolder)
    {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // The swipe flags are 0, so onSwiped is never triggered and its empty body is never
        // reached.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        fromPosition = viewHolder.getAdapterPosition();
        toPosition = target.getAdapterPosition();
        // Returning true tells ItemTouchHelper the move is accepted. The adapter is not changed
        // here.
        return true;
    }

    public static interface OnMoveListener
    {
        void onMove(int fromPosition, int toPosition);
    }
}
