/*
 * Shows a prompt that names a setting by its string resource, in parentheses, and offers three
 * buttons. One opens AdvancedScreen, one opens a TimeEditor for the same label and values, and
 * cancel only closes the dialog. The label resource and values are fixed at construction and
 * reused by every click.
 */
package advanced.cycle;

import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;
import app.ui2.StringStore;
import app.ui2.TimeEditor;

public class AdvancedAskDialog extends BaseScreen {
    private final int labelRes;
    private final int[] values;

    @Override
    public final void onClose() {
        ViewGroup group = showLayout(R.layout.layout_advanced_ask);
        this.rootView = group;
        if (group != null) {
            setTextString(group, R.id.replace_advanced_target, "(" + StringStore.textFor(this.labelRes) + ")");
            setupCard(this.rootView);
            setClickListeners(R.id.go_to_advanced, R.id.replace_advanced, R.id.cancel);
        }
    }

    public AdvancedAskDialog(int label, int[] values) {
        this.labelRes = label;
        this.values = values;
    }

    @Override
    public final void onClick(View view) {
        try {
            // Clicks are ignored while screenId is -1.
            if (this.screenId != -1) {
                int clickedId = view.getId();
                // The dialog's own onClose runs first for every button, cancel included, before
                // any next screen is opened.
                onClose();
                if (clickedId == R.id.go_to_advanced) {
                    AdvancedScreen screen = new AdvancedScreen();
                    screen.onClose();
                } else if (clickedId == R.id.replace_advanced) {
                    // The record id stays -1 unless the label is the preparation string; then it
                    // is the key that AdvancedUtils.getBetweenRest reads.
                    long recordId = -1;
                    if (this.labelRes == R.string.preparation) {
                        recordId = 1471272917789L;
                    }
                    TimeEditor editor = new TimeEditor(this.labelRes, this.values, recordId);
                    editor.onClose();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
