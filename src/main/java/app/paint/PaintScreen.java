/*
 * Screen for picking background colors for seven rows: preparation, work, rest, cycle, sets, and
 * the top and bottom menus. onClose inflates the layout and builds each row into colorSlots
 * through bindSlot or bindCycleSlot. Tapping a row opens its swatch grid and records
 * selectedIndex; tapping a swatch stores that color name on the open row and recolors its label.
 * Reset buttons clear a row's choice. OK passes the names to saveColors, then saves and applies
 * the menu themes, while Cancel just rebuilds the layout.
 */
package app.paint;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import java.util.List;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;
import app.ui2.ThemeUtils;

public class PaintScreen extends BaseScreen {
	
	/**
	 * Indexed by the slotIndex arguments in onClose, 0 to 6.
	 */
	private final MenuRow[] colorSlots = new MenuRow[7];
	/**
	 * -1 means no row's swatch grid is open.
	 */
	private int selectedIndex = -1;
	private final List<ColorEntry> colorOptions = getColorList();
	private final SwatchClickListener swatchListener = new SwatchClickListener();
	private final ResetClickListener resetListener = new ResetClickListener();
			
	public PaintScreen() {
		animated = false;
	}
	
	/**
	 * Throws ClassCastException if the child at position container is not a ViewGroup.
	 */
	private final View getSlotChild(ViewGroup parent, int container, int index) {
		return ((ViewGroup) parent.getChildAt(container)).getChildAt(index);
	}

	private void showColorOptions(ViewGroup slot) {
		for (MenuRow row : colorSlots) {
			row.container.setVisibility(View.GONE);
		}
		slot.setVisibility(View.VISIBLE);
		
		Animation slotFadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in_600);
		slot.startAnimation(slotFadeIn);
		
		int row = -1;
		int col = 0;
		int index = 0;
		ViewGroup currentRow = null;
		
