/*
 * Edits the hint text of one row owned by an ActionEditorDialog and offers earlier hints as
 * tappable suggestions. onClose builds the editor layout and fills the field from the row's
 * description. It also starts a background thread that collects distinct hints, from the database
 * in legacy mode or from the per-action files when the preference flag is set, and hands them to
 * the list on the UI thread. OK stores the text on the row and in ActionStorage. Delete goes
 * through a confirmation dialog whose answer arrives in accept. Cancel rebuilds the layout without
 * saving.
 */
package exercises.actions;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;
import app.ui2.ViewFactory;
import app.ui2.VoiceListAdapter;

import exercises.actions.ActionEditorDialog.ActionRow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Action editor for new action file
 */
public class ActionEditorDialog2 extends BaseScreen implements LongKeyMap.ValueAcceptor, AdapterView.OnItemClickListener {
	/**
	 * Row being edited, taken from the owner's rows by the 0-based index, while position keeps the
	 * 1-based number used for storage.
	 */
	private final ActionRow action;
	private ListView listView;
	private EditText editText;
	private final int position;
	private final String actionName;

	private final ActionEditorDialog owner;
	/**
	 * Cleared and refilled by the loader thread, then read by the list adapter and by onItemClick
	 * on the UI thread; every entry is a SuggestionRow.
	 */
	private final List<ViewFactory> items = new ArrayList<ViewFactory>();

	public ActionEditorDialog2(ActionEditorDialog owner, int position, String actionName) {
		this.owner = owner;
		// Stored 1-based, matching the file names 1..n that saveRows and loadRows use.
		this.position = 1 + position;
		ActionRow[] rows = owner.rows;
		this.action = rows[position];
		this.actionName = actionName;
	}

	/**
	 * Blank or whitespace-only text leaves the row and storage unchanged. Non-blank text becomes
	 * the row's hint, the owner redraws its rows, and the text is written under the 1-based
	 * position. Exceptions are logged, and onClose runs in every case.
	 */
	private void saveAction() {
		try {
			String val = editText.getText().toString().trim();
			if (val.length() > 0) {
				this.action.setHint(val);
				this.owner.refreshRows();
				ActionStorage.saveActionFile(actionName, position, val);
			}
			hideKeyboard(editText);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		this.onClose();
	}

	private void loadActionSuggestions() {
		(new Thread() {
			@Override
			public void run() {
				items.clear();

				// read actions from database
				if (QuarotiaDatabase.legacyMode) {
					try {
						Set<String> added = new HashSet<String>(); // hash set
																	// to exclude
																	// duplicates
						Cursor c = QuarotiaDatabase.queryCustomSets();
						if (c != null) {
							while (c.moveToNext()) {
								String val = c.getString(0);
								// add returns false for a value already seen, so each distinct
								// name becomes one suggestion, in cursor order.
								if (added.add(val)) {
									items.add(new SuggestionRow(val));
								}
							}
							c.close();
						}
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				} else
				// v2 : read action files
				if (Preferences.isFlagSet("action_v2_mi680360126")) {
					try {
						File directory = ActionStorage.actionsDir;
						if (directory != null && directory.exists()) {
							File[] subdirs = directory.listFiles();
							// hash set to exclude duplicates
							Set<String> existing = new HashSet<String>();
							for (File dir : subdirs) {
								for (File f : dir.listFiles()) {
									String val = WorkoutTimer.readFileTrimmed(f);
									// Null or empty contents are skipped. One set is shared across
									// all folders, so each distinct text appears once.
									if (val != null && val.length() > 0 && existing.add(val)) {
										items.add(new SuggestionRow(val));
									}
								}
							}
						}
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}

				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (items.size() > 0) {
									listView.setAdapter(new VoiceListAdapter(R.layout.dialog_action_selectable_row,
											activity.getLayoutInflater(), items));
									listView.setVisibility(View.VISIBLE);
								} else {
									listView.setVisibility(View.INVISIBLE);
								}
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
						}
					});
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}).start();
	}

	/**
	 * Handles key events such as the answer from the deletion dialog. One fixed key clears the
	 * row's description and hint, refreshes the owner, deletes the stored file at the 1-based
	 * position and rebuilds the layout. The other fixed key shows the keyboard again, and any
	 * other key does nothing.
	 */
	@Override
	public void accept(LongKeyMap event) {
		try {
			long id = event.getKey();
			if (id == 1533177138935l) {
				// delete action
				this.action.description = null;
				this.action.setHint(null);
				this.owner.refreshRows();
				ActionStorage.deleteActionFile(actionName, position);
				this.onClose();
			}
			else if (id == 1533177171972l) {
				showKeyboard(editText);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Builds or rebuilds the editor screen, and wires nothing when showLayout returns null. The
	 * delete button is shown only when the row already has a non-empty description, and every call
	 * starts a new suggestion load.
	 */
	@Override
	public final void onClose() {

		ViewGroup group = this.showLayout(R.layout.dialog_action_editor);
		rootView = group;

		if (group != null) {
			setTextString(group, com.google.android.gms.auth.api.R.id.title, getString2(R.string.edit_is) + " " + actionName);

			editText = (EditText) rootView.findViewById(R.id.edit);
			editText.clearFocus();
			editText.requestFocus();
			showKeyboard(editText);

			if (action.description != null && action.description.length() > 0) {
				editText.setText(action.description);
				rootView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
			}

			listView = (ListView) rootView.findViewById(R.id.action_listview);
			listView.setOnItemClickListener(this);
			loadActionSuggestions();

			setClickListeners(R.id.ok, R.id.cancel, R.id.delete);
			setCardTouchId(rootView, R.id.cardview);
		}
	}

	/**
	 * Clicks are ignored while screenId is -1. Cancel rebuilds the layout without saving, so the
	 * field refills from the stored description.
	 */
	@Override
	public void onClick(View v) {
		if (this.screenId != -1) {
			int id = v.getId();
			if (id == R.id.ok) {
				saveAction();
			} else if (id == R.id.delete) {
				// Delete only opens the confirmation dialog; the removal itself happens in accept.
				hideKeyboard(editText);
				// confirm deletion
				(new ConfirmDeletionDialog(this)).onClose();
			} else if (id == R.id.cancel) {
				hideKeyboard(editText);
				this.onClose();
			}
		}
	}

	/**
	 * Checking the index against items ignores clicks past the list's end. The chosen text only
	 * fills the field and is saved later by OK.
	 */
	@Override
	public void onItemClick(final AdapterView<?> listview, View view, int index, long id) {
		if (index < items.size()) {
			SuggestionRow item = (SuggestionRow) items.get(index);
			String action = item.name;
			if (action != null) {
				editText.setText(action);
			}
		}
	}

	/**
	 * createView reuses convertView as a TextView and sets the name only when it is not null; get
	 * returns the view from the last createView call, which is null before the first call.
	 */
	private class SuggestionRow implements ViewFactory {
		TextView textView;
		String name;

		public SuggestionRow(String name) {
			this.name = name;
		}

		@Override
		public View createView(View convertView, int position) {
			textView = (TextView) convertView;
			if (this.name != null)
				textView.setText(this.name);
			return textView;
		}

		@Override
		public View get() {
			return textView;
		}
	}
}
