/*
 * Turns a name typed into the text input into a new action profile. addEntry opens the input with
 * this task as its listener, and onTextEntered checks the name. createProfile then stores the
 * profile in whichever layout the storage flags pick. Finally the owner's shared profile list,
 * adapter, selected index and spinner are updated, in that order.
 */
package exercises.actions;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;
import app.ui2.TextInputFragment;

import java.io.File;

/**
 * Adds a profile to the action editor: asks for a name, creates the profile where the current
 * storage keeps profiles, adds it to the spinner and selects it. Selecting it makes the editor
 * load and save its rows.
 */
public class EntryEditorTask implements TextInputFragment.InputListener {

	/**
	 * The dialog whose profile list, adapter, spinner and selection this task changes.
	 */
	private final ActionEditorDialog owner;

	public EntryEditorTask(ActionEditorDialog owner) {
		this.owner = owner;
	}

	public final void addEntry() {
		// The input starts with no text, and the typed name comes back through onTextEntered
		// because this task is its listener.
		new TextInputFragment(this, null, false).onClose();
	}

	/**
	 * Legacy profiles are named database sets; otherwise a profile is a folder in the actions
	 * directory, or (without the v2 flag) a name file in hint_profiles.
	 */
	private static void createProfile(String name) {
		if (QuarotiaDatabase.legacyMode) {
			// The first argument is used as the set's id, so the new set is keyed by the current
			// timestamp.
			QuarotiaDatabase.saveName(QuarotiaDatabase.getTimeStamp(), name);
		} else if (Preferences.isFlagSet("action_v2_mi680360126")) {
			File dir = new File(ActionStorage.getActionsDirectory(), name);
			// An existing folder of that name is kept and reused rather than created again.
			if (!dir.exists()) {
				dir.mkdir();
			}
		} else {
			// In this layout the profile is only an empty file whose name is the profile name.
			BaseScreen.writeText(new File(BaseScreen.getDirectory("hint_profiles"), name), "");
		}
	}

	@Override
	public void onTextEntered(String text) {
		try {
			String name = text == null ? "" : text.trim();
			// A blank name or one with a path separator cannot name a profile folder.
			if (name.length() == 0 || name.contains("/")) {
				return;
			}
			// A name already listed past the placeholder keeps its index and is only selected, so
			// nothing is stored twice.
			int index = owner.profiles.indexOf(name);
			if (index <= 0) {
				createProfile(name);
				owner.profiles.add(name);
				owner.profileAdapter.notifyDataSetChanged();
				// For an unknown name indexOf gives -1, so it is created and appended; with 4
				// entries after the add, the new index is 3.
				index = owner.profiles.size() - 1;
			}
			owner.selectedIndex = index;
			owner.profileSpinner.setSelection(index);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onDeleted() {
		// Not reached: the name input opens without its delete button (allowDelete is false),
		// and a name not yet entered has nothing stored to delete.
	}
}
