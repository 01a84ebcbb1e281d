/*
 * Shows a small menu for one date that offers to add a value or to delete the date. Add opens a
 * WeightInputDialog for the date. Delete opens a ConfirmDeletionDialog with this object as its
 * acceptor, and accept then asks the host to delete the day when the confirming key comes back.
 */
package weight3;

import android.view.View;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.text.DateFormat;
import java.util.Calendar;

public class WeightEditDialog extends BaseScreen implements LongKeyMap.ValueAcceptor{

	private final WeightActivity host;
	private final Calendar date;
	
	public WeightEditDialog(WeightActivity host, Calendar date){
		this.host = host;
		this.date = date;
	}
	
	@Override
	public void accept(LongKeyMap map) {
	    try{
	      // key reported when the deletion is confirmed
	      if(map.getKey() == 1533177138935L){
	    	  host.deleteDay(date);
	      }
	    }catch(Exception x){ErrorLogger.log(x);}
	}

	@Override
	public final void onClose(){
		rootView = showLayout(R.layout.weight_edit_dialog);
		if(rootView != null){
			setTextString(rootView, R.id.title, "" + DateFormat.getDateInstance().format(date.getTime()));
			setClickListeners(R.id.cancel, R.id.edit_add, R.id.edit_delete);	
			setWidthScaled(rootView, R.id.cardview, 8, 10);
			setCardTouchId(rootView, R.id.cardview);
		}
	}	
	@Override
	public void onClick(View v){
		if(screenId != -1){
			switch(v.getId()){
			case R.id.edit_add:
				new WeightInputDialog(host, date).onClose();
				break;
			case R.id.edit_delete:
				new ConfirmDeletionDialog(this).onClose();
				break;
			}
			// Every click closes this menu, including add and delete, once the follow-up dialog
			// has been opened.
			onClose();
		}
	}
}