		// Swatches are laid out six per row
		for (ColorEntry entry : colorOptions) {
			// With 14 colors, indices 0, 6 and 12 start rows 0, 1 and 2, and index 13 lands in row
			// 2, column 1.
			if (index % 6 == 0) {
				col = 0;
				currentRow = (ViewGroup) slot.getChildAt(++row);
			}
			
			// The slot must already contain enough rows and columns for every color; a missing
			// child gives null and a NullPointerException on the next call.
			ImageView swatch = (ImageView) currentRow.getChildAt(col);		
			Drawable gradient = BaseScreen.makeGradient(entry.color, 0);
			swatch.setBackground(gradient);
			// SwatchClickListener reads back only the color name tag.
			swatch.setTag(R.id.position, Integer.valueOf(index));
			swatch.setTag(R.id.color, entry.name);
			swatch.setOnClickListener(swatchListener);
			swatch.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_500));
			swatch.setVisibility(View.VISIBLE);

			index++;
			col++;
		}
	}
	
	private class SwatchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// With selectedIndex at -1 the array access throws, and the swallowed exception
				// leaves the tap without effect.
				String name = v.getTag(R.id.color).toString();

				colorSlots[selectedIndex].themeName = name;
				WorkoutTimer.setBackgroundByName(colorSlots[selectedIndex].label, name);
				
				// White backgrounds get black text; every other color gets white text.
				if (name.equals("white")) {
					colorSlots[selectedIndex].label.setTextColor(Color.BLACK);
				} else {
					colorSlots[selectedIndex].label.setTextColor(Color.WHITE);
				}
			} catch (Exception ignored) {}
		}
	}
	
	private static final int getDrawableId(String name, boolean round) {
		
		// round gives z_name; otherwise _c is appended, so "red" becomes z_red_c.
		String key = round ? "z_" + name : "z_" + name  + "_c";
		// getIdentifier returns 0 when no drawable has that name, and saveColors stores that 0.
		int id = activity.getResources().getIdentifier(key, "drawable", activity.getPackageName());
		
		return id;
	}
	
	public static final void saveColors(final MenuRow[] slots) {
		try {
			if (slots == null) {
				return;
			}
			Preferences prefs = WorkoutTimer.currentSettings();
			// Without current settings nothing is saved and the menus are not refreshed.
			if (prefs == null) return;
			
			for (MenuRow slot : slots) {
				if (slot == null) continue;
				// Rows with a null themeName, such as after a reset, leave both preferences and
				// WorkoutTimer untouched.
				if (slot.themeName == null) continue;
				
				String prefKey = slot.themeKey;
				prefs.saveString(prefKey, slot.themeName);
				// saveColors always looks up the _c variant.
				int id = getDrawableId(slot.themeName, false);
				
				// Only the five workout keys update a WorkoutTimer field; the two menu keys are
				// only written to preferences here.
				if ("bgc_prepare".equals(prefKey)) {
					WorkoutTimer.prepareColor = id;
				} else if ("bgc_work".equals(prefKey)) {
					WorkoutTimer.workColor = id;
				} else if ("bgc_rest".equals(prefKey)) {
					WorkoutTimer.restColor = id;
				} else if ("bgc_cycle".equals(prefKey)) {
					WorkoutTimer.cyclesColor = id;
				} else if ("bgc_set".equals(prefKey)) {
					WorkoutTimer.quarotiaColor = id;
				}
			}
			// An exception in any row skips the remaining rows and this refresh.
			QuarotiaActivity.refreshMenus();
		} catch (Exception e) {
		}
	}
	
	/**
	 * A standard row's color picker is child 1 of its container, and its three buttons come from
	 * the group at child 0.
	 */
	private final void bindSlot(int containerId, int labelId,
			int slotIndex, String prefKey, int num) {
		
		try {
			ViewGroup container = rootView.findViewById(containerId);
			ViewGroup parent = container;
			
			// If the container is missing, the exception is printed and this slot stays null.
			colorSlots[slotIndex] = new MenuRow(this, resetListener, 
					container.getChildAt(1),
					getSlotChild(parent, 0, 0), 
					getSlotChild(parent, 0, 1), 
					getSlotChild(parent, 0, 2),
					prefKey, slotIndex, num, labelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final void bindCycleSlot(int containerId, int labelId,
		int slotIndex, String prefKey, int num
	) {
		try {
			// Unlike bindSlot, the row group supplies the three buttons directly.
			ViewGroup parent = rootView.findViewById(containerId);
			// Cycle and set rows share one color picker container
			ViewGroup colorContainer = rootView.findViewById(R.id.cycle_set_color_container);
			
			colorSlots[slotIndex] = new MenuRow(
				this, resetListener, colorContainer,
				parent.getChildAt(0), parent.getChildAt(1), parent.getChildAt(2),
				prefKey, slotIndex, num, labelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public final void onClose() {
		// Each call rebuilds the layout and replaces all seven MenuRow objects.
		this.rootView = showLayout(R.layout.paint_layout);
		if (rootView == null) return;
		
		bindSlot(R.id.prepare_color_layout, R.string.preparation, 0, "bgc_prepare", 0);
		bindSlot(R.id.work_color_layout, R.string.work, 1, "bgc_work", 1);
		bindSlot(R.id.rest_color_layout, R.string.rest, 2, "bgc_rest", 2);
		
		// num does not follow slotIndex here: cycle passes 5 and sets pass 4.
		bindCycleSlot(R.id.cycle_set_color_layout_cycle, R.string.cycle, 3, "bgc_cycle", 5);
		bindCycleSlot(R.id.cycle_set_color_layout_set, R.string.tabatas, 4, "bgc_set", 4);
		
		bindSlot(R.id.top_menu_color_layout, R.string.menu, 5, "theme_top_menu", Integer.MAX_VALUE);
		bindSlot(R.id.bottom_menu_color_layout, R.string.menu, 6, "theme_bottom_menu", Integer.MAX_VALUE);
		
		setClickListenerIds(this.rootView, this, R.id.cancel, R.id.ok);
       	Drawable bg = BaseScreen.makeRoundedBackground(0xff4A4A4A, 1.5f, Color.WHITE, 4f);
       	setBackgroundById(rootView, R.id.paint_layouts, bg);
       	setHeader(rootView, R.string.background_color, 0xff2196F3);
	}

	private class ResetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				click(v);
				String prefKey = v.getTag(R.id.key).toString();
				// The untagged getTag() is expected to hold the row's TextView.
				TextView label = (TextView) v.getTag();
				int position = Integer.valueOf(v.getTag(R.id.position).toString());
				
				if (prefKey != null) {
					// Menu rows fall back to the white theme and drawable; workout rows have their
					// stored preference removed and the background reapplied from the key.
					if (prefKey.equals("theme_top_menu") || prefKey.equals("theme_bottom_menu")) {
						ThemeUtils.setWhiteTheme(prefKey);
						label.setBackgroundResource(R.drawable.bg_top_menu);
						colorSlots[position].label.setTextColor(Color.BLACK);
						colorSlots[position].themeName = null;						
					} else {
						colorSlots[position].themeName = null;
						QuarotiaSettings.removePreference(prefKey);
						WorkoutTimer.applyBackgroundKey(label, prefKey);
					}
				}
			} catch (Exception ignored) {}
		}
	}
		
	@Override
	public void onClick(View v) {
		// Clicks are ignored while screenId is -1.
		if (screenId == -1) return;
		
		int id = v.getId();
		
		if (id == R.id.cancel) {
			onClose();
		} else if (id == R.id.ok) {
			// This must run before onClose, because onClose replaces every entry of colorSlots.
			saveColors(colorSlots);
			setClickListenerIds(this.rootView, null, R.id.cancel, R.id.ok);
			onClose();
			// These names are read after the rebuild, so they come from the newly built rows.
			ThemeUtils.saveThemeValue("theme_top_menu", colorSlots[5].themeName);
			ThemeUtils.saveThemeValue("theme_bottom_menu", colorSlots[6].themeName);
			ThemeUtils.applySavedTheme();
		} else {
			click(v);
			try {
				
				Object tag = v.getTag(R.id.position);
				int position = Integer.valueOf(tag.toString());
				
				// Tapping another row switches the open grid to it; tapping the open row again
				// hides it and clears the selection.
				if (position != selectedIndex) {
					selectedIndex = position;
					
					showColorOptions(colorSlots[position].container);
					final ScrollView e = (ScrollView) rootView.findViewById(R.id.scrollview);

					// Posting defers the scroll until the newly shown container has been laid out.
					// run() uses the row index captured when the row was tapped.
					final int scrollIndex = position;
					e.post(new Runnable() {
						@Override
						public void run() {
							// getTop is the label's offset within its parent, and the view scrolls
							// down by that amount.
							e.smoothScrollBy(0, colorSlots[scrollIndex].label.getTop());
						}
					});
				} else {
					colorSlots[position].container.setVisibility(View.GONE);
					selectedIndex = -1;
				}
			} catch (Exception e) {
				// Any failure, such as a missing position tag, is logged and the tap changes
				// nothing further.
				ErrorLogger.logException(e);
			}
		}
	}
}
