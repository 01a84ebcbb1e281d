/*
 * Shows a message with a "don't show again" checkbox; onClose inflates the layout, fills in the
 * message and wires the OK button and the indicator. Tapping the indicator flips the checked flag
 * and swaps its drawable. OK detaches both listeners, calls onClose and passes the flag to the
 * ResultCallback.
 */
package app.tts.events;

import android.view.View;

import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

/**
* Диалог сообщения с чекбоксом для "больше не показывать".
*/
public class DontShowAgainDialog extends BaseScreen
{
	private final ResultCallback callback;
	private final String message;

	public DontShowAgainDialog( String message, ResultCallback RC )
	{
		callback = RC;
		this.message = message;
		animated = false;
	}

	@Override
        public final void onClose()
	{
		rootView = showLayout( R.layout.layout_dont_show );

		if ( rootView != null )
		{
setCardSizeFromRatio( rootView, R.id.cardview, 8, 8, 10 );

			if ( message != null )
			setTextString( rootView, com.google.android.gms.auth.api.R.id.title, message );

			setClickListenerIds( rootView, this, R.id.ok, R.id.indicator );
			setCardTouchId( rootView, R.id.cardview );

		}
	}
	
	@Override
        public final void onClick( View v )
	{
		try {
			if ( screenId == -1 )
		return;

			final int id;
			
		if ( (id = v.getId()) == R.id.ok )
		{
			clearClickListeners( rootView, R.id.ok, R.id.indicator );
			onClose();
			if ( callback != null )
			callback.onResult( checked );
		}
		else
		{
			// Any view other than OK lands here, and only the indicator is given this listener, so
			// each tap toggles the flag and its on/off drawable.
			checked = !checked;
			findTextView( rootView, R.id.indicator ).setCompoundDrawablesWithIntrinsicBounds( 0, 0, checked ? R.drawable.new_checked_on : R.drawable.new_checked_off, 0 );
		}
		}
		catch ( final Exception ne )
		{ ErrorLogger.log( ne ); }
	}

	/**
	 * Starts true, so pressing OK without touching the indicator reports dontShowAgain as true.
	 */
	private boolean checked = true;

	public interface ResultCallback
	{
                void onResult( boolean dontShowAgain );
	}
}
