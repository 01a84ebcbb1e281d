/*
 * Runs on BaseScreen.handler after a FileTransferThread ends: it refreshes the owner's list only
 * for mode 41, then dismisses the owner's progress dialog.
 */
package app.dialogs;

import app.ui2.ErrorLogger;

class TransferDoneTask implements Runnable {
	
	final FileTransferThread thread;
	
	TransferDoneTask(FileTransferThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void run() {
		try {
			if (thread.mode == 41) {
				thread.owner.adapter.notifyDataSetChanged();
			}
			thread.owner.dialog.dismiss();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}

	}
}
