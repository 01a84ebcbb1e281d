/*
 * Edits a user translation for one string entry. onClose builds the editor and titles it with the
 * current-language text and the English text, read through a copy of the configuration set to
 * English. It pre-fills the field and shows reset when a custom text already exists. onClick saves
 * the trimmed text on OK, saves null on reset, leaves the store alone on cancel, and notifies the
 * parent screen in the first two cases before closing.
 */
package app.ui2;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.Locale;

public class TranslationEditorDialog extends BaseScreen {

	private Resources resources2;
	private EditText editText;
	private BaseScreen parent;
	private int entryId;
	
	public TranslationEditorDialog(final BaseScreen parent, int entryId){

		this.parent = parent; 
		this.entryId = entryId;
	}
	
	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.layout_translation_editor);
		
		if ( rootView != null){ 
			
			try {
				// A copied configuration keeps the activity's own resources unchanged while an
				// English-locale context is made.
				Configuration configuration = new Configuration(activity.getResources().getConfiguration());
				configuration.setLocale(new Locale("en"));
				resources2 = activity.createConfigurationContext(configuration).getResources();
			}
			catch ( Exception ex){ 
				ErrorLogger.log(ex);
			}
			int resId = StringStore.resIdFor(entryId);
			setTextString(rootView, R.id.title, getString2(resId) + " (" + getString2(R.string.english) + " : " + resources2.getString(resId) + ")");
			editText = (EditText) rootView.findViewById(R.id.edit);
			if ( StringStore.hasItem(entryId, QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1))){
				editText.setText(StringStore.lookupText(entryId));
				applyVisibilityIds(View.VISIBLE, rootView, R.id.reset);
			}
			editText.requestFocus();
			showKeyboard(editText);
			setCardTouch(rootView);
		
			setClickListeners(R.id.cancel, R.id.ok, R.id.reset);
			setBackgroundById(rootView, R.id.title, makeDrawable(0xffeeeeee, 0, 0, new float[] {5, 5, 5, 5, 0, 0, 0, 0}));
			setTextString(rootView, R.id.my_translation, getStringOr(R.string.my_x, getString2(R.string.translations))); 
		}
	}

	public void onClick(View view) {

		try {
			
			int id = view.getId();
			
			if (id == R.id.cancel){
				//close
			}
			else{ 
				// Stays null for reset, so setCustomText gets null for any id other than ok and
				// cancel.
				String saveText = null;
				if ( id == R.id.ok){
					saveText = editText.getText().toString().trim();
				}
				StringStore.setCustomText(entryId, saveText);
				if ( parent != null) { 
					parent.onEvent(25137984);
				}
			}
			if ( editText.hasFocus()){
				hideKeyboard(editText);
			}
		}
		catch ( Exception ex){ 
			ErrorLogger.log(ex);
		}
		// Runs even after an exception, so the dialog always closes.
		onClose();
	}
}
