/*
 * Lets the user choose an integer value from an ordered database query shown in a ChoiceAdapter,
 * and reports the chosen value to the parent when leaving. Tapping an entry stores it as the last
 * round and retitles the navigation bar. Adding or renaming an entry opens a TextInputScreen,
 * whose result returns through onEvent as a name and slot. Loading follows the same pattern as
 * other screens: onBackgroundWork fills the adapters, then posts this runnable to refresh.
 */
package app.sound;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.TextInputScreen;
import app.rows.ChoiceAdapter;
import app.rows.Slot;
import app.ui2.ErrorLogger;

public class ValuePickerScreen extends BaseScreen implements Runnable {

    /**
     * Value of the chosen entry; it is sent to the parent and used for the navigation title.
     */
    private int currentValue;

    private final BaseScreen parent;

    private final ChoiceAdapter<Integer> valuePicker;

    private final String title;

    public ValuePickerScreen(BaseScreen parent, int currentValue) {
        this.screenTag = 17557185;
        this.title = getStringFormat(R.string.x_profile, R.string.sound);

        this.parent = parent;

        this.currentValue = currentValue;
        this.valuePicker = new ChoiceAdapter<>(this, title, true, true);
        this.valuePicker.setMedianStyle(1);
        this.valuePicker.setFlags(0);
        this.valuePicker.setDragEnabled(true);
        this.valuePicker.setLimit(0);
    }

    /**
     * Sent on ok or back; the parent receives the event code with currentValue.
     */
    private void notifyParent() {
        parent.onEvent(
                17559459,
                currentValue);
    }

    /**
     * Persists the value and shows its timer name in the navigation bar; failures are only logged.
     */
    private void applyValue(int value) {
        try {
            QuarotiaDatabase.setLastRound(value);
            setNavigationBack(this, QuarotiaDatabase.getTimerName(value));
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onBackgroundWork() {
        try {
            // The current value is passed in so that the matching entry is loaded checked.
            valuePicker.loadCursorChecked(QuarotiaDatabase.queryOrdered(), currentValue,false, 0, 0);

            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();

            addBlankRow();
            listAdapter.addAdapter(valuePicker);

            handler.post(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int code, Object... args) {
        // A TextInputScreen result. A null slot means a new entry: it gets a fresh timestamp
        // value, becomes current, and the list reloads. A named existing slot is renamed in place
        // without reloading.
        if(code == 12750344) {
            String name = (String) args[0];
            Slot slot = (Slot) args[1];

            if (slot == null) {
                int timestamp = QuarotiaDatabase.currentTimeStamp(17636570);
                currentValue = timestamp;
                QuarotiaDatabase.setNote(name, timestamp);
                applyValue(timestamp);
            } else {
                Integer value = (Integer) slot.getValue();
                QuarotiaDatabase.setNote(name, value);

                if (name != null) {
                    valuePicker.updateSlotName(name,slot);
                    return;
                }
            }

            this.runInBackground();
        }
        else if (code == 31842635) {
            // Rename request: reopens text input with the last clicked slot's text.
            Slot slot = valuePicker.getLastClicked();

            new TextInputScreen(this,
                    -1,
                    title,
                    slot.text,
                    slot, true)
                    .onClose();
        }
        else if (code == 31830894) {

            // Entry tapped: its value becomes current and is applied at once.
            Slot slot = valuePicker.getLastClicked();
            int timerType = (Integer) slot.getValue();

            currentValue = timerType;
            applyValue(timerType);
        }
    }

    @Override
    public void onClose() {
        if((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setNavigationTitleBack(this, null, QuarotiaDatabase.getTimerName(currentValue));

            setupRecyclerList(false);
            this.runInBackground();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewId = view.getId();

            // Both ok and the back title report the value before closing.
            if (viewId == R.id.ok || viewId == R.id.navigation_bar_title_back) {
                notifyParent();
                onClose();
            } else if (viewId == R.id.add) {
                new TextInputScreen(this,
                        -1,
                        title,
                        "",
                        null, false)
                        .onClose();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs on the handler after background loading to refresh the list.
     */
    @Override
    public void run()
    {
        try {
            refreshAdapter();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
