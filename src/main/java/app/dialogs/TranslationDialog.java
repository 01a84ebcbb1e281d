/*
 * Shows a fixed nine-row list pairing each app string's English text with its current-locale text
 * and any custom text stored in StringStore. Tapping a row opens TranslationEditorDialog, and an
 * autocomplete over the English texts scrolls the list to the chosen row. onEvent with 40 or 41
 * stores a progress dialog in the dialog field and starts a FileTransferThread; TransferDoneTask
 * later dismisses that dialog and, for 41, refreshes the adapter first. Reset opens
 * ConfirmDeletionDialog with this dialog passed in, and accept refreshes StringStore
 * asynchronously for one particular key.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.tts.events.ShadowDrawableBuilder;
import app.ui2.ErrorLogger;
import app.ui2.StringStore;
import app.ui2.TranslationEditorDialog;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TranslationDialog extends BaseScreen implements AdapterView.OnItemClickListener, LongKeyMap.ValueAcceptor {

	/**
	 * This has the same value as the line-reading mode that onEvent hands to FileTransferThread.
	 */
	private static final int REQUEST_CODE_OPEN_DOC = 41;
	
	private List<String> words = new ArrayList<String>();
	TranslationAdapter adapter = new TranslationAdapter();
	/**
	 * Read once per dialog and passed with the row position to StringStore.hasItem.
	 */
	final int seed = QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1);
	
	class TranslationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Nine rows, matching the length of translationIds and the loop bound in onClose.
			return 9;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_my_translation_item, parent, false);
			}
					
			try {
				
				// A new background drawable is built on every bind, whether or not the view was
				// recycled.
				convertView.setBackground(new ShadowDrawableBuilder(1, "757575", 6.0f).addLayer(6.0f, 0xFFFFFFFF).build());

				// 0 means the row's id has not been looked up yet, so it is fetched from
				// StringStore.resIdFor and cached.
				int stringId = translationIds[position];
				
				if (stringId == 0) {
					stringId = StringStore.resIdFor(position);
					translationIds[position] = stringId;
				}
				
				// The same id gives the English text through englishResources and the
				// current-locale text through setTextResource.
				setTextString(convertView, R.id.english, englishResources.getString(stringId));
				setTextResource(convertView, R.id.app_trans, stringId);
				
				if (StringStore.hasItem(position, seed)) {
					setTextString(convertView, R.id.my_trans, StringStore.lookupText(position));
					setImageResourceById(convertView, R.id.imageview, R.drawable.translation_row_on);
				} else {
					// Rows without a stored item show a single space and the plain row icon.
					setTextString(convertView, R.id.my_trans, " ");
					setImageResourceById(convertView, R.id.imageview, R.drawable.translation_row);
				}
				
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			return convertView;
		}
	}
	
	private final static void attachAutoComplete(View rootView, 
			AdapterView.OnItemClickListener listener, ArrayAdapter<String> adapter) {
		try{
			AutoCompleteTextView textView = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);
			textView.setOnItemClickListener(listener);
			// A threshold of 1 starts suggestions after the first typed character.
			textView.setThreshold(1);
			textView.setAdapter(adapter);
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private int [] translationIds = new int[9];
	
	private Resources englishResources;
	
	public TranslationDialog() {
		
		try {
			
	        // A copy of the configuration set to English yields Resources that return English
	        // strings whatever the device locale is.
	        Configuration config = new Configuration(activity.getResources().getConfiguration());
	        config.setLocale(new Locale("en"));
	        englishResources = activity.createConfigurationContext(config).getResources(); 
	        
		}
		catch(Exception e) {
			ErrorLogger.log(e);
        }

        // Falls back to the current-locale resources if building the English ones failed, so later
        // getString calls still have a target.
        if (englishResources==null) englishResources = resources;

	}
	
	private void setupAutoComplete() {
		attachAutoComplete(rootView, this,
				new ArrayAdapter<String>(activity, R.layout.simple_dropdown, words));
	}
	
	@Override
	public final void onEvent(int event, Object... data) {
	
		try {
			
			if (event == 40 || event == 41) {
				
				// The progress dialog is stored before the thread starts because TransferDoneTask
				// reads owner.dialog when the transfer finishes. data[0] must be the picked Uri.
				dialog = BaseScreen.createProgressDialog();
				Thread t = new FileTransferThread(this, event, (Uri)data[0]);
				t.start();
				
			} else {
				// Any other event just rebinds the visible rows.
				adapter.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	Dialog dialog;
	
	@Override
	public void accept(LongKeyMap data) {
		try {
			if (data.getKey()==1533177138935L) {
				// Only this one key triggers the refresh, and refreshAsync is given the adapter to
				// update.
				StringStore.refreshAsync(activity, adapter);
			}
					
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}


	@Override
	public final void onClose() {

		rootView = showLayout(R.layout.layout_my_translation);
		
		if (rootView != null) {			
			
			setHeader(rootView, R.string.translate, -12345273);
			
			ListView list = (ListView) rootView.findViewById(R.id.listview);
			
			list.setAdapter(adapter);		
			list.setOnItemClickListener(this);   
			
			setClickListeners(R.id.ok, R.id.reset, R.id.export_file, R.id.import_file);
			
			// The search offers the rows' English texts, in row order, so a word's index is its row.
			for (int i = 0; i < 9; i++) {
				words.add(englishResources.getString(StringStore.resIdFor(i)));
			}
			setupAutoComplete();
			
		} else {
			QuarotiaActivity.updateTexts();
		}
	}

	@Override
	public final void onClick(View v) {
		
		try {
			
			if (screenId == -1) return;
			
			int id = v.getId();
			
			if (id == R.id.ok) {
				onClose();
			} else if (id == R.id.reset) {
				
				new ConfirmDeletionDialog(this).onClose();
				
			} else if (id == R.id.export_file) {
			
				StringStore.exportStrings();
			
			} else if (id == R.id.import_file) {
			
				try {
					
					// CATEGORY_OPENABLE limits the picker to documents that can be opened as
					// streams, here plain text ones.
					final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("text/plain");
					activity.startActivityForResult(intent, REQUEST_CODE_OPEN_DOC);
					
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		
		try {
			// One listener serves both the list and the autocomplete dropdown, told apart by the
			// list's id.
			if (list.getId() == R.id.listview) {
				new TranslationEditorDialog(this, position).onClose();
			} else {
				
				hideKeyboard(rootView.findViewById(R.id.autocomplete));
				
				// Suggestions are filtered, so the dropdown position is not the row. The picked
				// word is matched back against words to find its row instead.
				String word = (String) list.getItemAtPosition(position);
	 
				int selectedIndex = 0;
				for (String w : words) {
					if (word.equals(w)) break;
					selectedIndex++;
				}
	 
				ListView myList = (ListView) rootView.findViewById(R.id.listview);
				myList.smoothScrollToPosition(selectedIndex);
			}
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
    }

}
