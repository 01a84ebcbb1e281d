/*
 * Shows a card that sets a cycle beside the cycle just before it, with the workout time, rest time
 * and name of each, read through AdvancedUtils for the section held in index. Pressing OK calls
 * copyEntries with the earlier cycle, the given cycle and the earlier cycle again, then hands the
 * listener a LongKeyMap carrying the section's cycle count from getCycleCount. The view fields,
 * buffer, screenId and listener all come from QuarotiaWriter.
 */
package advanced.cycle;

import android.view.View;

import app.tts.events.LongKeyMap;
import app.tts.events.ShadowDrawableBuilder;
import app.ui2.ErrorLogger;
import app.ui2.StringStore;

import com.zenmelin.workout.quarotia.R;

public class ChangeCycleDialog extends QuarotiaWriter {
    private final int topCycle;
    private final int bottomCycle;

    /**
     * cycleNumber1 goes to the superclass and comes back as index, the section argument of every
     * AdvancedUtils call here; cycleNumber2 becomes the lower cycle and the one before it the
     * upper, so 3 gives top 2 and bottom 3.
     */
    public ChangeCycleDialog(LongKeyMap.ValueAcceptor listener, int cycleNumber1, int cycleNumber2, boolean allSets) {
        super(listener, cycleNumber1, allSets);
        this.bottomCycle = cycleNumber2;
        this.topCycle = cycleNumber2 - 1;
    }

    @Override
    public final void onClose() {
        this.rootView = showLayout(R.layout.layout_cycle_change);
        if (this.rootView != null) {
            setWidthScaled(this.rootView, R.id.cardview, 9, 10);
            setBackgroundById(this.rootView, R.id.cardview, new ShadowDrawableBuilder(1, "757575", 6)
                    .addLayer(6, -1)
                    .build());
            setTextString(this.rootView, R.id.top_cycle, StringStore.textOrDefault(5, R.string.cycle) + " : " + this.topCycle);
            setTextString(this.rootView, R.id.bottom_cycle, StringStore.textOrDefault(5, R.string.cycle) + " : " + this.bottomCycle);
            // The one shared buffer is set to each time in turn and turned into text at once, so
            // each toString runs before the next setTotalSeconds replaces the value.
            setTextString(this.rootView, R.id.workoutValue_top, this.buffer.setTotalSeconds(AdvancedUtils.getWorkoutSeconds(this.index, this.topCycle)).toString());
            setTextString(this.rootView, R.id.restValue_top, this.buffer.setTotalSeconds(AdvancedUtils.getRestSeconds(this.index, this.topCycle)).toString());
            setTextString(this.rootView, R.id.top_cycle_title, AdvancedUtils.getQuarotiaName(this.index, this.topCycle));
            setTextString(this.rootView, R.id.workoutValue_bottom, this.buffer.setTotalSeconds(AdvancedUtils.getWorkoutSeconds(this.index, this.bottomCycle)).toString());
            setTextString(this.rootView, R.id.restValue_bottom, this.buffer.setTotalSeconds(AdvancedUtils.getRestSeconds(this.index, this.bottomCycle)).toString());
            setTextString(this.rootView, R.id.bottom_cycle_title, AdvancedUtils.getQuarotiaName(this.index, this.bottomCycle));
            setClickListeners(R.id.cancel, R.id.ok);
        }
    }

    @Override
    public final void onClick(View v) {
        try {
            // Clicks do nothing while screenId is -1; otherwise every click, OK or not, ends with
            // a call to onClose.
            if (this.screenId != -1) {
                if (v.getId() == R.id.ok) {
                    copyEntries(false, this.topCycle, this.bottomCycle, this.topCycle, Integer.MIN_VALUE);
                    this.listener.accept(LongKeyMap.forKey(1533177135630L)
                            .put(1489421371295L, AdvancedUtils.getCycleCount(this.index)));
                }
                onClose();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
