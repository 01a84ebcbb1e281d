/*
 * Lets the user enter a height for the BMI dialog as digit pickers. In metric mode it uses four
 * digits in tenths of a centimetre. In imperial mode it uses a feet picker plus four digits of
 * inches in hundredths. On OK the digits are combined into one integer, saved under the preference
 * keys that BmiDialog.refresh reads, and the BMI dialog is refreshed before this one closes.
 */
package weight3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class HeightDialog extends BaseScreen {

	private BmiDialog bmiDialog;
	private final Preferences prefs = Preferences.weightSettings();
	private boolean metric;
	private NumberPicker[] digitPickers;
	private NumberPicker feetPicker;
	
	public HeightDialog(BmiDialog bmiDialog, boolean usrmodeMetric){
		metric = usrmodeMetric;
		this.bmiDialog = bmiDialog;
	}
	/**
	 * The metric height is stored in tenths of a centimetre, so 1755 gives 175.5; for imperial
	 * this always returns 0.0, because feet and inches are read separately from their own keys.
	 */
	public final static double getSavedHeight(boolean metric){
		double height = 0.0;
		if(metric){
			height = Preferences.weightSettings().getOrCreateInt(R.id.last_height, 0);
			height /= 10;
		}
		return height;
	}
	@Override
	public final void onClose(){
		int layoutId = metric ? R.layout.dialog_height_input_unit_kg: 
			R.layout.dialog_height_input_unit_pounds; 
		rootView = showLayout(layoutId);
		if(rootView != null){
			if(metric){
				digitPickers = setNumberPickers(prefs, R.id.last_height, (ViewGroup)rootView.findViewById(R.id.number_layout), 
						new int[]{R.id.height_input_n1, R.id.height_input_n2, R.id.height_input_n3,
						R.id.height_input_n4});
				// Capping the leading digit at 2 limits the entry to at most 299.9 cm.
				digitPickers[0].setMaxValue(2);
			}else{
				feetPicker = (NumberPicker)rootView.findViewById(R.id.height_feet_n1);
				feetPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				feetPicker.setMaxValue(9);
				feetPicker.setMinValue(0);
				int savedFeet = prefs.getOrCreateInt(R.id.last_feet, 0);
				feetPicker.setValue(savedFeet);
				digitPickers = setNumberPickers(prefs, R.id.last_inche, (ViewGroup)rootView.findViewById(R.id.number_layout), 
						new int[]{R.id.height_input_n1, R.id.height_input_n2, R.id.height_input_n3,
						R.id.height_input_n4});
			}
			setClickListeners(R.id.ok, R.id.cancel);
			setCardTouchId(rootView, R.id.cardview);
		}
	}
	
	@Override
	public final void onClick(View v){
	    try{
	        if(screenId == -1){
	              return;
	        }
	        if(v.getId() == R.id.ok){
		        int numberKey = 0;
	        	int power = 1; 
		        // The pickers are read right to left, with the power of ten growing each step;
		        // pickers showing 1,7,5,5 give 1755.
		        for(int i = digitPickers.length - 1; i >= 0; --i){
		        	NumberPicker p = digitPickers[i];
		        	numberKey += (p.getValue() * power);
		        	power *= 10;
		        }
                if(metric){
                      prefs.saveResourceValue(R.id.last_height, numberKey);	
                }else{
                      prefs.saveResourceValue(R.id.last_feet, feetPicker.getValue());
                      prefs.saveResourceValue(R.id.last_inche, numberKey);
                }
                // Refreshing before close makes BmiDialog reread the keys just written and
                // recompute the index.
                bmiDialog.refresh();
               }
               // Non-OK clicks also reach this line, so cancel closes the dialog without saving
               // anything.
               onClose();
	    }catch(Exception x){
	    	ErrorLogger.log(x);
	    }
	}
}
