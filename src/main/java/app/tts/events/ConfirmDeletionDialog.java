/*
 * Shows a confirmation layout with OK and cancel buttons. onClose inflates the layout and wires
 * both buttons. onClick calls onClose again, then gives the ValueAcceptor the shared LongKeyMap
 * from forKey, keyed by one constant for OK and another for any other button.
 */
package app.tts.events;

import android.view.View;

import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class ConfirmDeletionDialog extends BaseScreen
{
	private final LongKeyMap.ValueAcceptor listener;

	public ConfirmDeletionDialog( final LongKeyMap.ValueAcceptor listener )
	{
                this.listener = listener;
	}

	@Override
        public final void onClose()
	{
		rootView = showLayout( R.layout.layout_confirm_deletion );

		if ( rootView != null )
		{
			BaseScreen.setClickListenerIds( rootView, this, R.id.ok, R.id.cancel );
			BaseScreen.setCardTouchId( rootView, R.id.cardview );

		}
	}
	
	@Override
                public final void onClick( View v )
	{
		if ( screenId == -1 )
		return;

		onClose();

		final LongKeyMap.ValueAcceptor va;
		
		try {
                // The map passed on is the single shared instance that forKey clears on every
                // call, so the listener must read it before anything calls forKey again.
                if ( v.getId() == R.id.ok ) {
                        if (( va = listener ) == null )
                            return;

                        va.accept( LongKeyMap.forKey( 1533177138935L )); // accept
		}
		else
		{
                        if ( ( va = listener ) == null )
			return;

                        va.accept( LongKeyMap.forKey( 1533177171972L ));
			}
		} catch ( final Exception ex ) {
		ErrorLogger.log( ex );
		}
	}
}
