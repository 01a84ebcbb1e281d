/*
 * Runs a caller's work off the UI thread through AsyncTask. onPreExecute shows the optional
 * progress dialog and calls onStarted, doInBackground calls doWork on a worker thread, and
 * onPostExecute hides the dialog and calls onFinished back on the UI thread.
 */
package app.ui2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zenmelin.workout.quarotia.BaseScreen;

public class LoadingTask extends AsyncTask<Void, Void, Void> {


	private final ProgressDialog dialog;
	private final TaskCallbacks callbacks;
	
	
	public interface TaskCallbacks {
		void onStarted();
		void doWork();
		void onFinished();
	}
	
	public LoadingTask(boolean withDialog, TaskCallbacks callbacks) {
		
		// When withDialog is false the dialog stays null and is still passed to
		// BaseScreen.toggleDialog in both UI callbacks.
		this.dialog = withDialog ? BaseScreen.createProgressDialog() : null;
		this.callbacks = callbacks;
	}
	
	@Override
	protected Void doInBackground(Void... values) {
		callbacks.doWork();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {

		BaseScreen.toggleDialog(dialog, false);

		callbacks.onFinished();
	}
	
	@Override
	protected void onPreExecute() {
		
		BaseScreen.toggleDialog(dialog, true);
		
		callbacks.onStarted();
		
	}

}
