/*
 * Shows a hint overlay with a message and an optional image that can be swiped through. showHint
 * rebuilds the layout through onClose, which also binds the message, close and image views, and
 * then fills them in. The swipe handler keeps imageIndex between 0 and minMode and loads each
 * image by base name, mode and index.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.SwipeTouchListener;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.WorkoutTimer;

public class HintDialog extends BaseScreen {

	private TextView messageView;
	private ImageView imageView;
	private View.OnTouchListener closeListener;
	private int imageIndex;
	
	public HintDialog (View.OnTouchListener closeListener){
		this.closeListener = closeListener;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public final void showHint(String message, String imgFileName, final String imgBaseName, final int currentMode, final int minMode){
		
		try {
			
			onClose();
			// Text is turned 90 degrees when the activity is not in portrait.
			messageView.setRotation(QuarotiaActivity.portrait ? 0 : 90);

			if ( message != null) {
				messageView.setText(message.trim());
			}
		}
		catch ( Exception ex){
			ErrorLogger.log(ex); 
		}
		
		// Runs in its own try, so a failure in the message part still lets the image load.
		if ( imgFileName != null){
			try {
				// The first image comes from imgFileName at index 0; swiping back to 0 loads it by
				// base name instead.
				imageIndex = 0;
				loadImageAsync(imageView, imgFileName);
				imageView.setOnTouchListener(new SwipeTouchListener(){

					public void onSwipeRight() {
						if ( imageIndex - 1 >= 0){
							String image = WorkoutTimer.loadImageText(-1, imgBaseName, currentMode, --imageIndex);
							loadImageAsync(imageView, image);						
						}
					}

					public void onSwipeLeft() {
						// With minMode 2 the index can reach 0, 1 and 2.
						if ( imageIndex + 1 <= minMode){
							String image = WorkoutTimer.loadImageText(-1, imgBaseName, currentMode, ++imageIndex);
							loadImageAsync(imageView, image);
						}
					}
						
				});
			}
			catch ( Exception ex){ 
				ErrorLogger.log(ex);
			}
		}
	}
	
	public final void onClose() {
		
		rootView = showLayout(R.layout.dialog_transparent_hint);
		if ( rootView != null){
			
			messageView = (TextView) rootView.findViewById(R.id.hint_msg); 
			View closeButton = rootView.findViewById(R.id.close);
			closeButton.setOnTouchListener(closeListener);
			
			imageView = (ImageView) rootView.findViewById(R.id.hint_img);
			
			// swallow touches so they do not reach the views below
			rootView.findViewById(R.id.transparent_layout).setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}
}
