/*
 * Edits an ordered row of labels in which one slot, stored as "^" and shown as "N", marks where
 * the number goes. loadItems builds one PrecedenceItem row per stored entry, either from the cycle
 * pattern split on "|" when editable or from per-index settings. Every text change or swap
 * rebuilds the preview through getExampleText and updateExample. The inner items read and change
 * the outer items array directly, so each item's index must match its position in that array. The
 * OK button writes the entries back and notifies the listener.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class PrecedenceEditor extends BaseScreen implements TextWatcher, View.OnTouchListener {
	private ViewGroup container;
	private PrecedenceItem[] items;
	/**
	 * Settings key for this list; two specific values also choose which looked-up text becomes
	 * defaultLabel and the first default entry.
	 */
	private final int kind;
	private final String defaultLabel;
	private BaseScreen listener;
	private boolean enabled, hideEnable;
	private int cycleCount, quarotiaCount, stepCount;
	private boolean ordered, editable;
	/**
	 * Kept false while onClose builds rows, so text watchers do not refresh the preview against a
	 * half-filled items array; set true only after setup finishes.
	 */
	private boolean listening = false;

	public PrecedenceEditor(BaseScreen listener, int kind, boolean enabled,
			boolean hideEnable, int cycleCount, int quarotiaCount, int stepCount,
			boolean ordered, boolean editable) {
		this.listener = listener;
		this.kind = kind;
		this.enabled = enabled;
		this.hideEnable = hideEnable;
		this.cycleCount = cycleCount;
		this.quarotiaCount = quarotiaCount;
		this.stepCount = stepCount;
		this.ordered = ordered;
		this.editable = editable;
		// Text an item falls back to when it receives any event other than a new value.
		this.defaultLabel = StringStore
				.lookupText(kind == 28262251 ? 5 : 6);
	}

	@Override
	public final void onClose() {
		// Every call replaces items with a fresh array loaded from the database.
		ViewGroup v = (ViewGroup) showLayout(R.layout.layout_arguments);
		this.rootView = v;

		if (v != null) {
			this.listening = false;
			this.container = (ViewGroup) v.findViewById(R.id.layouts);
			loadItems();
			updateExample();
			setCardTouch(rootView);
			appendText(rootView, R.id.example, ": ");
			setClickListeners(R.id.ok, R.id.enable, R.id.add_left,
					R.id.add_right);
			updateEnableButton();
			this.listening = true;

			if (this.hideEnable) {
				applyVisibilityIds(View.GONE, this.rootView, R.id.enable);
			}
		}
	}

	/**
	 * Inserts an empty row at either end and rebuilds items one slot larger. Inserting at the
	 * start shifts every existing index up by one, so the neighbour lookups stay aligned. Example:
	 * with two items, adding at the start moves them to 1 and 2 and puts the new row at 0; adding
	 * at the end keeps them at 0 and 1, and the new row gets index 2.
	 */
	private void addItem(boolean atStart) {
		
		View view = inflater.inflate(R.layout.layout_precedence_item, this.container,
				false);

		if (atStart)
			this.container.addView(view, 0);
		else
			this.container.addView(view);

		PrecedenceItem[] newItems = new PrecedenceItem[this.items.length + 1];
		int index = (atStart) ? 1 : 0;

		for (int i = 0; i < this.items.length; i++, index++) {
			newItems[index] = this.items[i];
			newItems[index].index += atStart ? 1 : 0;
		}

		if (atStart) {
			newItems[0] = new PrecedenceItem(view, 0);
		} else {
			index = newItems.length - 1;
			newItems[index] = new PrecedenceItem(view, index);
		}

		this.items = newItems;
	}

	private void loadItems() {
		try{
		// Stored entry count; -1 means none is stored, and then three default rows are built.
		int size = QuarotiaDatabase.getSetSetting(this.kind);
		String[] labels = null;

		if (editable) {
			labels = QuarotiaDatabase.getCyclePattern(cycleCount, quarotiaCount,
					stepCount, ordered).trim().split("\\|");
			// split always yields at least one element, so in editable mode size is never -1 and
			// the default branch applies only otherwise.
			size = labels.length;
		}

		this.items = new PrecedenceItem[(size == -1) ? 3 : size];

		for (int i = 0; i < this.items.length; i++) {
			View view = inflater.inflate(R.layout.layout_precedence_item,
					this.container, false);
			this.container.addView(view);
			this.items[i] = new PrecedenceItem(view, i);
			

			// Settings entries are read 1-based, hence i + 1.
			if (size != -1) {
				if (labels != null)
					this.items[i].setValue(labels[i], false);
				else
					this.items[i].setValue(QuarotiaDatabase.getSettingStr(this.kind, i + 1),
						false);
			}
		}

		// Default set: the first row gets a looked-up text, the second becomes the number marker
		// and the third stays empty. Its refreshButtons then sees a filled left neighbour and an
		// empty right one, so only exchange_start shows.
		if (size == -1) {
			this.items[0]
					.setValue(StringStore
							.lookupText(kind == 28262251 ? 5
									: kind == 28432051 ? 6 : -1), true);
			items[1].setValue("^", true);
		} else {
			// Rows filled with refresh=false above get their button state here, once every item
			// exists, because refreshButtons reads neighbours.
			for (PrecedenceItem item : this.items) {
				item.refreshButtons();
			}
		}

		// Only the first row that has text and is not the marker gets onMoved.
		for (PrecedenceItem item : this.items) {
			if (!item.checked && item.hasValue()) {
				item.onMoved();
				break;
			}
		}
		}catch(Exception ex){ ErrorLogger.log(ex);}
	}

	/**
	 * Joins the non-empty values with "|", the separator loadItems splits on, so empty rows drop
	 * out of the stored pattern; the enabled flag is saved alongside. Does nothing when not
	 * editable.
	 */
	private void saveItems() {
		if (editable)
			try {
				StringBuilder builder = new StringBuilder();
				boolean first = true;

				for (PrecedenceItem item : items) {
					if (item.hasValue()) {
						String value = item.getValue();
						if (first) {
							first = false;
							builder.append(value);
						} else {
							builder.append("|");
							builder.append(value);
						}
					}
				}

				QuarotiaDatabase.saveRepetitions(cycleCount, quarotiaCount,
						stepCount, this.ordered, builder.toString());
				QuarotiaDatabase.saveRound(cycleCount, quarotiaCount, stepCount,
						this.ordered, this.enabled);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
	}

	/**
	 * Returns each non-empty value followed by one space, with the marker still as "^"; rows "A",
	 * "^", "" give "A ^ ".
	 */
	private String getExampleText() {
		StringBuilder builder = new StringBuilder();

		for (PrecedenceItem item : items) {
			if (item.hasValue()) {
				builder.append(item.getValue());
				builder.append(" ");
			}
		}

		return builder.toString();
	}
	
	private void updateEnableButton() {
		 if (this.enabled)
		  setTextAndDrawable(rootView, R.id.enable, R.string.enabled,
		    R.drawable.menu_enabled, 1);
		 else
		  setTextAndDrawable(rootView, R.id.enable, R.string.disabled,
		    R.drawable.menu_disabled, 1);
		}

	private void updateExample() {
		try {
			// Replaces the marker with a padded 1 in the preview only, so "A ^ " becomes "A  1  ".
			setTextString(rootView, R.id.example_text,
					this.getExampleText().replace("^", " 1 "));

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void refreshItems() {
		try {
			for (PrecedenceItem item : this.items) {
				// Rows can be null if loadItems failed partway, so they are skipped.
				if (item != null) {
					item.refreshButtons();
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final void onClick(View v) {
		try {
			// Clicks are ignored while screenId is -1.
			if (this.screenId == -1)
				return;

			int id = v.getId();

			if (id == R.id.ok) {
				try {
					int count = 0;
					// Slot 0 stores the joined preview text with the raw "^". Slots 1 onward hold
					// each non-empty value in order, and the final count goes to setSoundValue.
					// Example: rows "A", "^", "" write "A ^ " at 0, "A" at 1, "^" at 2, and count
					// 2.
					QuarotiaDatabase.setNamedValue(this.kind, this.getExampleText(), 0);

					for (PrecedenceItem item : this.items) {
						if (item.hasValue())
							QuarotiaDatabase.setNamedValue(this.kind, item.getValue(), ++count);
					}

					this.saveItems();
					QuarotiaDatabase.setSoundValue(kind, count);

					if (this.listener != null) {
						this.listener.onEvent(28338545, this.enabled);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Runs even when saving threw, because the inner catch only logs.
				this.onClose();

			} else if (id == R.id.enable) {
				this.enabled = !this.enabled;
				this.updateEnableButton();
			} else if (id == R.id.add_left || id == R.id.add_right) {

				this.addItem(id == R.id.add_left);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable text) {
		if (this.listening) {
			updateExample();
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			view.requestFocus();
			showKeyboard(view);
		} else {
			view.performClick();
		}

		return true;
	}

	/**
	 * One row of the list; its index must equal its position in items for the neighbour checks and
	 * swaps to work.
	 */
	private class PrecedenceItem implements View.OnClickListener, TextWatcher,
			EventListener {
		TextView valueView;
		boolean checked;
		View view;
		int index;

		@Override
		public void onEvent(int event, Object... args) {
			try {
				// Event 36046968 carries the new text in args[0]; any other event restores
				// defaultLabel. The checked flag is left as it is.
				if (event == 36046968) {
					this.valueView.setText(args[0].toString());
				} else {
					this.valueView.setText(defaultLabel);
				}

				PrecedenceEditor.this.updateExample();
				PrecedenceEditor.this.refreshItems();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		public PrecedenceItem(View view, int index) {
			this.view = view;
			this.index = index;
			this.valueView = (TextView) view.findViewById(R.id.edit);
			this.valueView.setOnClickListener(this);

			setClickListenerIds(view, this,
					new int[] { R.id.exchange_start, R.id.exchange_end });
		}

		/**
		 * True for the marker row as well, because getValue returns "^" for it.
		 */
		public final boolean hasValue() {
			return getValue().length() > 0;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable text) {
			if (PrecedenceEditor.this.listening) {
				PrecedenceEditor.this.updateExample();
				PrecedenceEditor.this.refreshItems();
			}
		}

		public void setValue(String value, boolean refresh) {
			// "^" marks the slot of the number and is shown as "N"
			checked = value.equals("^");
			this.valueView.setText(checked ? "N" : value);

			if (refresh)
				refreshButtons();
		}

		public final String getValue() {
			if (checked)
				return "^";

			return this.valueView.getText().toString().trim();
		}

		public void refreshButtons() {
			// Both exchange buttons start hidden. Only the marker row shows one, and only toward a
			// neighbour it can swap with. The first row shows exchange_end when a second row
			// exists, the last row shows exchange_start, and a middle row shows each side whose
			// neighbour has a value. A single row shows neither.
			PrecedenceEditor.applyVisibilityIds(View.GONE, this.view,
					R.id.exchange_start, R.id.exchange_end);
			if (checked) {
				valueView.setEnabled(false);
				PrecedenceEditor.applyVisibilityIds(View.INVISIBLE, this.view,
						R.id.divider);
				valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				if (index == 0) {
					if (items.length > 1)
						PrecedenceEditor.applyVisibilityIds(View.VISIBLE, this.view,
								R.id.exchange_end);
				} else if (index == items.length - 1) {
					PrecedenceEditor.applyVisibilityIds(View.VISIBLE, this.view,
							R.id.exchange_start);
				} else {
					if (items[index - 1].hasValue())
						PrecedenceEditor.applyVisibilityIds(View.VISIBLE, this.view,
								R.id.exchange_start);
					if (items[index + 1].hasValue())
						PrecedenceEditor.applyVisibilityIds(View.VISIBLE, this.view,
								R.id.exchange_end);
				}

			} else {
				valueView.setEnabled(true);
				valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.weight_edit_pen, 0);
				PrecedenceEditor.applyVisibilityIds(View.VISIBLE, this.view,
						R.id.divider);

			}

		}

		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();

				if (id == R.id.edit) {
					new EditValueDialog(this, valueView.getText().toString(),
							null).onClose();
				} else {
					// Swaps with the neighbour on the chosen side: that neighbour becomes the
					// marker and this row takes its old value. Example: rows "A", "^", "B" with
					// exchange_start pressed on row 1 become "^", "A", "B". Targets outside the
					// array are skipped.
					int index2 = id == R.id.exchange_start ? this.index - 1
							: this.index + 1;

					if (index2 >= 0 && index2 < items.length) {
						String temp = items[index2].getValue();
						items[index2].setValue("^", true);
						this.setValue(temp, true);
						this.onMoved();
					}

					updateExample();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		public void onMoved() {

		}
	}
}
