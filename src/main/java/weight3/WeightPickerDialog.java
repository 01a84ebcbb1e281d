/*
 * Lets the user pick a weight for the BMI dialog with four digit pickers, preloaded from the
 * last_weight preference. On OK the digits are combined into one integer in tenths and handed to
 * the BMI dialog, which stores it and refreshes.
 */
package weight3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class WeightPickerDialog extends BaseScreen{

	private BmiDialog bmiDialog;
	private NumberPicker[] digitPickers;
	
	public WeightPickerDialog(BmiDialog bmiDialog){
		this.bmiDialog = bmiDialog;
	}
	
	@Override
	public final void onClose(){
		rootView = showLayout(R.layout.dialog_weight_input);
		if(rootView != null){
			setTextResource(rootView, R.id.title, R.string.weight);
			digitPickers = setNumberPickers(Preferences.weightSettings(), R.id.last_weight, 
					(ViewGroup)rootView.findViewById(R.id.number_layout), new int[]{R.id.n1, R.id.n2, R.id.n3, R.id.n4});
			setCardTouchId(rootView, R.id.cardview);
			setClickListeners(R.id.ok, R.id.cancel);
		}
	}
	
	@Override
	public final void onClick(View v){
		try{
			if(screenId != -1 && v.getId() == R.id.ok){
				int numberKey = 0;
				int power = 1; 
				for (int i = digitPickers.length - 1; i >= 0; --i) {
					NumberPicker p = digitPickers[i];
					numberKey += (p.getValue() * power);
					power *= 10;
				}
				// The raw number is passed as is, so 7,0,5,0 gives 7050 and BmiDialog divides it
				// by 10 when it reloads.
				bmiDialog.onWeightEntered(numberKey);
			}
			// This is reached after OK and after cancel alike, so the picker always closes.
			onClose();
		}catch(Exception x){
			ErrorLogger.log(x);
		}
	}
}
