/*
 * Supplies list rows from a list of ViewFactory items. The item count and positions come straight
 * from that list, and each row's id is its position. getView reuses a recycled row or inflates a
 * new one from layoutRes. It then hands the row to the item at that position, and the view the
 * item returns is the one shown.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView adapter over row factories: a recycled row view (or a new one inflated from the row
 * layout) is handed to the item, which fills it in and returns it.
 */
public class VoiceListAdapter extends BaseAdapter {

	private final int layoutRes;
	private final LayoutInflater inflater;
	/**
	 * Read on every call and never copied, so changes to the list show after the adapter is
	 * notified.
	 */
	private final List<ViewFactory> items;

	public VoiceListAdapter(int layoutRes, LayoutInflater inflater, List<ViewFactory> items) {
		this.layoutRes = layoutRes;
		this.inflater = inflater;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without attaching, as an adapter row must be, so the list adds it itself.
			convertView = inflater.inflate(layoutRes, parent, false);
		}
		// A recycled row can still show another item's content, so createView has to set
		// everything it shows.
		return items.get(position).createView(convertView, position);
	}
}
