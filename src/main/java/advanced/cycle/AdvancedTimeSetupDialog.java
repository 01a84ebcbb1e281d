/*
 * Shows a four-picker time editor for one quarotia and cycle, pre-filled from a MinSecTime, and
 * reports the chosen time through a NumberSelectorDialog.SelectionListener. onClose builds the
 * layout, fills the pickers and labels and registers the click handlers. onClick turns the picker
 * values back into a MinSecTime on ok and passes other controls to the QuarotiaTimerView base.
 * getVariant gives the base the current total in seconds. The pickers array is filled only in
 * onClose; before that getVariant logs the failure and returns 0.
 */
package advanced.cycle;

import android.view.View;
import android.widget.NumberPicker;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaTimerView;

import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;

public class AdvancedTimeSetupDialog extends QuarotiaTimerView {
    private NumberSelectorDialog.SelectionListener listener;
    private MinSecTime timing;
    private final int quarotiaNumber;
    private final int cycleNumber;
    /**
     * Copied from timing.none because the four pickers cannot hold it; onClick puts it back on the
     * result.
     */
    private final int noneValue;
    private final NumberPicker[] pickers = new NumberPicker[4];

    @Override
    protected int getVariant() {
        try {
            // Reads the pickers in the reverse of the order onClose fills them, so an unchanged
            // dialog yields the time it was given.
            return new MinSecTime(this.pickers[3].getValue(), this.pickers[2].getValue(), this.pickers[1].getValue(), this.pickers[0].getValue()).totalSeconds();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0;
        }
    }

    public AdvancedTimeSetupDialog(NumberSelectorDialog.SelectionListener listener, MinSecTime timing, int quarotiaNumber, int cycleNumber, int typeId, int variant) {
        super(variant, quarotiaNumber, cycleNumber, typeId, true);
        this.listener = listener;
        this.noneValue = timing.none;
        this.timing = timing;
        this.quarotiaNumber = quarotiaNumber;
        this.cycleNumber = cycleNumber;
    }

    @Override
    public final void onClose() {
        this.rootView = showLayout(R.layout.layout_advanced_timesetup);
        if (this.rootView != null) {
            int[] digits = this.timing.digits();
            this.pickers[0] = (NumberPicker) this.rootView.findViewById(R.id.n1);
            this.pickers[1] = (NumberPicker) this.rootView.findViewById(R.id.n2);
            this.pickers[2] = (NumberPicker) this.rootView.findViewById(R.id.n3);
            this.pickers[3] = (NumberPicker) this.rootView.findViewById(R.id.n4);
            // Pickers are filled from the last digit backwards; even positions hold tens (0-5), odd ones units (0-9).
            int digitIndex = digits.length - 1;
            // Example: digits {0, 1, 3, 0} put 0 in pickers[0], 3 in pickers[1], 1 in pickers[2]
            // and 0 in pickers[3]; getVariant and onClick then pass 0, 1, 3, 0 to MinSecTime.
            int i = 0;
            while (i < digits.length) {
                NumberPicker picker = this.pickers[i];
                // The range is set before the value, and NumberPicker keeps setValue within that
                // range.
                picker.setMaxValue(i % 2 == 0 ? 5 : 9);
                picker.setMinValue(0);
                picker.setDescendantFocusability(393216);
                picker.setValue(digits[digitIndex]);
                i++;
                digitIndex--;
            }
            setBackgroundById(this.rootView, R.id.layouts, makeRoundedBackground(-1, 1.2f, -1, 4.0f));
            setBackgroundById(this.rootView, R.id.footer, makeDrawable(-328966, 0.0f, 16777215, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 4.0f, 4.0f, 4.0f, 4.0f}));
            setBackgroundById(this.rootView, R.id.title_layout, makeDrawable(-1118482, 0.0f, 16777215, new float[]{4.0f, 4.0f, 4.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f}));
            refreshMode();
            updateTtsButton();
            updateAdvancedToggle();
            setTextResource(this.rootView, com.google.android.gms.auth.api.R.id.title, this.stageId);
            appendText(this.rootView, R.id.apply_to, ": ");
            // Quarotia 0 shows the all label; any other number is formatted into the quarotia
            // label.
            setTextString(this.rootView, R.id.apply_to_quarotia, this.quarotiaNumber == 0 ? QuarotiaDatabase.getAllLabel(32462782) : QuarotiaDatabase.formatLabel(28432051, this.quarotiaNumber));
            // With a single cycle the cycle label gets no text and its visibility is changed
            // instead.
            if (AdvancedUtils.getCycleCount(this.quarotiaNumber) == 1) {
                applyVisibilityIds(8, this.rootView, R.id.apply_to_cycle);
            } else {
                setTextString(this.rootView, R.id.apply_to_cycle, QuarotiaDatabase.formatLabel(28262251, this.cycleNumber));
            }
            setClickListeners(R.id.ok, R.id.text_to_speach, R.id.cancel, R.id.learn_more_about, R.id.timer_advanced);
        } else {
            // When showLayout returns null, the timer is cancelled instead of building the view.
            cancelTimer();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewId = view.getId();
            if (viewId == R.id.ok) {
                // State is persisted before the listener is notified; the result gets noneValue
                // because the MinSecTime constructor takes only the four digits.
                persistState();
                MinSecTime result = new MinSecTime(this.pickers[3].getValue(), this.pickers[2].getValue(), this.pickers[1].getValue(), this.pickers[0].getValue());
                result.none = this.noneValue;
                if (this.listener != null) {
                    this.listener.onSelected(result);
                }
            } else if (viewId != R.id.cancel) {
                super.onControlClick(viewId);
                return;
            }
            onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
