/*
 * Stores each row's image list as numbered files on disk. profileDir and cycleDir find or create
 * the folders, getImagePaths reads the files in number order, setImagePath appends after the
 * highest number, removeImage shifts later files down, and swapRows exchanges two cycle folders.
 * Every public method logs and swallows exceptions, so on failure the caller sees an empty or
 * unchanged result.
 */
package exercises.actions;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Row images of the non-legacy profiles, in the folder the running hint reads them from
 * (WorkoutTimer.loadImageText): act_img_20151228/&lt;profile&gt;/&lt;cycle&gt;/&lt;n&gt;, where each
 * file n = 0, 1, 2 ... holds the path of one image. The numbers are kept without gaps, so the
 * position of an image in getImagePaths is its file name. In legacy mode getImagePaths reads the
 * row's note lines in the database instead, which is where ActionEditorDialog writes them then
 * and where the running hint reads them.
 */
public class ActionCache {

	private static final String IMAGES_DIR = "act_img_20151228";

	private static File profileDir(String profile, boolean create) {
		File root = WorkoutTimer.getDirectory(IMAGES_DIR);
		if (root == null || profile == null) {
			return null;
		}
		File dir = new File(root, profile);
		// mkdir creates only this level; the root comes from WorkoutTimer.getDirectory.
		if (!dir.exists() && create) {
			dir.mkdir();
		}
		// Null when the folder could not be made or the name belongs to a plain file.
		return dir.isDirectory() ? dir : null;
	}

	private static File cycleDir(String profile, int cycle, boolean create) {
		// The profile folder must exist, or be created, before the cycle folder is requested.
		if (profileDir(profile, create) == null) {
			return null;
		}
		return WorkoutTimer.getImageDir(profile, cycle, create);
	}

	/** The image paths of one row, in order; an empty array when it has none. */
	public String[] getImagePaths(String profile, int cycle) {
		List<String> paths = new ArrayList<>();
		try {
			if (QuarotiaDatabase.legacyMode) {
				String[] lines = QuarotiaDatabase.splitLines(
						QuarotiaDatabase.getNoteRaw(QuarotiaDatabase.findIdByName(profile), cycle));
				if (lines != null) {
					for (String line : lines) {
						// Blank note lines are skipped, so they take no position.
						if (line.trim().length() > 0) {
							paths.add(line.trim());
						}
					}
				}
				return paths.toArray(new String[0]);
			}
			File dir = cycleDir(profile, cycle, false);
			if (dir != null) {
				int max = WorkoutTimer.maxImageIndex(profile, cycle);
				for (int i = 0; i <= max; i++) {
					File f = new File(dir, "" + i);
					// A missing number is skipped and does not end the loop.
					if (f.exists()) {
						String path = WorkoutTimer.readFirstLine(f);
						if (path != null && path.trim().length() > 0) {
							paths.add(path.trim());
						}
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return paths.toArray(new String[0]);
	}

	/** Adds an image to the end of a row; an image the row already has is not added twice. */
	public void setImagePath(String profile, int cycle, String path) {
		try {
			// Reads the whole current list to reject a path that is already there.
			for (String p : getImagePaths(profile, cycle)) {
				if (p.equals(path)) {
					return;
				}
			}
			File dir = cycleDir(profile, cycle, true);
			if (dir != null) {
				// Example: with files 0 to 2 present, the new image goes into file 3.
				int next = WorkoutTimer.maxImageIndex(profile, cycle) + 1;
				BaseScreen.writeText(new File(dir, "" + next), path);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public boolean hasImage(String profile, int cycle) {
		return profile != null && WorkoutTimer.maxImageIndex(profile, cycle) >= 0;
	}

	/**
	 * Removes the image at a position of a row; the images after it move up one place, so the
	 * numbering stays without gaps.
	 */
	public void removeImage(String profile, int cycle, int position) {
		try {
			File dir = cycleDir(profile, cycle, false);
			if (dir != null) {
				int max = WorkoutTimer.maxImageIndex(profile, cycle);
				// Example: with files 0 to 3, removing 1 renames 2 to 1 and 3 to 2.
				new File(dir, "" + position).delete();
				for (int i = position + 1; i <= max; i++) {
					new File(dir, "" + i).renameTo(new File(dir, "" + (i - 1)));
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Children are deleted first, because File.delete removes only empty folders.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public void deleteProfile(String profile) {
		try {
			File dir = profileDir(profile, false);
			if (dir != null) {
				deleteTree(dir);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/** Exchanges the images of two rows, as the rows themselves are exchanged. */
	public void swapRows(String profile, int cycle1, int cycle2) {
		try {
			File dir = profileDir(profile, false);
			if (dir != null) {
				File a = new File(dir, "" + cycle1);
				File b = new File(dir, "" + cycle2);
				// A temporary name built from both numbers lets the three renames exchange the
				// folders without overwriting either.
				File temp = new File(dir, cycle1 + "_" + cycle2);
				// Recorded before the first rename, because after it a no longer exists.
				boolean hadA = a.exists();
				if (hadA) {
					a.renameTo(temp);
				}
				if (b.exists()) {
					b.renameTo(a);
				}
				if (hadA) {
					temp.renameTo(b);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
