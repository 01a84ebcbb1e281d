/*
 * Lets the user pick one named entry for a slot, or none, and add or rename entries. The
 * constructor fills only the fixed rows. onClose shows the layout and calls runInBackground, whose
 * onBackgroundWork reads the names from the database, rebuilds the adapters and posts this
 * Runnable so run refreshes the list. Clicks come back through onEvent: choosing a row stores it
 * at once with setAllSets, and events 12750344 and 30450455 reload the list. When SettingsScreen
 * opens this screen, the exerciseId argument is that screen's row index.
 */
package app.quarotia.sets;

import android.database.Cursor;
import android.view.View;

import app.rows.ActionRowAdapter;
import app.rows.ChoiceAdapter;
import app.rows.LabelPairAdapter;
import app.rows.Slot;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class NamePickerScreen extends BaseScreen implements Runnable {

    private final BaseScreen parentScreen;
    /**
     * Heading row for the list; the same title string is built again for choiceList in the
     * constructor.
     */
    private final LabelPairAdapter applyRow = new LabelPairAdapter(getString2(R.string.apply_to), formatString(R.string.x_profile, getString2(R.string.action)));
    private final ActionRowAdapter optionRow = new ActionRowAdapter("", 2, 3);
    private final ChoiceAdapter<Integer> choiceList;

    /**
     * Id of the checked entry, with -1 meaning none. A reload resets it to -1 when no stored name
     * has that id.
     */
    private int selectedId;
    private final int exerciseId;

    public NamePickerScreen(BaseScreen parent, int selectedId, int exerciseId) {
        screenTag = 25962572;

        parentScreen = parent;
        this.selectedId = selectedId;
        this.exerciseId = exerciseId;

        // CHOICE LIST
        final String title = formatString(R.string.x_profile, getString2(R.string.action));
        choiceList = new ChoiceAdapter<>(this, title,true, true);
        choiceList.setLimit(0);
        choiceList.setFlags(0);

        optionRow.setLabel(QuarotiaDatabase.formatSet(exerciseId))
                .setShowAction(true)
                .setSecondText(QuarotiaDatabase.getNameOf(selectedId));

        setPreviousScreen(parent, this);
    }

    @Override
    public final void onBackgroundWork() {
        try {
            final Cursor cursor = QuarotiaDatabase.queryNames();

            choiceList.clearItems();
            // NONE
            choiceList.addItem(getString2(R.string.none), -1 == selectedId, -1);

            if (cursor != null) {
                boolean checked = false;

                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(0);
                    final String text = cursor.getString(1);

                    // checked records whether the current selection still exists; for example,
                    // selectedId 7 with no row whose id is 7 leaves none selected after the loop.
                    if (selectedId == id) {
                        checked = true;
                    }
                    choiceList.addItem(text, id == selectedId, id);
                }
                choiceList.updateRange();

                // This runs only when the cursor is not null; with a null cursor selectedId keeps
                // its old value.
                if (!checked) {
                    selectedId = -1;
                }
                cursor.close();
            }

            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addAdapter(applyRow);
            addAdapter(optionRow);
            addAdapter(null);
            addAdapter(choiceList);

            // The adapters are rebuilt here in the background, and the refresh itself runs later
            // in run on the handler's thread.
            handler.post(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void openEditor(Slot<Integer> slot) {
        try {
            final int id = slot.getValue();
            // The none entry (-1) has no editor, so only real ids open SetListScreen.
            if (id >= 0) {
                new SetListScreen(this, id).onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int code, Object... args) {

        try {
            hideKeyboard(rootView);

            if (code == 12750344) {
                final String name = (String) args[0];
                final int id = (Integer) args[1];
                // An id of -1 marks a new entry, which gets a timestamp as its id. When the saved
                // entry is the selected one, the parent receives 26170013 with that id before the
                // list reloads.
                QuarotiaDatabase.saveName(id != -1 ? id : QuarotiaDatabase.getTimeStamp(), name);
                if (selectedId != -1 && id == selectedId) {
                    parentScreen.onEvent(26170013, id);
                }
                runInBackground();

            } else if (code == 31830894) {
                final Slot<Integer> slot = choiceList.getLastClicked();
                // A pick takes effect immediately: the choice is written and the option row shows
                // its text, with no confirm step.
                selectedId = slot.getValue();
                QuarotiaDatabase.setAllSets(exerciseId, selectedId);
                optionRow.setSecondText(slot.text);

            } else if (code == 31842635) {
                openEditor(choiceList.getLastClicked());

            } else if (code == 30450455) {
                runInBackground();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView == null) {
            clearReturnScreen(parentScreen);
            return;
        }

        setNavigationTitleOnly(this, null);
        setupRecyclerList(false);
        runInBackground();
    }

    @Override
    public void onClick(View v) {

        try {
            final int id = v.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                // The parent receives 30450455 so it reloads its own rows.
                parentScreen.onEvent(30450455);
                onClose();

            } else if (id == R.id.add) {
                // New entries also get a timestamp id, the same rule onEvent uses when saving with
                // id -1.
                new SetListScreen(this, QuarotiaDatabase.getTimeStamp()).onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {
        refreshAdapter();
    }
}
