/*
 * Shows an alert with an explanatory body and two buttons: Reset restores sounds through
 * SoundLoader and removes the "enable_background" preference, and Cancel only dismisses. Any
 * failure while building or showing the dialog is swallowed silently.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.SoundLoader;

public class FixIssueDialog {

	public static final void showFixDialog(LayoutInflater inflater){
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(BaseScreen.activity);
			dlg.setTitle(R.string.fix_an_issue);
			// The cast requires fix_layout's root view to be a TextView.
			TextView body = (TextView)inflater.inflate(R.layout.fix_layout, null,false);
			dlg.setView(body);
			dlg.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int which ) {
					SoundLoader.resetSounds();
					dialog.dismiss();
					Preferences.system().remove("enable_background");
				}});
			dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override	public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
				}});
			dlg.create().show();
		}
		catch(Exception err){ ; }		
	}

}
