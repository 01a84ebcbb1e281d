/*
 * Builds a new cycle for a section: the user picks its workout and rest seconds through
 * NumberSelectorDialog and an optional name through TextInputFragment. The pickers call back into
 * onSelected, onTextEntered and onDeleted, which keep the picked values in fields and echo them
 * into rootView, so onClose must have shown the layout first. On OK, submitCycle calls copyEntries
 * to make room at newCycleNumber, writes the picked values there with writeRange, then notifies
 * and calls onClose. When inserting above, the layout also shows the current cycle struck through
 * beside its new number.
 */
package advanced.cycle;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import app.tts.events.LongKeyMap;
import app.tts.events.ShadowDrawableBuilder;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;
import app.ui2.StringStore;
import app.ui2.TextInputFragment;

import com.zenmelin.workout.quarotia.R;

public class InsertCycleDialog extends QuarotiaWriter implements NumberSelectorDialog.SelectionListener, TextInputFragment.InputListener {
    /**
     * Name for the new cycle; null until text is entered, set back to null by onDeleted, and
     * passed to writeRange as it stands.
     */
    private String pendingTitle;
    private boolean isTop;
    /**
     * Picked seconds for the new cycle; both stay 0 unless onSelected sets them.
     */
    private int topWorkoutValue;
    private int topRestValue;
    private int cycleNumber;
    private int newCycleNumber;
    private final int sectionNumber;

    /**
     * isTop holds only when cycleAction is the insert-above id, and newCycleNumber is the number
     * the new cycle takes: inserting above cycle 3 gives 3, any other action on cycle 3 gives 4.
     */
    public InsertCycleDialog(LongKeyMap.ValueAcceptor listener, int sectionNumber, int cycleNumber, boolean allSets, int cycleAction) {
        super(listener, sectionNumber, allSets);
        this.isTop = cycleAction == R.id.cycle_insert_above;
        this.cycleNumber = cycleNumber;
        this.newCycleNumber = this.isTop ? cycleNumber : cycleNumber + 1;
        this.sectionNumber = sectionNumber;
    }

    private void submitCycle() {
        try {
            // Same value as newCycleNumber; inserting above cycle 3 calls copyEntries(true, 3, -1,
            // 4, 1) and then writes the picked values to cycle 3.
            int insertAfter = this.isTop ? this.cycleNumber : this.cycleNumber + 1;
            copyEntries(true, insertAfter, -1, 1 + insertAfter, 1);
            writeRange(this.newCycleNumber, this.topWorkoutValue, this.topRestValue, this.pendingTitle);
            notifyChanged();
            onClose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private static void strikeThrough(View view, int viewId) {
        try {
            TextView tv = view.findViewById(viewId);
            // OR-ing in the flag keeps any paint flags the view already had.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onTextEntered(String text) {
        this.pendingTitle = text;
        setTextString(this.rootView, this.isTop ? R.id.top_cycle_title : R.id.bottom_cycle_title, text);
    }

    @Override
    public final void onClose() {
        this.rootView = showLayout(R.layout.layout_advance_cycle_create);
        if (this.rootView != null) {
            setWidthScaled(this.rootView, R.id.cardview, 9, 10);

            setBackgroundById(this.rootView, R.id.cardview,
                    new ShadowDrawableBuilder(1, "757575", 6)
                            .addLayer(6, -1)
                            .build());
            if (this.isTop) {
                setBackgroundById(this.rootView, R.id.top_layout, makeRoundedBackground(0xffffffff, 1, 0xff43a047, 4));
                setClickListeners(R.id.interval_workout_layout_top, R.id.interval_rest_layout_top, R.id.top_cycle_title);
                applyVisibilityIds(View.VISIBLE, this.rootView, R.id.top_cycle_title);
                setTextAndDrawableOf(this.rootView, R.id.bottom_cycle,
                        getString(R.string.cycle) + " : " + this.newCycleNumber,
                        R.drawable.cycle_insert_change, 2);
                // The current cycle is shown under its old number struck through, and
                // bottom_cycle_new shows the number one higher that it will have after the insert.
                strikeThrough(this.rootView, R.id.bottom_cycle);
                setTextString(this.rootView, R.id.bottom_cycle_new, getString(R.string.cycle) + " : " + (1 + this.newCycleNumber));
                // The lower card shows the current cycle's stored times, read before anything is
                // written.
                setTextString(this.rootView, R.id.workoutValue_bottom, this.buffer.setTotalSeconds(AdvancedUtils.getWorkoutSeconds(this.sectionNumber, this.cycleNumber)).toString());
                setTextString(this.rootView, R.id.restValue_bottom, this.buffer.setTotalSeconds(AdvancedUtils.getRestSeconds(this.sectionNumber, this.cycleNumber)).toString());
                setBackgroundById(this.rootView, R.id.bottom_layout, makeRoundedBackground(0xffffffff, 1, 0xffe0e0e0, 4));
                setTextString(this.rootView, R.id.type, getString(R.string.insert_cycle_above) + " " + StringStore.textOrDefault(5, R.string.cycle) + " " + this.cycleNumber);
            } else {
                setTextAndDrawable(this.rootView, R.id.type, R.string.insert_cycle_below, R.drawable.cycle_create_bottom, 3);
            }
            setClickListeners(R.id.cancel, R.id.ok);
        }
    }

    @Override
    public void onSelected(MinSecTime interval) {
        try {
            // onClick stores the clicked layout id in buffer.none, and it comes back here to tell
            // the workout pick from any other.
            if (interval.none == R.id.interval_workout_layout_top) {
                this.topWorkoutValue = interval.totalSeconds();
                setTextString(this.rootView, R.id.workoutValue_top, interval.toString());
            } else {
                this.topRestValue = interval.totalSeconds();
                setTextString(this.rootView, R.id.restValue_top, interval.toString());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDeleted() {
        this.pendingTitle = null;
        setTextString(this.rootView, this.isTop ? R.id.top_cycle_title : R.id.bottom_cycle_title, "");
    }

    @Override
    public final void onClick(View v) {
        try {
            if (this.screenId != -1) {
                int viewId = v.getId();
                if (viewId == R.id.ok) {
                    submitCycle();
                } else if (viewId == R.id.top_cycle_title || viewId == R.id.bottom_cycle_title) {
                    new TextInputFragment(this, this.pendingTitle, true).onClose();
                } else if (viewId == R.id.cancel) {
                    onClose();
                } else {
                    // Maps a clicked interval layout to its value view; -1 means the view is none
                    // of the four interval layouts and the click does nothing.
                    int layoutId = viewId == R.id.interval_workout_layout_top ? R.id.workoutValue_top
                            : viewId == R.id.interval_rest_layout_top ? R.id.restValue_top
                            : viewId == R.id.interval_workout_layout_bottom ? R.id.workoutValue_bottom
                            : viewId == R.id.interval_rest_layout_bottom ? R.id.restValue_bottom
                            : -1;
                    if (layoutId != -1) {
                        // Tagging the shared buffer with the clicked id lets onSelected route the
                        // result; the buffer starts from the workout value only for the top
                        // workout layout and from the rest value for the other three.
                        this.buffer.none = viewId;
                        this.buffer.setTotalSeconds(viewId == R.id.interval_workout_layout_top ? this.topWorkoutValue : this.topRestValue);
                        new NumberSelectorDialog(this, this.buffer).onClose();
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
