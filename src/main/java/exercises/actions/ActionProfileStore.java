/*
 * Keeps hint profiles in app-private directories for the path where the v2 preference flag is off.
 * saveProfileHints writes a profile's row hints and registers its name, and listProfileNames lists
 * the registered names.
 */
package exercises.actions;

import android.content.Context;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import exercises.actions.ActionEditorDialog.ActionRow;

import java.io.File;
import java.util.List;

public class ActionProfileStore {
	/**
	 * Appends every non-null entry of the storage directory to list. Returns the 1-based index of
	 * actionDirName, or 0 when it is absent or listing fails; for example, names a, b with
	 * actionDirName b give 2.
	 */
	static final int listProfileNames(List<String> list, String actionDirName, String storageDir) {
		int currentProfileSelection = 0;
		int currentIndex = 0;

		try {
			String names[] = getProfileDir(storageDir, false).list();

			if (names != null)
			for (int i = 0; i < names.length; ++i) {
				if (names[i] != null) {
					list.add(names[i]);
					if (names[i].equals(actionDirName)) {
						currentIndex = currentProfileSelection + 1;
					}
				}
				currentProfileSelection++;
			}
		} catch (Exception e) {
		}
		
		return currentIndex;
	}

	/**
	 * Never creates the directory when createIfNotExists is false, and returns null on any
	 * exception.
	 */
	private static final File getProfileDir(String storageDir, boolean createIfNotExists) {
		try {
			File rootDirectory = BaseScreen.activity.getDir(storageDir, Context.MODE_PRIVATE);			
			if (rootDirectory != null && !rootDirectory.exists() && createIfNotExists) {
				rootDirectory.mkdir();
			}
			return rootDirectory;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Only non-empty descriptions are written, to files named 1 to n, so files left from rows that
	 * are now empty stay on disk. The name also becomes the current hint profile.
	 */
	static final void saveProfileHints(String actionName, ActionRow[] rows) {
		if (actionName != null) {
			boolean isTemp = actionName.equals("dir_hint");
			String storageDir = isTemp ? "dir_hint" : actionName;
			File directory = isTemp ? BaseScreen.getDirectory(storageDir) : BaseScreen.activity.getDir(storageDir, Context.MODE_PRIVATE);
			// save actions
			for (int i = 0; i < rows.length; ++i) {
				String text = rows[i].description;
				if (text != null && text.length() > 0) {
					File file = new File(directory, (i + 1) + "");
					BaseScreen.writeText(file, rows[i].description);
				}
			}
			WorkoutTimer.soundDir = actionName;
			WorkoutTimer.currentSettings().saveString("hint_profile", WorkoutTimer.soundDir);

			if (!isTemp) {
				// save profile name
				File profileDir = BaseScreen.getDirectory("hint_profiles");
				BaseScreen.writeText(new File(profileDir, actionName), "");
			}
		}
	}
}
