/*
 * Runs a translation file transfer for TranslationDialog off the UI thread, against a content Uri
 * that the user has picked. Mode 40 opens the document for writing. Any other mode reads the
 * document as text lines and stores each parsed entry through StringStore.setCustomText. Failures
 * are logged through ErrorLogger rather than thrown. When the work ends, a TransferDoneTask is
 * posted to BaseScreen.handler, so the owner's list refresh and progress-dialog dismissal run on
 * the handler's thread.
 */
package app.dialogs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.ui2.ErrorLogger;
import app.ui2.StringStore;

import com.zenmelin.workout.quarotia.BaseScreen;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

class FileTransferThread extends Thread {
	
	final Uri uri;
	/**
	 * This is the event value TranslationDialog.onEvent was given, 40 or 41, and TransferDoneTask
	 * checks it again once the work is done.
	 */
	final int mode;
	final TranslationDialog owner;
	
	FileTransferThread(TranslationDialog owner, int mode, Uri uri) {
		super();
		this.owner = owner;
		this.mode = mode;
		this.uri = uri;
	}
	
	@Override
	public final void run() {
		try {
			
			if (mode == 40) {
				// The content resolver may return null here, and then the write is skipped.
				ParcelFileDescriptor pfd = BaseScreen.activity.getContentResolver().openFileDescriptor(uri, "w");
				if (pfd != null) {
					 FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
					 fileOutputStream.write("".getBytes());			    
					 fileOutputStream.close();
					 pfd.close();
				}
			} else {
				
				InputStream inputStream = BaseScreen.activity.getContentResolver().openInputStream(uri);
				
				if (inputStream != null) {
				
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					// Each line is "code=text". Blank lines are skipped after trimming; a bad line is
					// logged and reading continues.
					while (((line = reader.readLine()) != null)) {
						try {
							line = line.trim();
							if (line.length() > 0) {
								int separator = line.indexOf("=");
								// The code is the trimmed text before the first "=" and the
								// translation is everything after it. For example, "12 = Rest "
								// trims to "12 = Rest", giving code 12 and text " Rest" with its
								// leading space kept. A line with no "=" makes indexOf return -1,
								// so substring throws and the line is logged.
								StringStore.setCustomText(Integer.parseInt(line.substring(0, separator).trim()), line.substring(separator + 1));
							}
						}
						catch(Exception e) {
							ErrorLogger.log(e);
						}
				    }
				    
					inputStream.close();
					
				}
			}
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		};
		
	    // This is reached after a logged exception too, so the owner's progress dialog is still
	    // dismissed.
	    BaseScreen.handler.post(new TransferDoneTask(this));
	}

}
