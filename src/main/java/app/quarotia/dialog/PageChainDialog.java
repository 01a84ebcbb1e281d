/*
 * Lets the user pick, through a spinner, which other row follows a program in a chain. The choice
 * is stored both as the next_pg_chain preference under settingKey and through
 * QuarotiaDatabase.savePageChain. Position 0 is a "-" entry meaning no successor; OK saves, and
 * any button then calls onClose.
 */
package app.quarotia.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class PageChainDialog extends BaseScreen implements AdapterView.OnItemSelectedListener {

	private final List<SetListView.SetRow> chainItems;
	/**
	 * chainLabels and chainValues run parallel to the spinner labels: each index holds the tag and
	 * row id of the entry shown there, with index 0 holding "-" and -1.
	 */
	private final List<String> chainLabels = new ArrayList<>();
	private final List<Integer> chainValues = new ArrayList<>();
	private final String settingKey;
	private final int programId;
	/**
	 * Stays -1 until the spinner reports a selection; like 0, it saves as no successor.
	 */
	private int selectedPosition = -1;

	public PageChainDialog(List<SetListView.SetRow> chainItems, String settingKey, int programId){
		super();
		this.chainItems = chainItems;
		this.settingKey = settingKey;
		this.programId = programId;
	}

	private final void populateChainSpinner(){
		try {
			List<String> labels = new ArrayList<String>();
			labels.add("-");
			chainLabels.add("-");
			chainValues.add(-1);

			int currentPageRowId = QuarotiaDatabase.resolvePage(programId);
			int selectedIndex = 0;

			for (int index = 0; index < chainItems.size(); index++) {
				SetListView.SetRow setting = chainItems.get(index);
				String key = setting.tag;
				int rowId = setting.rowId;
				// Skips the program itself and any row that resolvePage maps to this program, so
				// neither appears as a choice.
				if (rowId == programId || programId == QuarotiaDatabase.resolvePage(rowId))
					continue;

				labels.add(setting.title);
				chainLabels.add(key);
				chainValues.add(setting.rowId);

				// Preselects the row matching the program's current resolved page; if none
				// matches, the "-" entry stays selected.
				if (rowId == currentPageRowId)
					selectedIndex = labels.size() - 1;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, labels);
			adapter.setDropDownViewResource(R.layout.spinner_layout);
			Spinner spinner = rootView.findViewById(R.id.spinner);
			spinner.setAdapter(adapter);
			if(selectedIndex < labels.size()) {
				spinner.setSelection(selectedIndex);
			}
			spinner.setOnItemSelectedListener(this);
		} catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	private final void saveChainSelection(){
		try{
			Preferences props = new Preferences(settingKey);
			// Any position up to 0 removes the preference and stores row id -1 with no tag.
			if(selectedPosition <= 0){
				props.remove("next_pg_chain");
			} else {
				props.saveString("next_pg_chain", chainLabels.get(selectedPosition));
			}
			if(selectedPosition <= 0){
				QuarotiaDatabase.savePageChain(programId, settingKey, -1, null);
			} else {
				QuarotiaDatabase.savePageChain(programId, settingKey, chainValues.get(selectedPosition), chainLabels.get(selectedPosition));
			}
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.layout_program_chain);
		if(rootView != null) {
			BaseScreen.setupCard(rootView);
			populateChainSpinner();
			setClickListeners(R.id.ok, R.id.cancel);
		}
	}

	@Override
	public final void onClick(View button) {
		if(screenId == -1) return;
		if (button.getId() == R.id.ok) {
			saveChainSelection();
		}
		// Cancel and OK both end in onClose; only OK saves.
		onClose();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
