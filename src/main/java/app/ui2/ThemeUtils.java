/*
 * Reads and writes theme names in the theme_app_123 shared preferences and applies them to the
 * activity's top and bottom menus. A stored name is matched against BaseScreen.getColorList to set
 * a background color; that color then picks a tint, turned into a color filter that repaints the
 * menu icons. applySavedTheme handles both menus, while applyBottomMenuTheme handles only the
 * bottom one and falls back to a fixed background when nothing is stored or a step fails. Every
 * method reaches views through the static BaseScreen.activity, so that must be set first.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.paint.ColorEntry;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.Iterator;
import java.util.List;

public class ThemeUtils {

    /**
     * Scans for the first entry whose name equals colorName, paints the view with it and returns
     * its color; returns -1 when the view, list or name is null or nothing matches.
     */
    private static final int applyThemeColor(int viewId, String colorName, List<ColorEntry> colors) {
        View view = BaseScreen.activity.findViewById(viewId);
        if (view != null && colors != null && colorName != null) {
            Iterator<ColorEntry> iter = colors.iterator();
            while (iter.hasNext()) {
                ColorEntry entry = iter.next();
                if (entry.name.equals(colorName)) {
                    view.setBackgroundColor(entry.color);
                    return entry.color;
                }
            }
        }
        return -1;
    }

    public static final String getThemeValue(String key) {

        SharedPreferences sharedPreferences = BaseScreen.activity.getSharedPreferences("theme_app_123",
                Context.MODE_PRIVATE);
        // Returns null when the key was never saved.
        return sharedPreferences.getString(key, null);
    }

    private static final ColorMatrixColorFilter createColorFilter(int color) {

        // Each channel is pulled from the packed color into the matrix's constant column, so every
        // pixel's RGB becomes that color while its alpha is kept: the icon keeps its shape and
        // changes only its color.
        int red   = (0x00FF0000 & color)/0xFFFF;
        int green = (0x0000FF00 & color)/0xFF;
        int blue  = (0x000000FF & color);
        float[] matrix = new float[] {
                0, 0, 0, 0, red, // render red channel
                0, 0, 0, 0, green, // render green channel
                0, 0, 0, 0, blue,  // render blue channel
                0, 0, 0, 1, 0  // keep alpha channel
        };

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        return filter;
    }

    /**
     * Applies specified color filter to ImageView instances
     * @param filter Theme color filter to apply
     * @param imageViewIndexes Array of view indexes specified as R.id.? values
     */
    private static final void applyFilterToImages(Activity context, ColorFilter filter, int ... imageViewIndexes) {

        int index = 0;

        // Each id gets its own try, so a missing or non-image view does not stop the rest.
        for (index = 0; index < imageViewIndexes.length; index++) {
            try {

                ImageView img = (ImageView) context.findViewById(imageViewIndexes[index]);
                if (img != null && filter != null) {
                    Drawable d = img.getDrawable();
                    if (d != null) {
                        // mutate keeps the tint from reaching other users of the same drawable.
                        d.mutate().setColorFilter(filter);
                    }
                }

            } catch(Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Writes the literal name white under key; apply saves in the background.
     */
    public final static void setWhiteTheme(String key) {
        try {

            SharedPreferences.Editor editor = BaseScreen.activity
                    .getSharedPreferences("theme_app_123", Context.MODE_PRIVATE)
                    .edit();
            editor.putString(key, "white");
            editor.apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void applyBottomMenuTheme() {
        String themeName = null;

        try {
            SharedPreferences sharedPreferences = BaseScreen.activity.getSharedPreferences("theme_app_123",
                    Context.MODE_PRIVATE);

            themeName = sharedPreferences.getString("theme_bottom_menu", null);
            // No saved bottom-menu theme means the fixed default background.
            if (themeName == null) {
                BaseScreen.activity.findViewById(R.id.menu_layout_container)
                        .setBackgroundColor(0xFFF7F7F7);
            } else {
                applyThemeColor(R.id.menu_layout_container, themeName, BaseScreen.getColorList());
            }

        } catch (Exception ex) {
            // The default background is tried once more; only a second failure is logged, and the
            // first exception is the one passed on.
            try {
                BaseScreen.activity.findViewById(R.id.menu_layout_container)
                        .setBackgroundColor(0xFFF7F7F7);
            } catch(Exception ex1) {
                ErrorLogger.logException(ex);
            }
        }
    }

    public static final void saveThemeValue(String key, String value) {
        try {

            SharedPreferences preferences = BaseScreen.activity.getSharedPreferences("theme_app_123",
                    Context.MODE_PRIVATE);
            // A null value leaves any existing entry in place rather than removing it.
            if (value != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.apply();
            }

        } catch (Exception ex) {

        }
    }

    public static final void applySavedTheme() {

        try {

            int themeColor;

            int iconColor = 0xFF757575;
            int itemIval  = 0xFFF7F7F7;

            ColorFilter filter = null;

            SharedPreferences sharedPreferences = BaseScreen.activity.getSharedPreferences("theme_app_123",
                    Context.MODE_PRIVATE);

            String topMenuTheme    = sharedPreferences.getString("theme_top_menu", null);
            String bottomMenuTheme = sharedPreferences.getString("theme_bottom_menu", null);
            // With neither menu themed, the views keep their current look.
            if (topMenuTheme == null && bottomMenuTheme == null)
                return;

            List<ColorEntry> colors = BaseScreen.getColorList();

            if (topMenuTheme != null) {

                themeColor = applyThemeColor(R.id.top_menu_layout, topMenuTheme, colors);

                // -1 means no color matched, so icons and toolbar are left as they are.
                if (themeColor != -1) {
                    // The tint is itemIval unless the menu color equals itemIval, in which case
                    // iconColor is used, so the tint never matches the menu color.
                    int tempColor =  themeColor != itemIval ? itemIval : iconColor;

                    filter = tempColor == 0 ? null : createColorFilter(tempColor);
                    if (filter != null) {
                        applyFilterToImages(BaseScreen.activity, filter, new int[]{
                                R.id.calendar, R.id.weight,
                                R.id.rotate, R.id.ringtone, R.id.paint,
                        });
                    }

                    View toolbar = BaseScreen.activity.findViewById(R.id.top_bar);
                    // The toolbar color depends only on whether the top menu color is exactly
                    // Color.BLACK.
                    toolbar.setBackgroundColor(themeColor != Color.BLACK ? 0xFF1F1F21 : Color.WHITE);

                }
            }

            // tint bottom menu icons
            if (bottomMenuTheme != null) {

                // Unlike the top menu, tinting goes ahead even when nothing matched, since -1
                // differs from itemIval and picks the itemIval tint.
                themeColor = applyThemeColor(R.id.menu_layout_container, bottomMenuTheme, colors);

                int tempColor =  themeColor != itemIval ? itemIval : iconColor;

                // R.id.start is only tinted in the second case
                try {
                    String overriddenIcon = QuarotiaDatabase.getIcon();
                    // A custom icon that is not a plain file name leaves R.id.start out of the
                    // tint, so it keeps its own colors.
                    if (overriddenIcon != null && !BaseScreen.isPlainFileName(overriddenIcon)) {

                        applyFilterToImages(BaseScreen.activity, createColorFilter(tempColor),
                                R.id.quarotia_sets,
                                R.id.more);


                    } else {
                        applyFilterToImages(BaseScreen.activity, createColorFilter(tempColor),
                                R.id.quarotia_sets, R.id.start,
                                R.id.more);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }
}
