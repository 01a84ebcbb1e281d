/*
 * Handles a tap on a row's delete control. It hides the tapped view, plays an entry animation on
 * the row's second delete view, and, when the animation ends, shows that view and hides the row's
 * action view. It then reports the row id to the callback when one is set.
 */
package app.image;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class ClickAction implements View.OnClickListener {
	
	private BaseScreen callback;
	
	public ClickAction() {
	}
	
	@Override
	public void onClick(View view) {
		
		try {
			// The tapped view's tag must hold its row view; a missing or wrong tag throws here,
			// and the catch only logs it.
			final View row = (View) view.getTag();
			view.setVisibility(View.GONE);
			final View secondDelete = row.findViewById(R.id.second_delete);
			// A row without a second delete view only loses the tapped view, and no event is sent.
			if(secondDelete != null) {
				final Animation animation = AnimationUtils.loadAnimation(BaseScreen.activity, R.anim.row_second_delete_in);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						secondDelete.setVisibility(View.VISIBLE);
						BaseScreen.applyVisibilityOf(View.INVISIBLE, row, R.id.action);
						if(callback != null) {
							callback.onEvent(20360555, row.getId());
						}
					}
				});
				secondDelete.startAnimation(animation);
			}
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
}
