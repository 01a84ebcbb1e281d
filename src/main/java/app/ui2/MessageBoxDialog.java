/*
 * Shows a message box that hosts a caller-supplied view under an optional title, and closes when
 * OK is tapped.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class MessageBoxDialog extends BaseScreen {

	private final View content;
	private final int titleRes;
	
	public MessageBoxDialog (int resId, View content){
		
		this.content = content;
		this.titleRes = resId;
		
		// Turns off the base screen's animation for this dialog.
		animated = false;
	}
	
	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.layout_message_box);
		
		if ( rootView != null){ 
			
			if ( content != null){ 
				ViewGroup layouts = rootView.findViewById(R.id.layouts);
				layouts.addView(content);
			}
			// Pass -1 as the title resource to leave the layout's title text as it is.
			if ( titleRes != -1){
				setTextResource(rootView, R.id.title, titleRes);
			}
			setCardTouchId(rootView, R.id.cardview);
			
			setClickListeners(R.id.ok);
		}
	}
	
	public final void onClick(View view) {

		// Clicks are ignored while screenId is -1.
		if ( screenId != -1) {
			
			try {
				onClose();
			}
			catch ( Exception ex){
				ErrorLogger.log(ex);
			}
		}
	}
}
