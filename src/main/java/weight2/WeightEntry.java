/*
 * Edits one day's value for a category and writes it to the weight table on OK, back or delete,
 * then sends event 19661653 to the parent screen. Category 0 is stored through
 * app.weight.WeightDbHelper without a type column; any other category goes through
 * weight3.WeightDbHelper and is filtered and inserted by type. NumberPadAdapter shows two rows,
 * the formatted date and the current pad text. Tapping the text makes it blink until the rows are
 * rebound.
 */
package weight2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.weight.WeightDbHelper;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.NumberPad;

import app.ui2.ErrorLogger;

import java.util.Calendar;
import java.util.Locale;

public class WeightEntry extends BaseScreen {
	private final NumberPadAdapter rowAdapter = new NumberPadAdapter();
	private final BaseScreen parentScreen;
	private final int year;
	private final int month;
	private final int day;
	private final String titleText;
	private final StringBuilder inputBuffer = new StringBuilder();
	private int weightType = 0;

	private final NumberPad numberPad = new NumberPad(this);
	private final Calendar entryDate = Calendar.getInstance(Locale.getDefault());

	private Animation fadeAnimation;


	public WeightEntry(BaseScreen parent, int y, int m, int d, double value, int type) {
		screenTag = 19638048;
		parentScreen = parent;
		year = y;
		// month keeps the 1-based value used in the table's m column, while entryDate gets the
		// 0-based m that Calendar expects; m=0 stores 1.
		month = m + 1;
		day = d;
		weightType = type;
		titleText = QuarotiaDatabase.getDescription(type);
		entryDate.set(y, m, d);
		if( value > 0 ) {
			// Whole values show without a decimal part, so 72.0 appears as "72" and 72.5 as
			// "72.5"; zero or negative values, such as the -1 passed for a new entry, leave the
			// pad empty.
			numberPad.appendText( value == Math.floor(value) ? ((int)value) + "" : value + "");
			inputBuffer.append(value);
		}
		BaseScreen.setPreviousScreen(parent, this);
	}
	

	private void saveWeight() {
		final SQLiteDatabase db;
		final String typeWhereDb;
		// Category 0 uses the table without a type filter; other categories add a type condition,
		// so rows of different categories on the same date stay apart.
		if( weightType == 0 ) {
			db = new WeightDbHelper().getWritableDatabase();
			typeWhereDb = "";
		} else {
			db = new weight3.WeightDbHelper().getWritableDatabase();
			typeWhereDb = " and type="+weightType;
		}
		String text = numberPad.getText().trim();
		// An empty pad saves 0, which is how the delete action clears a day.
		if( text.length() == 0 )
			text = "0";

		int count = 0;

		ContentValues values = new ContentValues();
		String where = "y=" + year + " and m=" + month + " and d=" + day + typeWhereDb;
		String query = "select count(w) from weight where " + where;
		// Counts existing rows for this date and type to choose between insert and update below.
		Cursor cursor = db.rawQuery(query, null);
		if( cursor != null ) {
			if( cursor.moveToNext() )
				count = cursor.getInt(0);
			cursor.close();
		}

		// Non-numeric text makes parseDouble throw; onClick's catch logs it, so nothing is written
		// and the screen stays open.
		values.put("w", Double.parseDouble(text));

		if( count == 0 ) {
			values.put("y", year);
			values.put("m", month);
			values.put("d", day);
			// The type column is set only for non-zero categories, matching the filter built
			// above.
			if( typeWhereDb.length() > 0 )
				values.put("type", weightType);
			db.insert("weight", null, values);
		} else {
			db.update("weight", values, where, null);
		}

		db.close();
		// WeightHistory handles this event by reloading its calendar.
		parentScreen.onEvent(19661653);
		onClose();

	} // saveWeight

	@Override
	public void onEvent(int action, Object...extra) {
		if( action == 25142666 ) {
			try {
				// Rebinding the rows redraws the pad text and, through onBindViewHolder, stops any
				// blinking.
				rowAdapter.notifyDataSetChanged();
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	} // onEvent

	@Override
	public void onClose() {
		rootView = showLayout(R.layout.ios_generic_number_pad);
		if( rootView != null ) {
			setupNavigationTitle(this, R.layout.ios_navigation_back_delete, null);
			addBlankRow();
			addRow(rowAdapter);
			refreshAdapter();
			numberPad.buildKeys((ViewGroup) rootView.findViewById(R.id.numbers_pad), true);
		} else {
			clearReturnScreen(parentScreen);
		}
	} // onClose


	private class NumberPadAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
		private final int typeDescription = 0;
		private final int typeLabel = 1;


		/**
		 * Positions double as row kinds and layout ids serve as view types, so onCreateViewHolder
		 * receives the layout to inflate.
		 */
		@Override
		public int getItemViewType (int position) {
			if( position == typeLabel)
				return R.layout.ios_row_label_text_number_pad;
			else if( position == typeDescription )
				return R.layout.ios_row_desc_small_corner_top;
			return R.layout.ios_row_space;
		}

		@Override
		public int getItemCount( ) { return 2; } // size

		@Override
		public void onBindViewHolder(CollapsibleViewHolder c, int pos) {
			try {
				View root = c.itemView;
				if( pos == typeLabel ) {
					setRowLabelTextAction(root, titleText, numberPad.getText(),  false);
					try {
						// Each rebind of the label stops the blink started in onClick.
						if( fadeAnimation != null ) {
							fadeAnimation.cancel();
							fadeAnimation = null;
						}
					} catch(Exception ex) {
						ErrorLogger.log(ex);
					}
				} else if( pos == typeDescription ) {
					setTextString(root, R.id.label, formatDate(entryDate));
				}
			} catch( Exception ex ) {
				ErrorLogger.log(ex);
			}
		} //binder


		@Override
		public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
			final View view = inflateOnly(layout, parent);
			if( layout == R.layout.ios_row_label_text_number_pad ) {
				View textLayout = view.findViewById(R.id.text_layout);
				if( textLayout != null )
					textLayout.setOnClickListener(this);
				setRowCornersAuto( view, 3);
			} else if( layout == R.layout.ios_row_desc_small_corner_top) {
				setRowCornersAuto( view, layout);
			}
			return new CollapsibleViewHolder(view);
		} // createVH

		@Override
		public void onClick(View view) {
			try {
				if( view.getId() == R.id.text_layout ) {
					numberPad.setAnimating(true);
					// Fades the text in over 700 ms and back out, repeating until the next rebind
					// cancels it.
					fadeAnimation = new AlphaAnimation(0.0f,1.0f);
					fadeAnimation.setDuration(700);
					fadeAnimation.setRepeatMode(AlphaAnimation.REVERSE);
					fadeAnimation.setRepeatCount(AlphaAnimation.INFINITE);
					view.findViewById(R.id.text).startAnimation(fadeAnimation);
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		} // onClick

	} // class weight adapter

	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			if( id == R.id.ok || id == R.id.navigation_bar_title_back) {
				saveWeight();
			} else if( id == R.id.cancel ) {
				onClose();
			} else if( id == R.id.delete ) {
				showDeleteSheetForScreen(this);
			} else if( id == R.id.action_delete ) {
				// Clearing the pad makes saveWeight store 0 for this date.
				numberPad.clear();
				saveWeight();
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // onClick

}
