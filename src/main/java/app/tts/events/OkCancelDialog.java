/*
 * Shows a message with OK and cancel buttons. onClose inflates the layout, sets the text and wires
 * both buttons. onClick reports which button was pressed to an OkCancelListener before calling
 * onClose.
 */
package app.tts.events;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

/**
* Диалог подтверждения с кнопками OK и Отмена.
*/
public class OkCancelDialog extends BaseScreen
{
	private final OkCancelListener callback;
	private final String message;

	public OkCancelDialog( String message, OkCancelListener processResult )
	{
                this.message = message;
		callback = processResult;

		animated = false;
	}

	@Override
	public final void onClose()
	{
                rootView = showLayout( R.layout.layout_ok_cancel_dialog );
		
		if ( rootView != null )
		{
                        setClickListenerIds( rootView, this, R.id.ok, R.id.cancel );

                        // With a null message the layout's own text is kept.
                        if ( message != null )
			setTextString( rootView, R.id.textview, message );

                        setCardSize( rootView, 8, 9 );

                        setCardTouchId( rootView, R.id.cardview );
		}
	}

	@Override
	public final void onClick( final View v )
	{
		/* Не активна? */
		if ( screenId == -1 )
		return;

		final int viewId = v.getId();
		// Отключаем блоки подтверждения и отказа.
		setClickListenerIds( rootView, null, R.id.ok, R.id.cancel );

                // positiveResult is true only for OK; cancel or any other view gives false. The
                // listener runs before onClose.
                if ( callback != null )
                callback.onConfirmed( viewId == R.id.ok );

		onClose();
	}

	/**
	* Класс с результатом от сообщения.
	*/
	public interface OkCancelListener
	{
		void onConfirmed( boolean positiveResult );
	}
}
