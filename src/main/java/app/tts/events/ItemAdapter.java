/*
 * Adapts a list for an adapter-backed view, answering count and item lookups from the list and
 * delegating each row's view to an ItemViewProvider.
 */
package app.tts.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ItemAdapter extends BaseAdapter
{
	private List<?> items;
        private ItemViewProvider viewFactory;

        public ItemAdapter( final List<?> items, final ItemViewProvider viewFactory )
	{
		this.items = items;
                this.viewFactory = viewFactory;
	}

	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem( final int index ) { return items.get( index ); }

	/**
	 * The id is just the position, so an item's id changes when items before it are added or
	 * removed.
	 */
	@Override
	public long getItemId( final int index ) { return index; }
	
	@Override
	/**
	* Возвращает представление для элемента, созданное через viewFactory.
	*/
        public View getView( final int index, final View existingView, final ViewGroup parent )
	{
                // The provider receives the recycled view, if any, and decides whether to reuse
                // it.
                return viewFactory.provideView(  index, existingView,  parent );
	}

        /**
	* Класс для создания контейнера для представления.
	*/
        public interface ItemViewProvider
	{
                View provideView( final int index, final View existingView, final ViewGroup parent );
	}
}
