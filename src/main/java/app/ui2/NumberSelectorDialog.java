/*
 * Lets the user pick a four-digit time value with wrapping digit selectors, seeded from a
 * MinSecTime's digits. On OK it builds a new MinSecTime from the four digit values, carries over
 * the original's none field and hands it to the listener. OK and cancel both then close the
 * dialog.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class NumberSelectorDialog extends BaseScreen {
	   
	private SelectionListener listener;
	private MinSecTime settings;
    /**
     * The input's none value, copied onto the selected result.
     */
    private final int slot;
    private final DigitSelector[] selectors = new DigitSelector[4];
	
	public NumberSelectorDialog (SelectionListener listener, MinSecTime minSecTime) {

		super ();
		this.listener = listener;
		this.slot = minSecTime.none;
		settings = minSecTime;
	}

	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.dialog_number_selector);
		if ( rootView != null){  
			
			// Selector i binds sel[i], so digits()[0] goes to selector_4, and each value returns
			// to the constructor in the same position.
			int[] sel = {R.id.selector_4, R.id.selector_3, R.id.selector_2, R.id.selector_1};
			
			int[] d = settings.digits();
					
			for(int i=0; i < 4; i++) {
				selectors[i] = new DigitSelector(i, (ViewGroup) rootView.findViewById(sel[i]), d[i]);
			}
			setClickListeners(R.id.ok, R.id.cancel);
			
			setBackgroundById(rootView, R.id.cardview, makeRoundedBackground (0xff212121, 0, 0, 4.0f));
		}
	}

	public void onClick(View view) {
		
		if ( screenId != -1) {
			
			int id = view.getId();
			
			if ( id == R.id.ok && listener != null) {
				MinSecTime hms = new MinSecTime(
						selectors[0].value, 
						selectors[1].value, 
						selectors[2].value, 
						selectors[3].value);
				hms.none = slot;
				listener.onSelected(hms);
			}		
			onClose();
		}
	}

	private class DigitSelector implements View.OnClickListener {

		int value;
		final int max;
		TextView valueView;
		
		public  DigitSelector(int pos, ViewGroup holderView, int value) { 
			
			holderView.getChildAt(0).setOnClickListener(this);
			holderView.getChildAt(2).setOnClickListener(this);

			valueView = (TextView) holderView.getChildAt(1);
			this.value = value;
			valueView.setText("" + value);
			// even positions are 0-9 digits, odd positions are 0-5 tens digits
			max = pos % 2 == 0 ? 9 : 5;
		}

		/**
		 * Wraps at both ends: with max 5, stepping 5 by +1 gives 0 and stepping 0 by -1 gives 5.
		 */
		private final void step (int step) {
	 
			value += step;
			if (value > max) {
				value = 0;
			}
			if (value < 0) {
				value = max;
			}
			valueView.setText("" + value);
		}

		@Override
		public void onClick (View view) {

			try {
				// Each button's tag holds its step as text; a missing or non-numeric tag makes the
				// tap do nothing.
				step(Integer.valueOf(view.getTag().toString()));
			}
			catch (Exception ex) {
			}
		}
	}

	public static interface SelectionListener {
		void onSelected (MinSecTime h);
	}

}
