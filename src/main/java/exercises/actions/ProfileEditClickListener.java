/*
 * Renames an action profile from the editor. onClick remembers the selected name in editedName and
 * opens the input prefilled with it. onTextEntered checks the new name, and then renameProfile
 * moves every folder, file, database name and setting tied to the old name. After that the owner's
 * list, adapter and current profile name are updated. The input's delete button hands off to a
 * confirmation dialog on the owner.
 */
package exercises.actions;

import android.content.Context;
import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import advanced.cycle.AdvancedUtils;
import app.tts.events.ConfirmDeletionDialog;
import app.ui2.ErrorLogger;
import app.ui2.TextInputFragment;
import app.voice.VoiceStore;

import java.io.File;

/**
 * The edit button beside the profile spinner: renames the selected profile, or (through the
 * input's delete button) asks to delete it as the editor's delete button does.
 */
public class ProfileEditClickListener implements View.OnClickListener, TextInputFragment.InputListener {

	private final ActionEditorDialog owner;
	/**
	 * Name under edit; it is set on click and replaced after a rename, so a later rename starts
	 * from the current name.
	 */
	private String editedName;

	public ProfileEditClickListener(ActionEditorDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Index 0 is the placeholder entry, which has no name to edit.
		if (owner.selectedIndex > 0 && owner.selectedIndex < owner.profiles.size()) {
			editedName = owner.profiles.get(owner.selectedIndex);
			new TextInputFragment(this, editedName, true).onClose();
		}
	}

	private static void renameFile(File from, File to) {
		// Does nothing when the source is gone or the target already exists, so one profile's
		// files never overwrite another's.
		if (from.exists() && !to.exists()) {
			from.renameTo(to);
		}
	}

	/** Moves the files of one private folder into another and removes the old folder. */
	private static void movePrivateDir(String from, String to) {
		File oldDir = BaseScreen.activity.getDir(from, Context.MODE_PRIVATE);
		File[] files = oldDir.listFiles();
		// listFiles gives null for an unreadable folder; the target folder is only opened when
		// there is something to move.
		if (files != null && files.length > 0) {
			File newDir = BaseScreen.activity.getDir(to, Context.MODE_PRIVATE);
			for (File f : files) {
				renameFile(f, new File(newDir, f.getName()));
			}
		}
		// File.delete removes only an empty folder, so a folder still holding a file that could
		// not be moved stays in place.
		oldDir.delete();
	}

	/** Renames everything stored under the profile name, then every reference to it. */
	private static void renameProfile(String oldName, String newName) {
		if (QuarotiaDatabase.legacyMode) {
			int id = QuarotiaDatabase.findIdByName(oldName);
			// -1 is treated as no set with that name, and then no set is renamed.
			if (id != -1) {
				QuarotiaDatabase.saveName(id, newName);
			}
		} else {
			// Both storage layouts and the private folder are renamed, since the profile may exist
			// in any of them; each rename is skipped when its source is missing.
			renameFile(new File(ActionStorage.getActionsDirectory(), oldName), new File(ActionStorage.getActionsDirectory(), newName));
			File names = BaseScreen.getDirectory("hint_profiles");
			renameFile(new File(names, oldName), new File(names, newName));
			movePrivateDir(oldName, newName);
		}
		// Image and voice folders named after the profile are renamed in every mode; a null
		// directory is skipped.
		File images = WorkoutTimer.getDirectory("act_img_20151228");
		if (images != null) {
			renameFile(new File(images, oldName), new File(images, newName));
		}
		File voices = VoiceStore.getVoiceDir();
		if (voices != null) {
			renameFile(new File(voices, oldName), new File(voices, newName));
		}

		int sets = QuarotiaDatabase.getSetsCount();
		// Sets are numbered 1 to getSetsCount inclusive, and every set whose hint is the old name
		// is pointed at the new one.
		for (int i = 1; i <= sets; i++) {
			if (oldName.equals(AdvancedUtils.getHint(i))) {
				AdvancedUtils.setHint(i, newName);
			}
		}
		// When the timer's active profile is the renamed one, both the live value and the saved
		// hint_profile setting follow it.
		if (oldName.equals(WorkoutTimer.soundDir)) {
			WorkoutTimer.soundDir = newName;
			WorkoutTimer.currentSettings().saveString("hint_profile", newName);
		}
	}

	@Override
	public void onTextEntered(String text) {
		try {
			String name = text == null ? "" : text.trim();
			// Refuses a blank name, one with a path separator, an unchanged name and a name
			// already listed, so a rename never merges two profiles.
			if (editedName == null || name.length() == 0 || name.contains("/")
					|| name.equals(editedName) || owner.profiles.contains(name)) {
				return;
			}
			renameProfile(editedName, name);
			int index = owner.profiles.indexOf(editedName);
			// Index 0 is the placeholder and -1 means not listed; in neither case is a list entry
			// replaced.
			if (index > 0) {
				owner.profiles.set(index, name);
				owner.profileAdapter.notifyDataSetChanged();
			}
			// Keeps the owner's current profile name in step when the renamed profile is the one
			// open.
			if (editedName.equals(owner.profileName)) {
				owner.profileName = name;
			}
			editedName = name;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onDeleted() {
		// Nothing is deleted here; the dialog built on the owner asks first.
		new ConfirmDeletionDialog(owner).onClose();
	}
}
