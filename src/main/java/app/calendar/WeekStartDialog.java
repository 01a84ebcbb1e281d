/*
 * Shows a settings card with week-start and background options. A click on either calls onClose
 * again and sends the listener a LongKeyMap under a fixed key. The map holds the clicked view id
 * under another fixed key.
 */
package app.calendar;

import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.tts.events.LongKeyMap;

public class WeekStartDialog extends BaseScreen {
	
	private final LongKeyMap.ValueAcceptor listener;

	public WeekStartDialog(LongKeyMap.ValueAcceptor listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.layout_setting_selection);
		if(rootView != null){
			setCardSize(rootView, 5, 8);
			setCardTouchId(rootView, R.id.week_start_layout);
			setCardTouchId(rootView, R.id.background_layout);
			setClickListeners(R.id.week_start, R.id.background);
			installTouchBlocker(this);
		}
	}

	@Override
	public final void onClick(View v) {
		// Clicks are ignored while screenId is -1.
		if(screenId == -1)
			return;
		onClose();
		int sel = v.getId();
		// pass the id of the chosen option on to the listener
		listener.accept(LongKeyMap.forKey(1533177175275L).put(1489421371295L, sel));
	}

}
