/*
 * Shows the background option card in one of two forms, chosen at construction. In simple mode the
 * checkbox and ok button are hidden. Otherwise the checkbox is preloaded from the
 * "enable_background" system preference, and ok applies it through
 * QuarotiaActivity.setBackgroundEnabled. Ok and cancel both end in onClose. The two logo views
 * open a fixed web address and leave the card as it is.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;

public class PremiumDialog extends BaseScreen {

	private final boolean simpleMode;
	private CheckBox checkBox;
	
	public PremiumDialog(boolean mode) {
		this.simpleMode = mode;
	}
	
	@Override
	public final void onClose() {
  		
		rootView = showLayout(R.layout.dialog_premium);
  		
  		if (rootView != null) {
  			
  			checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
  			
  			if (simpleMode){
  				
  				checkBox.setVisibility(View.GONE);
  				rootView.findViewById(R.id.ok).setVisibility(View.GONE);
  				
  			} else {
  				
  				Preferences store = Preferences.system();
  				
  				// The preference default depends on the running package name: 1 for the package
  				// matched here and 0 elsewhere. With nothing stored, the checkbox therefore starts
  				// ticked only in that package.
  				boolean adFreeVersion = "com.zenmelin.workout.tabataadfree".equals(activity.getPackageName());
  				
  				checkBox.setChecked(
  						store.readInt(
  								"enable_background", 
  								adFreeVersion ? 1 : 0) == 1);
  				
  				TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
  				
  				View adFreeLogo = rootView.findViewById(R.id.get_it_on);
  				adFreeLogo.setVisibility(View.INVISIBLE);
  				
  				titleTextView.setText(R.string.background);
  				
  				TextView desc = (TextView) rootView.findViewById(R.id.desc);
  				desc.setText("");
  				desc.setVisibility(View.VISIBLE);
  			}
  			
  			setCardTouchId(rootView, R.id.cardview);
  			setClickListeners(R.id.cancel, R.id.ok, R.id.ad_free_logo, R.id.get_it_on);
  		}
  	}

	@Override
	public final void onClick(View v) {
		
		if (screenId == -1) return;
		
		int id = v.getId();
		
		if (id == R.id.ok) {
			
			// The cast assumes the host activity is a QuarotiaActivity. Any exception here,
			// including a failed cast, is dropped and the flow still reaches onClose.
			try {
				((QuarotiaActivity)activity).setBackgroundEnabled(checkBox.isChecked());
			}
			catch(Exception e) {
			}
			
		} else if (id == R.id.cancel) {
			// closes the dialog below
		} else if (id == R.id.ad_free_logo || id == R.id.get_it_on) {
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenmelin.workout.tabataadfree"));
			activity.startActivity(intent);
			// Returning here skips onClose, so the card stays up after the store page opens.
			return;
		} else {
			// Clicks on any other id also return without calling onClose.
			return;
		}
		onClose();
	}
}
