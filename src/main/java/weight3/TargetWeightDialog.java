/*
 * Edits a goal value with four digit pickers. The preference key is chosen from the host's
 * metricIndex: 0 for the weight goal, 1 for the BMI goal and 2 for the body-fat goal. On OK the
 * digits are combined into an integer, saved under that key, and the host reloads the current
 * month. Other clicks only close the dialog.
 */
package weight3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.util.GregorianCalendar;

public class TargetWeightDialog extends BaseScreen{

	private final WeightActivity host;
	private Preferences prefs = Preferences.weightSettings();
	private NumberPicker[] digitPickers;
	/**
	 * The key is chosen when the dialog is shown and reused in onClick, so the value is saved
	 * under the same key it was loaded from.
	 */
	private int fieldId;
	
	public TargetWeightDialog(WeightActivity host){
		this.host = host;
	}
	
	@Override
	public final void onClose(){
		rootView = showLayout(R.layout.dialog_target_weight);
		if(rootView != null){
			// mode 0: weight, 1: bmi, 2: body fat
			switch(host.metricIndex){
			case 0:
				fieldId = R.id.last_goal;
				break;
			case 1:
				fieldId = R.id.last_goal_bmi;
				break;
			case 2:
				fieldId = R.id.last_goal_bfp;
				break;
			}
			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.number_layout);
			digitPickers = setNumberPickers(prefs, fieldId, layout, 
					new int[]{R.id.weight_goal_n1, R.id.weight_goal_n2, R.id.weight_goal_n3,
					R.id.weight_goal_n4});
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
					// Pickers showing 0,6,5,0 combine to 650, with the rightmost picker as the
					// units digit.
					for(int i = digitPickers.length - 1; i >= 0; --i){
						NumberPicker p = digitPickers[i];
						numberKey += (p.getValue() * power);
						power *= 10;
					}
					prefs.saveResourceValue(fieldId, numberKey);
					// The current month is reloaded, presumably because the goal does not belong
					// to any single day.
					host.loadMonth(new GregorianCalendar());
				}
				onClose();
			}
		}catch(Exception x){
			ErrorLogger.log(x);
		}
	}
	
}
