/*
 * Offers two sets of backup and restore actions plus repair tools on one layout. The "Method 1"
 * buttons open a system document picker, to create a file for backup or open one for restore, and
 * onEvent receives the chosen Uri. It then either writes a zip built by BackupTask to that Uri or
 * imports a picked zip. A picked zip is imported by copying it to a local temp file first, or by
 * handing the Uri to BackupManager, depending on the copyThroughTemp flag that the migrate button
 * sets. onClose builds and wires the layout and is called again after finished actions to refresh
 * it, while setWaiting toggles a touch-blocking wait overlay on whichever instance shows this
 * layout.
 */
package app.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.backup2.BackupTask;
import backup.BackupWriter;
import backup.Restorer;
import app.quarotia.migrate.WorkoutMigrator;
import app.backup.BackupRestorer;
import app.screens.BackupManager;
import app.ui2.DataMigrator;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class BackupRestoreOldScreen extends BaseScreen {

	/**
	 * Chooses the restore route in onEvent: true copies the picked file to a temp zip and imports
	 * it, false passes the Uri to BackupManager; only the migrate button sets it to false, and
	 * nothing here sets it back.
	 */
	private boolean copyThroughTemp = true;
	private static void startCreateBackup(){
		try{
		Calendar c = Calendar.getInstance();
		// Stores the base name in BackupTask's static field; Calendar months are zero-based so 1
		// is added, and the parts are joined without padding, so month 3 contributes "3", not
		// "03".
		BackupTask.backupName = "Quarotia_Timer_Backup_"
			+ (""+c.get(Calendar.YEAR)) + (""+(c.get(Calendar.MONTH)+1))
			+ "" + (""+c.get(Calendar.DAY_OF_MONTH)) + "_"+ (""+c.get(Calendar.SECOND));

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_TITLE, BackupTask.backupName+".zip");
		// 47 is the event id onEvent treats as "write backup"; any other id there is handled as a
		// restore.
		activity.startActivityForResult(intent, 47);
		}catch(Exception err){ErrorLogger.log(err);}				
	}
	
	public static void setWaiting(boolean wait){
		try{
		// Finds the live screen by its layout id, so this static helper works without a reference;
		// if no such screen is found it does nothing.
		BaseScreen b = BaseScreen.findScreenById(R.layout.layout_backup_old_version);
		if(b!=null){
			((BackupRestoreOldScreen)b).setWaitOverlay(wait);
		}}catch(Exception err){ErrorLogger.log(err);}						
	}
	
	private static void startPickBackup(){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		// onEvent never tests for 48; this result reaches the restore branch only because it
		// differs from 47.
		activity.startActivityForResult(intent, 48);		
	}
	
	// Copy the picked zip into a temp file, then import it
	private void restoreFromStream(Uri uri){
		try{
		InputStream in = activity.getContentResolver().openInputStream(uri);
		// The temp zip lives in a "backupziptemp" folder in app-private storage, created on first
		// use; the fixed file name means each restore overwrites the previous copy.
		File tempzip = new File(activity.getFilesDir(),"backupziptemp");
		if(!tempzip.exists()){tempzip.mkdir();}
		tempzip = new File(tempzip,"tempzip.zip");
		OutputStream out = new FileOutputStream(tempzip);
		// Copy all bytes
		byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the count actually read is written, so a
        // short final chunk adds no stale buffer bytes.
        while ((read = in.read(buffer)) != -1) {
        	out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();		
		// Import starts only after the copy is flushed and closed, so importBackupFile reads a
		// complete file.
		importBackupFile(tempzip);
		}catch(Exception err){ErrorLogger.log(err);}				
	}
	
	// Backup to URI
	private void writeBackupToUri(Uri uri){
		try{
		BackupTask backupTask = new BackupTask(activity,true,false);
		// Gathers the database file and settings folder named here; buildBackup then writes them
		// into a local zip that is streamed to the chosen document below.
		backupTask.scanBackupSources("datalite1925.db", "dir_setting");
		File zipFile = backupTask.buildBackup();
		OutputStream out = activity.getContentResolver().openOutputStream(uri);
		InputStream in;
		try{
			byte[] buffer = new byte[4096];
			in = new FileInputStream(zipFile);
	        try { 
	            while (true) {
	                int length = in.read(buffer);
	                if (length == -1) {
	                    break;
	                }
	                out.write(buffer, 0, length);
	            }
	            // If writing fails, the inner catch logs and returns, so neither the success toast
	            // nor the cleanup below runs.
	            out.close();
	        }
	        catch(Exception err){ErrorLogger.log(err); return;}
	        finally {
	            in.close();
	        }				
		}
		catch(Exception err){ErrorLogger.log(err); return;}
		Toast.makeText(activity,"Succeed !",Toast.LENGTH_LONG).show();
		try{
			// Deletes the zip and then its parent folder; File.delete removes a directory only
			// when it is empty, so the folder stays if it holds other files.
			File temp = zipFile.getParentFile();
			zipFile.delete();
			temp.delete();
		}
		catch(Exception ignore){ErrorLogger.log(ignore);}
		// Rebuilds the layout once the backup has been written.
		onClose();
		}catch(Exception err){ErrorLogger.log(err);}		
	}
	
	@Override public final void onEvent(int eventId, Object... args) {
		try{
			if(eventId == 47){
				// args[0] must be the picked Uri; anything else fails the cast and is only logged.
				Uri uri = (Uri)args[0];
				writeBackupToUri(uri);
			}
			else {
				if(copyThroughTemp){
					Uri uri = (Uri)args[0];
					restoreFromStream(uri);
				}
				else {
					BackupManager bmng = new BackupManager();
					bmng.restore((Uri)args[0]);
				}
			}
		}catch(Exception err){ErrorLogger.log(err);}		
	}
	
	public final void setWaitOverlay(boolean wait){
		try {
		// Does nothing if the current layout has no wait_layout view.
		View v = rootView.findViewById(R.id.wait_layout);
		if(v!=null){
			if(wait){
				v.setVisibility(View.VISIBLE);
				// A listener that returns true consumes every touch on the overlay, so the
				// controls beneath can't be pressed while it is visible.
				v.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {return true;}									
				});
			}
			else {
				// Removing the listener before hiding lets touches through again.
				v.setOnTouchListener(null);
				v.setVisibility(View.GONE);
			}
		}
		}catch(Exception err){ErrorLogger.log(err);}		
	}

	public void importBackupFile(File zip){
		// A null zip is ignored without closing or refreshing the screen.
		if(zip!=null){
			// Falls back to BackupRestorer when BackupTask reports failure. Settings are imported
			// into the database on either path; BackupRestorer does so when its files are written.
			if(!(new BackupTask(activity,false,true)).restoreBackup(zip, true)){
				(new BackupRestorer()).restore(zip,true);
				onClose();
			}
			else {
				onClose();
				// Reload UI (the classic one: the new one rebuilds its tabs when shown)
				try {
					// The cast holds only when the activity is a QuarotiaActivity; a failure is
					// logged and the settings import below still runs.
					if(!QuarotiaDatabase.newUi) ((QuarotiaActivity)activity).showProgramName(null);
				}catch(Exception err){ErrorLogger.log(err);}
				DataMigrator.importSettingsToDatabase();
			}
		}
	}

	@Override public void onClose() {
		// showLayout may return null, and then nothing is wired.
		rootView = showLayout(R.layout.layout_backup_old_version);
		if(rootView!=null){
			setClickListeners(R.id.backup,R.id.restore,R.id.cancel,R.id.ok,R.id.backup_2024,R.id.restore_2024);

			BaseScreen.setTextString(rootView,R.id.method_1,"Method 1 (Original Backup / Restore)");
			BaseScreen.setTextString(rootView,R.id.method_2,"Method 2 (New Backup / Restore)");
			BaseScreen.setTextString(rootView,R.id.wait_text,"Please wait...");

			// Customize
			View v = rootView.findViewById(R.id.method_1_layout);
			if(v!=null){
				v.setBackground(BaseScreen.makeRoundedBackground(0x00ffffff, 0.5f, 0xff757575, 5));
			}
			v = rootView.findViewById(R.id.method_2_layout);
			if(v!=null){
				v.setBackground(BaseScreen.makeRoundedBackground(0x00ffffff, 0.5f, 0xff757575, 5));
			}

			boolean premiumInstalled = QuarotiaDatabase.featureUnlocked;

			// Each optional control sits in its own try, so a missing view throws on first use and
			// is logged while the rest of the setup still runs.
			try{
				v = rootView.findViewById(R.id.migrate_from_old_backup);
				v.setOnClickListener(this);
				v.setBackground(BaseScreen.makeRoundedBackground(Color.WHITE, 0.5f,0xff757575, 5));
			}catch(Exception err){ErrorLogger.log(err);}

			try{
				v = rootView.findViewById(R.id.fix_issue);
				BaseScreen.setTextString(rootView,R.id.fix_issue,"Try to load the old data");
				v.setOnClickListener(this);
				v.setBackground(BaseScreen.makeRoundedBackground(Color.WHITE, 0.5f,0xff757575, 5));
			}catch(Exception err){ErrorLogger.log(err);}

			try{
				TextView tv = (TextView)rootView.findViewById(R.id.force_use_old_data);
				tv.setBackground(BaseScreen.makeRoundedBackground(Color.WHITE, 0.5f,0xff757575, 5));
				// The checkbox icon mirrors QuarotiaDatabase.hasTts().
				tv.setCompoundDrawablesWithIntrinsicBounds(QuarotiaDatabase.hasTts()?R.drawable.checked_on:R.drawable.checked_off,0,0,0);
				tv.setOnClickListener(this);
			}catch(Exception err){ErrorLogger.log(err);}
		}
	}

	@Override public void onClick(View view) {
		int id = view.getId();
		if(id==R.id.backup){ startCreateBackup(); } // Create
		else if(id==R.id.restore){ startPickBackup(); } // Restore
		else if(id==R.id.backup_2024){
			BackupWriter.startBackup();
		}
		else if(id==R.id.restore_2024){
			Restorer.pickRestoreFile();
		}
		else if(id==R.id.migrate_from_old_backup){
			// Switches onEvent to the BackupManager route before opening the picker, so the next
			// picked file skips the temp copy.
			copyThroughTemp = false; startPickBackup();
		}
		else if(id==R.id.fix_issue){
			// Calls disableFeature with this fixed code, then forces the workout migration and
			// redraws the screen.
			QuarotiaDatabase.disableFeature(14738634);
			WorkoutMigrator.runMigrationForced(false);
			onClose();
		} 
		else if(id==R.id.force_use_old_data){
			// Flips the state reported by hasTts through setRestAction and reloads with loadMode,
			// then redraws the checkbox from hasTts so the icon shows the stored value.
			QuarotiaDatabase.setRestAction(!QuarotiaDatabase.hasTts());
			QuarotiaDatabase.loadMode();
			try{
				((TextView)rootView.findViewById(R.id.force_use_old_data)).setCompoundDrawablesWithIntrinsicBounds(QuarotiaDatabase.hasTts()?R.drawable.checked_on:R.drawable.checked_off,0,0,0);
			}catch(Exception err){ErrorLogger.log(err);}
		}
		else if(id==R.id.cancel || id==R.id.ok){ onClose(); }			
	}
	

}
