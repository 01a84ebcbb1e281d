/*
 * Lets the user pick, add or rename a category and hands the choice back to the screen that opened
 * it. The constructor takes the starting selection from QuarotiaDatabase.getCurrentSetting.
 * onClose shows the layout and starts a load, onBackgroundWork fills the picker and posts this
 * object, and run then sets the title and refreshes the list. The OK and back buttons send event
 * 19744254 to the parent screen.
 */
package weight2;

import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.ChoiceAdapter;
import app.rows.Slot;

import app.image.TextInputScreen;

import app.ui2.ErrorLogger;

public class CategoryList extends BaseScreen implements Runnable {
	private final BaseScreen parentScreen;

	private final ChoiceAdapter<Integer> categoryPicker;
	/**
	 * The checked category id; run and the rename branch fall back to 0.
	 */
	private int categoryId = 0;

	public CategoryList(BaseScreen parent) {
		screenTag = 19735889;
		parentScreen = parent;
		categoryId = QuarotiaDatabase.getCurrentSetting();

		categoryPicker = new ChoiceAdapter<Integer>(this, getString2(R.string.categories), true, true);
		categoryPicker.setMedianStyle(1);
		categoryPicker.setFlags(0);

		BaseScreen.setPreviousScreen(parent, this);
	}

	@Override
	public final void onBackgroundWork() {
		try {
			categoryPicker.loadCursorChecked(QuarotiaDatabase.queryRest(), categoryId, false, 0, 0);
			// A new adapter chain on each load replaces the earlier rows instead of appending to
			// them.
			listAdapter = new ConcatAdapter();
			addBlankRow();
			addRow(categoryPicker);			

			// run() executes through the handler, so the title and list refresh happen on the
			// handler's thread.
			handler.post(this);
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}// onBackgroundWork

	@Override
	public void onEvent(int action, Object...extra) {
		try {
			if( action == 12750344 ) {
				// extra[0] is the entered text and extra[1] the edited Slot, or null when a new
				// category is being added.
				final String text = (String)extra[0];
				final Slot slot = (Slot)extra[1];
				int selectCategoryId = -1; 
				if( slot == null ) { // add category
					selectCategoryId = QuarotiaDatabase.currentTimeStamp(19736395);
					categoryId = selectCategoryId;
					QuarotiaDatabase.setLastSet(selectCategoryId);
					QuarotiaDatabase.saveMeasureName(selectCategoryId, text);
					setNavigationBack(this, text);
				} else { // rename category
					QuarotiaDatabase.saveMeasureName((Integer)slot.getValue(), text);
					// A non-null name is patched into its existing row and returns without a
					// reload; a null name resets the selection to 0 and reloads the list.
					if( text != null ) {
						categoryPicker.updateSlotName(text, slot);
						return;
					} else
						categoryId = 0;
				}
				runInBackground();
			} else if( action == 31842635 ) {
				Slot<Integer> slot = categoryPicker.getLastClicked();
				TextInputScreen screen;
				screen = new TextInputScreen(this, -1, getString2(R.string.category), slot.text, slot, slot.index > 0);
				screen.onClose();
			} else if( action == 31830894 ) {
				Slot<Integer> slot = categoryPicker.getLastClicked();
				categoryId = slot.value.intValue();
				QuarotiaDatabase.setLastSet(categoryId);
				setNavigationBack(this, slot.text);
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} //onEvent

	@Override
	public void onClose() {
		rootView = showLayout(R.layout.ios_generic_layout);
		if( rootView != null ) {
			BaseScreen.setNavigationTitleBack(this, null, QuarotiaDatabase.getDescription(categoryId));
			setupRecyclerList(false);
			runInBackground();
		} else {
			clearReturnScreen(parentScreen);
		}
	}

	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			if( id == R.id.ok || id == R.id.navigation_bar_title_back ) {
				parentScreen.onEvent(19744254);
				onClose();
			} else if( id == R.id.add) {
				new TextInputScreen(this, -1, getString2(R.string.category), "", null, false).onClose();
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	@Override
	public void run() {
		try {
			// Maps -1 to 0 before the title lookup.
			if( categoryId == -1 )
				categoryId = 0;

			setNavigationBack(this, QuarotiaDatabase.getDescription(categoryId) );

			refreshAdapter();
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // run

}
