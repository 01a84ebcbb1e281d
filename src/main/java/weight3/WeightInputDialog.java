/*
 * Enters a value for one date with four digit pickers, shown in tenths. The host's metricIndex
 * chooses the title, the preference key, the database and a type filter. Weight rows go to
 * weightStore with no type column, while BMI and body-fat rows go to goalStore as type 1 or 2. On
 * OK a nonzero value is saved to preferences, written to the row for the date by update or insert,
 * and the host reloads that month.
 */
package weight3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WeightInputDialog extends BaseScreen{

	private final int year, month, day;
	private Preferences prefs = Preferences.weightSettings();
	private NumberPicker[] digitPickers;
	private final WeightActivity host;
	private String typeClause;
	private SQLiteDatabase db;
	private int fieldId;
	
	
	public WeightInputDialog(WeightActivity host, Calendar date){
		year = date.get(Calendar.YEAR);
		month = date.get(Calendar.MONTH) + 1;// jan = 0
		day = date.get(Calendar.DAY_OF_MONTH);
		this.host = host;
		animated = false;
	}

	@Override
	public final void onClose(){
		rootView = showLayout(R.layout.dialog_weight_input);
		if(rootView != null){
			// The key is set before the switch, so it still has the weight key if metricIndex
			// matches no case.
			fieldId = R.id.last_weight;
			// mode 0: weight, 1: bmi, 2: body fat
			switch(host.metricIndex){
			case 0:
				setTextResource(rootView, R.id.title, R.string.weight);
				fieldId = R.id.last_weight;
				// Rows in weightStore are matched by date only, so the type clause stays empty for
				// them.
				typeClause = "";
				db = host.weightStore.getWritableDatabase();
				break;
			case 1:
				setTextResource(rootView, R.id.title, R.string.bmi);
				fieldId = R.id.last_bmi;
				typeClause = " and type=1";
				db = host.goalStore.getWritableDatabase();
				break;
			case 2:
				setTextResource(rootView, R.id.title, R.string.body_fat);
				fieldId = R.id.last_fat;
				typeClause = " and type=2";
				db = host.goalStore.getWritableDatabase();
				break;
			}	
			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.number_layout);
			digitPickers = setNumberPickers(prefs, fieldId, layout, 
					new int[]{R.id.n1, R.id.n2, R.id.n3, R.id.n4});
			setClickListeners(R.id.ok, R.id.cancel);
			setCardTouchId(rootView, R.id.cardview);
		}
	}
	@Override 
	public final void onClick(View v){
		try{
			if(screenId != -1){
				if(v.getId() == R.id.ok){
					int numberKey = 0;
					int power = 1; 
					for(int i = digitPickers.length - 1; i >= 0; --i){
						NumberPicker p = digitPickers[i];
						numberKey += (p.getValue() * power);
						power *= 10;
					}
					// A zero means every picker is at 0; nothing is saved in that case, but the
					// dialog still closes.
					if (numberKey > 0) {
						// The digits are in tenths, so 705 is stored as 70.5.
						float weight = ((float)numberKey) / 10;
						try{
							ContentValues values = new ContentValues();
							prefs.saveResourceValue(fieldId, numberKey);
							String clause = "y=" + year + " and m=" + month + " and d=" + day + typeClause;
							int count = 0;
							Cursor cursor = db.rawQuery("select count(w) from weight where " + clause, null);
							if(cursor != null){
								if(cursor.moveToNext())
									count = cursor.getInt(0);
								cursor.close();
							}
							values.put("w", weight);
							if(count == 0){
								values.put("y", year);
								values.put("m", month);
								values.put("d", day);
								// The type column is written only for goalStore rows, where the
								// clause filters on type; weightStore rows get just y, m, d and w.
								if(typeClause.length() > 0){
									values.put("type", host.metricIndex);
								}
								db.insert("weight", null, values);
							}else{
								db.update("weight", values, clause, null);
							}
							GregorianCalendar date = new GregorianCalendar();
							// The stored one-based month is turned back into Calendar's zero-based
							// month before reloading.
							date.set(year, month - 1, day);
							host.loadMonth(date);
						}catch(Exception x){}
					}
				}
			}
			// Cancel and a zero entry also reach this line, closing the dialog without writing
			// anything.
			onClose();
		}catch(Exception x){
			ErrorLogger.log(x);
		}
	}
}
