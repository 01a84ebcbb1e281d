/*
 * Shows a multi-select list of five numbered steps, each with its stored enabled state, and writes
 * a step's new state to QuarotiaDatabase as soon as its row is clicked. onClose shows the generic
 * layout, fills the adapter and refreshes. If the layout cannot be shown, control returns to the
 * parent instead.
 */
package app.playlist;

import android.view.View;

import app.rows.ChoiceAdapter;
import app.rows.Slot;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class ApplySettingsScreen extends BaseScreen {

    private final ChoiceAdapter<Integer> options;
    private final BaseScreen parent;

    private void addOptions(){
        // The step numbers are fixed and skip 3 and 4. Each number is also the value kept in its
        // slot, so a click can pass it straight to setCurrentFlag.
        int[] flag = new int[]{0,1,2,5,6};
        for(int i=0; i<flag.length; i++){
            int f = flag[i];
            options.addItem(QuarotiaDatabase.getStepName(f),QuarotiaDatabase.isEnabledTrue(f),f);
        }
        options.updateRange();
    }

    public ApplySettingsScreen(BaseScreen parent) {
        options = new ChoiceAdapter<>(this, false);
        // Switched off at construction, before addOptions adds any row.
        options.disableSingleSelect();

        screenTag = 27838797;
        this.parent = parent;
        setPreviousScreen(parent, this);
    }

    @Override
    public void onEvent(int reason, Object... args) {
        switch (reason) {
            // from options
            case 31830894 :
                try{
                    Slot<Integer> i = options.getLastClicked();
                    // Passes the clicked slot's step number and its checked flag. If
                    // getLastClicked returns null, the resulting NullPointerException is caught
                    // and logged below.
                    QuarotiaDatabase.setCurrentFlag(27842475, i.getValue(), i.flag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
        }
    }

    @Override
    public void onClose() {
        if ((rootView = showLayout(R.layout.ios_generic_layout)) != null) {

            setNavigationTitleOnly(this, getString2(R.string.apply_to));
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

            addOptions();

            addBlankRow();
            addRow(options);
            refreshAdapter();
        } else {
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if(id == R.id.ok || id == R.id.navigation_bar_title_back)
            {
                // The parent hears of the change before this screen calls onClose.
                parent.onEvent(27852087);
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
