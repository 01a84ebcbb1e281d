/*
 * Builds and handles one row of a list of recorded voice files. createView fills a recycled row
 * view with the file name, a check mark when the path equals setting.label, and a play button
 * wired to the shared preview player. A tap on the row stores the path in setting.label, then
 * refreshes the dialog and the list adapter. A tap on delete opens a confirmation dialog, and
 * accept deletes the voice only when the map it hands back carries the key compared there.
 */
package app.voice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.R;

import app.music.MusicPreviewPlayer;
import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;
import app.ui2.SettingEntry;
import app.ui2.ViewFactory;

import java.io.File;

/**
 * One recorded voice in the voice editor's list: its name, a mark when it is the chosen voice, a
 * preview button and a delete button. Tapping the row chooses the voice.
 */
public class VoiceRowItem implements ViewFactory, View.OnClickListener, LongKeyMap.ValueAcceptor {

	private final String path;
	private final VoiceEditorDialog dialog;
	private final SettingEntry setting;
	private final MusicPreviewPlayer player;
	/**
	 * The row view last filled by createView; get returns it.
	 */
	private View rowView;

	public VoiceRowItem(String path, VoiceEditorDialog dialog, SettingEntry setting, MusicPreviewPlayer player) {
		this.path = path;
		this.dialog = dialog;
		this.setting = setting;
		this.player = player;
	}

	@Override
	public View createView(View convertView, int index) {
		rowView = convertView;
		try {
			TextView name = (TextView) convertView.findViewById(R.id.textview);
			// Only the last extension is removed: "voice.take1.wav" shows as "voice.take1", and a
			// name without a dot is shown whole.
			name.setText(new File(path).getName().replaceFirst("[.][^.]+$", ""));
			CompoundButton check = (CompoundButton) convertView.findViewById(R.id.checkbox);
			check.setChecked(path.equals(setting.label));
			// A non-clickable mark does not take the touch, so the tap reaches the row's listener;
			// the mark only mirrors setting.label.
			check.setClickable(false);
			View play = convertView.findViewById(R.id.play);
			// The preview player reads from this tag which file to play.
			play.setTag(path);
			play.setOnClickListener(player);
			convertView.findViewById(R.id.delete).setOnClickListener(this);
			convertView.setOnClickListener(this);
		} catch (Exception e) {
			// A failure while filling is logged, and the view is still returned so the list keeps
			// a row.
			ErrorLogger.log(e);
		}
		return convertView;
	}

	@Override
	public View get() {
		return rowView;
	}

	@Override
	public void onClick(View v) {
		try {
			// The views are recycled, so the click may come from a view now showing another row;
			// the listener set last belongs to the row shown.
			if (v.getId() == R.id.delete) {
				new ConfirmDeletionDialog(this).onClose();
			} else {
				setting.label = path;
				dialog.updateViews();
				// The whole adapter is refreshed so the check mark leaves the old choice and
				// appears on this row.
				View list = (View) v.getParent();
				if (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) ((AdapterView<?>) list).getAdapter()).notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void accept(LongKeyMap map) {
		// Any other key from the dialog leaves the voice in place.
		if (map.getKey() == 1533177138935L) {
			dialog.deleteVoice(path);
		}
	}
}
