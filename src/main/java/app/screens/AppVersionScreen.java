/*
 * Lets the user choose between the new and the classic interface. The saved flag is read once in
 * the constructor and kept as initialNewVersion, while newVersion follows the choice list through
 * onEvent. On ok an unchanged choice just lays the screen out again; a changed one asks for a
 * restart, and confirming stores the flag and recreates the activity.
 */
package app.screens;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.ChoiceAdapter;
import app.ui2.ErrorLogger;

public class AppVersionScreen extends BaseScreen {

    private final BaseScreen parent;
    private final ChoiceAdapter<Boolean> versionToggle;
    private final boolean initialNewVersion;
    private boolean newVersion;

    public AppVersionScreen(BaseScreen parent) {
        this.newVersion = QuarotiaDatabase.loadNewUiFlag();
        screenTag = 19877916;
        this.initialNewVersion = newVersion;
        this.parent = parent;
        setPreviousScreen(parent, this);
        versionToggle = new ChoiceAdapter<>(this, getString2(R.string.version), true, false);
    }

    @Override
    public void onEvent(int id, Object... obj) {
        // Sent when a choice is tapped: the tapped item's value becomes the pending choice, so
        // tapping classic sets newVersion to false.
        if(id == 31830894) {
            try {
                newVersion = (Boolean) versionToggle.getLastClicked().getValue();
            } catch (Exception e) { ErrorLogger.log(e); }
        }
    }

    @Override
    public void onClose() {
        // The layout follows the interface now running, not the pending choice.
        rootView = showLayout((QuarotiaDatabase.newUi)? R.layout.ios_generic_layout
                : R.layout.ios_generic_classic_layout);
        if(rootView != null) {
            setNavigationTitleOnly(this, getString2(R.string.app));
            // The two items carry opposite values and opposite check states, so exactly one of
            // them is checked.
            versionToggle.addItemRes(R.string.new_version, newVersion, true);
            versionToggle.addItemRes(R.string.classic, !newVersion, false);
            versionToggle.updateRange();
            addBlankRow();
            addRow(versionToggle);
            reloadList(true);
        }else{
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if(id == R.id.ok) {
                if (initialNewVersion != newVersion) {
                    showActionSheetWithTitle(rootView, getString2(R.string.note_notice),
                            getString2(R.string.restart_the_app), R.id.layouts_container, this);
                }else{
                    onClose();
                }
            }else if(id == R.id.cancel) {
                onClose();
            }else if(id == R.id.action_cancel) {
                // Cancelling the restart sheet puts both the field and the two check marks back to
                // the saved value.
                newVersion = initialNewVersion;
                versionToggle.setCheckedAt(0, newVersion);
                versionToggle.setCheckedAt(1, !newVersion);
                versionToggle.notifyDataSetChanged();
            }else if(id == R.id.action_ok) {
                resetTab();
                QuarotiaDatabase.setNewUi(newVersion);
                activity.recreate();
            }
        }catch(Exception e){ErrorLogger.log(e);}
    }
}
