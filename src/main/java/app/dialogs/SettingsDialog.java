/*
 * Opens a grid of three setting entries in the layout and style of the "More" dialog. The first
 * onClose shows it; the cancel button calls onClose again to close it. A tapped entry is matched
 * by its text resource and opens the screen for it, either the app version choice, translations or
 * colours. The new screen opens while this one stays.
 */
package app.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.paint.PaintScreen;
import app.screens.AppVersionScreen;
import app.screens.MoreScreen;
import app.ui2.ErrorLogger;

/**
 * The settings grid of the "More" dialog, in the same style: the app version (new or classic),
 * the language and translations, and the colours.
 */
public class SettingsDialog extends BaseScreen implements AdapterView.OnItemClickListener {

	/** Its own tag: it shares MoreDialog's layout, and a layout id already shown would close instead. */
	static final int TAG = 19771117;

	/**
	 * Set on every open; onItemClick reads the tapped entry from it by grid position.
	 */
	private MoreRow[] items;

	public SettingsDialog() {
		screenTag = TAG;
	}

	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.dialog_more);
		if (rootView != null) {
			MoreScreen.applyStyle(rootView, this);

			// onItemClick dispatches on the text resource, so the order is only the grid order.
			items = new MoreRow[] {
					new MoreRow(R.string.app, R.drawable.more_setting),
					new MoreRow(R.string.translate, R.drawable.translation_row),
					new MoreRow(R.string.colors, R.drawable.ios_menu_colors),
			};

			GridView list = (GridView) rootView.findViewById(R.id.gridview);
			list.setAdapter(new MoreAdapter(inflater, items));
			list.setOnItemClickListener(this);

			setClickListenerIds(rootView, this, R.id.cancel);
			// The same colour is given to the header view and passed to setHeader.
			rootView.findViewById(R.id.header).setBackgroundColor(-12345273);
			setHeader(rootView, R.string.settings, -12345273);
		}
	}

	@Override
	public final void onClick(View v) {
		if (screenId == -1) return;
		if (v.getId() == R.id.cancel) {
			onClose();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		try {
			// The position comes from the grid, whose adapter shows this same array, so it always
			// indexes items.
			int stringId = items[position].label;
			if (stringId == R.string.app) {
				// The version screen gets this dialog as an argument, which the other two screens
				// do not.
				new AppVersionScreen(this).onClose();
			} else if (stringId == R.string.translate) {
				new TranslationDialog().onClose();
			} else if (stringId == R.string.colors) {
				new PaintScreen().onClose();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
