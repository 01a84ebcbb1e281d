/*
 * Entry screen for backup and restore: it shows a header, a tappable help link and a button that
 * opens BackupRestoreOldScreen, whose label is built from two string resources.
 */
package app.dialogs;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class BackupRestoreScreen extends BaseScreen {

	private final MovementMethod linkMovement = LinkMovementMethod.getInstance();

	public BackupRestoreScreen(){ super(); }
	public BackupRestoreScreen(BaseScreen back){
		super();
		BaseScreen.setPreviousScreen(back,this);
	}
	
	@Override public void onClose() {
		rootView = showLayout(R.layout.layout_backup_restore);
		if(rootView!=null){
			BaseScreen.setHeader(rootView,R.string.back_up_or_restore,0xff43a047);
			((TextView)rootView.findViewById(R.id.help_link)).setMovementMethod(linkMovement);
			setClickListenerIds(rootView,this,R.id.ok,R.id.enable_old_version);
			BaseScreen.setTextString(rootView,R.id.enable_old_version,
					  BaseScreen.getString2(R.string.old_version)
					+ "("+BaseScreen.getString2(R.string.manually)+")");
		}
	}
	
	@Override public void onClick(View view) {
		int id = view.getId();
		if(id==R.id.ok){
			onClose();
		}
		else if(id==R.id.enable_old_version){
			// A new BackupRestoreOldScreen is created, and its onClose shows and wires its own
			// layout.
			new BackupRestoreOldScreen().onClose();
		}
	}
	

}
