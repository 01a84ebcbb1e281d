/*
 * Shows info pages, each a triple of title, description and image resource ids; onClose inflates
 * the layout and shows page 0. When there is more than one page, it adds one indicator image per
 * page and lets swipes on the image move between pages through showPage. Swiping forward past the
 * last page closes the dialog, as does the OK button. showOnce and showOnceAt open the dialog only
 * when DefaultRecords.hasDefaultEntry reports true for the flag, then set that flag.
 */
package app.tts.events;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.DefaultRecords;
import com.zenmelin.workout.quarotia.R;

/**
 * Простейший класс для инф-сообщения с поддержкой массива страниц.
 *
 */
public class PagedInfoDialog extends BaseScreen
{
        /**
         * A flat array of triples in which a -1 entry leaves that field blank; entries that do not
         * fill a whole triple are ignored, so 7 ints give 2 pages.
         */
        private final int[] pageData;
        /**
         * Stays null for a single page, which turns off both the indicators and swiping.
         */
        private ImageView [] pageIndicators;

        public PagedInfoDialog( int titleId, int descId, int imageResId )
	{
                pageData = new int [] { titleId, descId, imageResId };
	}

        public PagedInfoDialog( int... pages )
	{
                this.pageData = pages;

                // Exactly three ints mean one page, so no indicators are built.
                if ( pageData.length > 3 )
		{
			// Находим количество страниц по массиву (1 страница - 3 ресурса).
                        pageIndicators = new ImageView [pageData.length / 3 ];
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
        public final void onClose()
	{
    		rootView = showLayout(R.layout.layout_info);
				
		if ( rootView != null )
		{
                        setCardSize( rootView, 6, 8 );

			setClickListenerIds( rootView, this, R.id.ok );

			// добавление страничек.
			if ( pageIndicators != null )
			{
				try
				{
					final ViewGroup vg2 = findViewGroup( rootView, R.id.container );
					vg2.setVisibility( View.VISIBLE );
					final LayoutInflater li2 = activity.getLayoutInflater();

					for ( int i = 0; i < pageIndicators.length; i++ ) 
					{
						pageIndicators[ i ] = (ImageView) li2.inflate(R.layout.layout_info_page, vg2, false);

						vg2.addView( pageIndicators[ i ] );
					}
				}catch(Exception ex) { ErrorLogger.log(ex); }


				// Swiping right goes back a page and swiping left goes forward.
				findImageView( rootView, R.id.imageview ).setOnTouchListener( new SwipeTouchListener()
				{
                                        @Override
                                        public void onSwipeRight() { showPage( pageIndex - 1 ); }
                                        @Override
                                        public void onSwipeLeft()
					{ showPage( pageIndex + 1 ); }
				}
				);

			}


			showPage( 0 );


                        setCardTouchId( rootView, R.id.cardview );
		}
	}
	
	@Override
        public final void onClick( View v )
	{
		if ( screenId == -1 )
			return;

		clearClickListeners( rootView, R.id.ok );

		onClose();
	}

	/**
	* Отображает текущую выбранную страницу. Если при переключении страниц число страниц вышло за границы массива - закрываем
	* диалог.
	*/
        private final void showPage( int index )
	{
		try
		{
                // Going back from page 0 wraps to the last page; with 3 pages, index -1 becomes 2.
                if ( index < 0 )
                index = ( pageData.length / 3 ) -1;

                boolean normal = index < ( pageData.length / 3 );

			// Going forward from the last page (index 3 of 3 pages) removes the swipe listener and
			// calls onClose instead of showing a page.
			if ( !normal )
			{
				findImageView( rootView, R.id.imageview ).setOnTouchListener( null );
				onClose();
                                index = 0;
                                normal = false;
			}

			if ( normal )
			{
                                pageIndex = index;

                                // Each field is blanked before it is set, so a -1 entry does not
                                // keep the previous page's text or image.
                                setTextString( rootView, com.google.android.gms.auth.api.R.id.title, "" );

                                final int offset = index * 3; // use basic offset as index * 3 resources per page.

                                if ( pageData[ offset ] != -1 )
                                setTextResource( rootView, com.google.android.gms.auth.api.R.id.title, pageData[ offset ] );

                                setTextString( rootView, R.id.desc, "" );

                                if ( pageData[ offset + 1 ] != -1 )
                                setTextResource( rootView, R.id.desc, pageData[ offset + 1 ] );

				// Очищаем изображение (иначе прежнее изображение может остаться на экране).
                                findImageView( rootView, R.id.imageview ).setImageResource( 0 );

                                if ( pageData[ offset + 2 ] != -1 )
                                findImageView( rootView, R.id.imageview ).setImageResource( pageData[ offset + 2 ] );

                                // Установка в индикаторе текущий слайд/страницу.
                                if ( pageIndicators != null )
				{
                                        // All indicators are turned off, then only the current one
                                        // is turned on.
                                        for ( int i = 0, m = pageIndicators.length; i < m; i++ )
					{ pageIndicators[ i ].setImageResource( R.drawable.page_off ); /* off */  }

                                        pageIndicators[ index ].setImageResource( R.drawable.page_on );  // on
				}
			}

		}
		catch ( final Exception err )
		{ ErrorLogger.log( err ); }
	}

        // Индекс текущей страницы (слайда).
        private int pageIndex;

	/**
	* Показывает диалог, если запись для flagId это допускает, и затем отмечает флаг.
	*/
        public static final void showOnceAt( final int position, final long flagId, int... data )
	{
		// Any exception is dropped without logging.
		try
		{

                if ( DefaultRecords.hasDefaultEntry( flagId ) )
		{
                        new PagedInfoDialog( data ).onClose();
                        DefaultRecords.setDefaultFlag( flagId, true );
		}
		}
		catch ( final Exception err )
		{}
	}


        /**
         * Same check-show-flag sequence as showOnceAt, without a position argument.
         */
        public static final void showOnce( final long flagId, int... data )
	{
		try
		{
                if ( DefaultRecords.hasDefaultEntry( flagId ) ) {
                        new PagedInfoDialog( data ).onClose();
                        DefaultRecords.setDefaultFlag( flagId, true );
		}
		}
		catch ( final Exception err )
		{}
	}

	/**
	 * Returns whatever hasDefaultEntry reports for the flag, or false if it throws.
	 */
	public static final boolean wasShown( final long flagId )
	{ try { return DefaultRecords.hasDefaultEntry( flagId ); } catch ( final Exception err ) { return false; } }
}
