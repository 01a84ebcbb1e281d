/*
 * Shows a body-mass-index dialog for one calendar date. It reads the last weight and height from
 * the weight preferences and computes the index in either kilograms and centimetres or pounds and
 * inches, depending on the selected radio button. It also opens the weight and height pickers.
 * Those pickers write their values back into the same preference keys and then call refresh, which
 * reloads the values and recomputes the index. Pressing OK stores the index as a type 1 row for
 * the date in the host's goalStore and reloads that month. Both unit modes read the same
 * last_weight number.
 */
package weight3;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class BmiDialog extends BaseScreen implements RadioGroup.OnCheckedChangeListener{

	private final WeightActivity host;
	private final Calendar date;
	private final Preferences prefs = Preferences.weightSettings();
	private boolean useMetric;
	/**
	 * When updateBmi returns early, bmi keeps its old value, so OK can store a figure left over
	 * from an earlier complete input.
	 */
	private double weight, bmi;
	private double heightValue, inches;//metric height, english inches
	private int feet;//english
	private TextView weightView, heightView;
	private TextView bmiView;
	
	public BmiDialog(WeightActivity activity, Calendar date){
		host = activity;
		this.date = date;
		animated = false;
	}
	
	/**
	 * Recomputes bmi from the current fields; keeps the previous value and colour when weight is
	 * zero or the height for the active unit is zero, so nothing is divided by zero.
	 */
	private final void updateBmi(){
		if (weight == 0 || (useMetric ? heightValue == 0 : (feet == 0 && inches == 0))) {
			return;
		}
		if (useMetric) {
			// Height is in centimetres, so it is divided by 100 to get metres; 70 kg at 175 cm
			// gives 70 / (1.75 × 1.75) ≈ 22.857.
			bmi = weight / ((heightValue / 100) * (heightValue / 100));
		} else {
			double totalInch = (feet * 12) + inches;
			// The 703 factor turns pounds per square inch into the same scale; 160 lb at 5 ft 9 in
			// (69 inches) gives 160 / 4761 × 703 ≈ 23.63.
			bmi = (weight / (totalInch * totalInch)) * 703;
		}
		// This pattern shows at most two decimals and drops trailing zeros, so 22.857 displays as
		// "22.86" and 22.5 as "22.5".
		NumberFormat format = new DecimalFormat("###.##");
		bmiView.setText(format.format(bmi));
		//----------set color for bmi view----------
		if (bmi != 0){
			if (bmi >= 18.5 && bmi <= 24.9)
				bmiView.setTextColor(0xff00ff00);
			else if (bmi < 18.5)
				bmiView.setTextColor(0xffff8f00);
			else if (bmi >= 25)
				bmiView.setTextColor(0xffff0000);
		}
	}
	/**
	 * Writes whatever bmi currently holds under this dialog's date, then reloads that month on the
	 * host so the new row shows; any exception is logged and the dialog carries on.
	 */
	private final void saveWeight(){
		try{
			// type 1 holds the bmi entries
			host.goalStore.saveWeight((float)bmi, date, 1);
			host.loadMonth(date);
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	/**
	 * The weight arrives as the raw picker number in tenths; it is stored first so that refresh,
	 * which reads only from preferences, picks it up.
	 */
	public final void onWeightEntered(int weight){
		prefs.saveResourceValue(R.id.last_weight, weight);
		refresh();
	}
	public final void refresh(){
		weight = prefs.getOrCreateInt(R.id.last_weight, 0);
		// The weight is stored in tenths, so a stored 705 becomes 70.5.
		weight /= 10.0;
		weightView.setText(""+weight);
		if(useMetric){
			heightValue = HeightDialog.getSavedHeight(useMetric);
			heightView.setText("" + heightValue);
		}else{
			feet = prefs.getOrCreateInt(R.id.last_feet, 0);
			inches = prefs.getOrCreateInt(R.id.last_inche, 0);
			// Inches are stored in hundredths, so a stored 1050 becomes 10.5 inches.
			inches /= 100.;
			String feetString = BaseScreen.activity.getString(R.string.feet);
			String inchesString = BaseScreen.activity.getString(R.string.inches);
			heightView.setText("" + feet + " " + feetString + "  " + inches + " " + inchesString);
		}
		updateBmi();
	}
	@Override
	public final void onClose(){
		// This shows the bmi_dialog layout and, only when a root view comes back, looks up the
		// views, wires the listeners, restores the unit and loads the values.
		rootView = showLayout(R.layout.bmi_dialog);
		if(rootView != null){
			weightView = (TextView)rootView.findViewById(R.id.weight);
			heightView = (TextView)rootView.findViewById(R.id.height);
			bmiView = (TextView)rootView.findViewById(R.id.bmi_value);
			setClickListeners(R.id.ok, R.id.weight_edit, R.id.height_edit, R.id.cancel);
			//=======================RadioGroup handler================================
			RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radio_group);
			radioGroup.setOnCheckedChangeListener(this);
			rootView.findViewById(R.id.bmi_info).setOnClickListener(this);
			//=======================Set the radio button state===========================
			RadioButton kilogramsButton = (RadioButton)rootView.findViewById(R.id.kilograms);
			RadioButton poundsButton = (RadioButton)rootView.findViewById(R.id.pounds);
			// The saved value is the id of the checked radio button, and kilograms is the default
			// when nothing has been saved yet.
			int savedState = prefs.getOrCreateInt(R.id.bmi_unit, R.id.kilograms);
			if(savedState == R.id.kilograms){
				kilogramsButton.setChecked(true);
				useMetric = true;
			}else {
				useMetric = false;
				poundsButton.setChecked(true);
			}//end set state
			refresh();//load weight, height
			setTextString(rootView, R.id.title, "" + DateFormat.getDateInstance().format(date.getTime()));	
			setCardTouchId(rootView, R.id.cardview);
		}
	}
	@Override
	//-----------RadioGroup-------------
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Storing the checked id lets the dialog restore the same button next time, and refresh
		// then reloads the height in the newly chosen unit.
		useMetric = (checkedId == R.id.kilograms) ? true: false;
		prefs.saveResourceValue(R.id.bmi_unit, checkedId);
		refresh();
	}
	
	@Override
	public void onClick(View v){
		if(screenId == -1){
			return;
		}
		int viewId = v.getId();
		switch(viewId){
		case R.id.weight_edit:
			WeightPickerDialog weighDialog = new WeightPickerDialog(this);
			weighDialog.onClose();
			return;
		case R.id.height_edit:
			HeightDialog heightDialog = new HeightDialog(this, useMetric);
			heightDialog.onClose();
			return;
		// OK has no return, so after saving it falls through into the cancel case and closes the
		// dialog.
		case R.id.ok:
			saveWeight();
		case R.id.cancel:
			onClose();
			return;
		case R.id.bmi_info:
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseScreen.activity);
			builder.setTitle(R.string.help);
			builder.setMessage(R.string.bmi_info);
			builder.setPositiveButton(android.R.string.ok, null);
			// The message view exists only after show() builds the dialog, so the text is centred
			// after the lookup on the shown dialog.
			TextView message = (TextView)builder.show().findViewById(android.R.id.message);
			message.setGravity(Gravity.CENTER);
			return;
		default:
			break;
		}
	}
}
