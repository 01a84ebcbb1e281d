/*
 * Connects a row's image strip to the photo viewer. onClose reads the current paths from the
 * cache, finds the tapped image and opens the viewer with this screen as its host. The viewer's
 * result comes back through onEvent, which works out which paths were dropped. It removes them
 * from the store, or from the note lines in legacy mode, and then redraws the row.
 */
package exercises.actions;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.PhotoViewer;
import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened from a tapped thumbnail of a row: shows the row's images in the photo viewer, starting
 * at the tapped one. Images removed there are removed from the row (the image store, and in
 * legacy mode the set's note lines too), and the row's image strip is rebuilt.
 */
public class RowMenuDialog extends BaseScreen {

	private final ActionCache cache;
	private final ActionEditorDialog.ActionRow row;
	private final String profileName;
	private final int cycleNumber;
	private final String imagePath;
	private final int position;
	/**
	 * Database id of the profile whose note lines hold legacy images; -1 leaves the lines
	 * untouched.
	 */
	private final int profileId;

	public RowMenuDialog(ActionCache cache, ActionEditorDialog.ActionRow row, String profileName, int cycleNumber,
			String imagePath, int position, int profileId) {
		this.cache = cache;
		this.row = row;
		this.profileName = profileName;
		this.cycleNumber = cycleNumber;
		this.imagePath = imagePath;
		this.position = position;
		this.profileId = profileId;
	}

	@Override
	public final void onClose() {
		try {
			String[] paths = cache.getImagePaths(profileName, cycleNumber);
			int selected = position;
			// The strip may be older than the store; the tapped path decides.
			if (selected < 0 || selected >= paths.length || !paths[selected].equals(imagePath)) {
				// For example, a strip showing a, b, c tapped at position 2 while the store holds
				// only a and c puts position 2 out of range, so the search finds c at 0-based
				// index 1; a path no longer stored falls back to 0.
				selected = 0;
				for (int i = 0; i < paths.length; i++) {
					if (paths[i].equals(imagePath)) {
						selected = i;
						break;
					}
				}
			}
			// With no images stored there is nothing to show, and the viewer is not opened.
			if (paths.length > 0) {
				new PhotoViewer(this, paths, selected).onClose();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEvent(int event, Object... args) {
		try {
			// The viewer sends the images that are left.
			if (event == 11640986) {
				List<String> remaining = (List<String>) args[0];
				String[] before = cache.getImagePaths(profileName, cycleNumber);
				List<String> removed = new ArrayList<>();
				// removeImage works by index, so walking from the end removes later entries first
				// and the smaller indices still match the before array.
				for (int i = before.length - 1; i >= 0; i--) {
					if (!remaining.contains(before[i])) {
						// In legacy mode the images are note lines, which are saved below.
						if (!QuarotiaDatabase.legacyMode) {
							cache.removeImage(profileName, cycleNumber, i);
						}
						// Paths are collected in every mode, because legacy mode needs them to
						// filter the note lines.
						removed.add(before[i]);
					}
				}
				if (QuarotiaDatabase.legacyMode && profileId != -1 && !removed.isEmpty()) {
					String[] lines = QuarotiaDatabase.splitLines(QuarotiaDatabase.getLines(profileId, cycleNumber));
					if (lines != null) {
						List<String> kept = new ArrayList<>();
						for (String line : lines) {
							// Lines are compared after trimming, but the kept lines are saved
							// unchanged.
							if (!removed.contains(line.trim())) {
								kept.add(line);
							}
						}
						QuarotiaDatabase.saveLines(profileId, cycleNumber, kept);
					}
				}
				// The strip is rebuilt even when nothing was removed.
				row.refreshImages();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
