/*
 * Stores each action's hints as text files named by 1-based row position inside a per-action
 * folder under actionsDir, or in the database when legacy mode is on. loadRows and saveRows move a
 * whole row array, saveActionFile and deleteActionFile touch one position, and findSelection lists
 * saved action folders for a picker. Folder reads and listing in loadRows and findSelection need
 * the v2 preference flag; saveRows writes folders only under that flag and otherwise delegates to
 * ActionProfileStore.
 */
package exercises.actions;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import advanced.cycle.AdvancedUtils;

import app.ui2.Preferences;

import exercises.actions.ActionEditorDialog.ActionRow;

import java.io.File;
import java.util.List;

public class ActionStorage {
	/**
	 * Resolved once when the class loads, and shared by the methods here and by the editor's
	 * suggestion loader.
	 */
	final static File actionsDir = WorkoutTimer.getOrCreateDir("act_v2_5463782910dir_20150605", true);

	/**
	 * position is the 1-based file name; a missing file or any failure is silently ignored.
	 */
	public static final void deleteActionFile(String actionName, int position) {
		try {
			File dir = getActionDir(actionName);
			if (dir != null) {
				(new File(dir, position + "")).delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the action's folder when it is missing, and replaces a plain file of that name with
	 * a folder when the file can be deleted. Returns null for a null name or on an exception.
	 */
	private static final File getActionDir(String actionName) {
		if (actionName != null) {
			try {
				File actionDir = new File(actionsDir, actionName);
				if (!actionDir.exists()) {
					actionDir.mkdir();
				}
				if (!actionDir.isDirectory()) {
					if (actionDir.delete()) {
						actionDir.mkdir();
					}
				}
				return actionDir;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public final void loadRows(String actionName, ActionRow[] actionRows) {
		if (Preferences.isFlagSet("action_v2_mi680360126")) {
			File actionDir = getActionDir(actionName);
			if (actionDir != null && actionDir.isDirectory()) {
				File files[] = actionDir.listFiles();
				File orderedFiles[] = new File[actionRows.length];

				for (File shotFile : files) {
					try {
						// A file named "3" maps to row index 2. Non-numeric names throw and are
						// skipped, and numbers outside 1..rows.length are dropped.
						int pos = Integer.valueOf(shotFile.getName()).intValue() - 1;
						if (pos >= 0 && pos < orderedFiles.length) {
							orderedFiles[pos] = shotFile;
						}
					} catch (Exception e) {
					}
				}

				// Rows with no matching file keep their current description.
				for (int i = 0; i < actionRows.length; ++i) {
					File file = orderedFiles[i];
					if (file != null) {
						actionRows[i].description = WorkoutTimer.readFileTrimmed(file);
					}
				}
			}
		}
	}

	public static final void saveActionFile(String actionName, int position, String text) {
		try {
			if (QuarotiaDatabase.legacyMode) {
				int setId = QuarotiaDatabase.findIdByName(actionName);
				if (setId != -1) {
					QuarotiaDatabase.saveOptionalText(setId, position, text);
				}				
			} else {
				File dir = getActionDir(actionName);
				if (dir != null) {
					File file = new File(dir, position + "");
					// Blank text deletes the file instead of writing an empty one.
					if (text != null && text.trim().length() != 0) {
						BaseScreen.writeText(file, text);
					} else {
						file.delete();
					}
				}				
			}
		} catch (Exception e) {
		}
	}

	/**
	 * In legacy mode the database set is updated first. Row files are then written only when the
	 * flag is set, and empty rows delete their files. When the folder exists, the name is recorded
	 * as the current hint profile and tied to setId.
	 */
	public final void saveRows(int setId, String actionName, ActionRow[] rows, int setSize) {
		if (QuarotiaDatabase.legacyMode) {
			QuarotiaDatabase.setAllSets(setId, setSize);
		}
		if (Preferences.isFlagSet("action_v2_mi680360126")) {
			File directory = new File(actionsDir, actionName);
			if (!directory.exists()) {
				directory.mkdir();
			}
			if (directory.isDirectory()) {
				// store hints for each action in its own file
				for (int i = 0; i < rows.length; ++i) {
					try {
						// The file name is i + 1, matching the 1-based positions that loadRows
						// reads.
						File file = new File(directory, (i + 1) + "");
						String hint = rows[i].description;
						if (hint == null || hint.length() <= 0) {
							if (file.exists()) {
								file.delete();
							}
						} else {
							BaseScreen.writeText(file, rows[i].description);
						}
					} catch (Exception e) {
					}
				}
				WorkoutTimer.soundDir = actionName;
				WorkoutTimer.currentSettings().saveString("hint_profile", WorkoutTimer.soundDir);
				AdvancedUtils.setHint(setId, actionName);
			}
		} else {
			ActionProfileStore.saveProfileHints(actionName, rows);
		}
	}

	public static File getActionsDirectory() {
		return actionsDir;
	}

	/**
	 * A dash entry goes first, so 0 means no match and profile k sits at index k. Returns 0 on any
	 * exception, even if the list was partly filled.
	 */
	public final int findSelection(List<String> list) {
		int currentIndex = 0;
		String actionDirName = AdvancedUtils.getHint(1);
		list.add(BaseScreen.activity.getString(R.string.long_dash));
		try {
			int currentProfileSelection = 0;
			if (Preferences.isFlagSet("action_v2_mi680360126")) {
				File rootDir = actionsDir;
				if (rootDir != null && rootDir.exists()) {
					// load hint packages
					for (File f : rootDir.listFiles()) {
						if (f.isDirectory()) {
							// found a dir!
							String text = f.getName();
							list.add(text);
							if (text.equals(actionDirName)) {
								currentIndex = currentProfileSelection + 1;
							}
							currentProfileSelection++;
						}
					}
				}
			} else {
				return ActionProfileStore.listProfileNames(list, actionDirName, "hint_profiles");
			}
		} catch (Exception e) {
			return 0;
		}
		return currentIndex;
	}
}
