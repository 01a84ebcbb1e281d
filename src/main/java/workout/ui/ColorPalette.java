/*
 * Hands out fixed colour arrays to the swatch screens. These are per-family shade rows with their
 * names, a flat list of each family's main shade, the text colours, and the app's named colours
 * read from BaseScreen. Every array returned is either new or a clone, so callers may change it
 * without touching these tables. Several methods are other names that return the same sets.
 */
package workout.ui;

import com.zenmelin.workout.quarotia.BaseScreen;

import app.paint.ColorEntry;

import java.util.List;

/**
 * Static colour sets for the swatch lists. The families are the material palette, one row per
 * family in {@link ColorItem}, each with its shades 100 to 900 (three cells to a group, so three
 * groups). The base set is the app's named colours ({@link BaseScreen#getColorList()}).
 *
 * @see ColorItem
 * @see ColorPresenter
 */
public final class ColorPalette {

    /**
     * NAMES[i] labels FAMILIES[i]; both hold 19 entries in the same order, so one family index
     * serves both.
     */
    private static final String[] NAMES = {
            "Red", "Pink", "Purple", "Deep Purple", "Indigo", "Blue", "Light Blue", "Cyan", "Teal",
            "Green", "Light Green", "Lime", "Yellow", "Amber", "Orange", "Deep Orange", "Brown",
            "Grey", "Blue Grey"
    };

    /** Shades 100, 200, ... 900 of each family; index 4 is the family's main (500) shade. */
    private static final int[][] FAMILIES = {
            {0xFFFFCDD2, 0xFFEF9A9A, 0xFFE57373, 0xFFEF5350, 0xFFF44336, 0xFFE53935, 0xFFD32F2F, 0xFFC62828, 0xFFB71C1C},
            {0xFFF8BBD0, 0xFFF48FB1, 0xFFF06292, 0xFFEC407A, 0xFFE91E63, 0xFFD81B60, 0xFFC2185B, 0xFFAD1457, 0xFF880E4F},
            {0xFFE1BEE7, 0xFFCE93D8, 0xFFBA68C8, 0xFFAB47BC, 0xFF9C27B0, 0xFF8E24AA, 0xFF7B1FA2, 0xFF6A1B9A, 0xFF4A148C},
            {0xFFD1C4E9, 0xFFB39DDB, 0xFF9575CD, 0xFF7E57C2, 0xFF673AB7, 0xFF5E35B1, 0xFF512DA8, 0xFF4527A0, 0xFF311B92},
            {0xFFC5CAE9, 0xFF9FA8DA, 0xFF7986CB, 0xFF5C6BC0, 0xFF3F51B5, 0xFF3949AB, 0xFF303F9F, 0xFF283593, 0xFF1A237E},
            {0xFFBBDEFB, 0xFF90CAF9, 0xFF64B5F6, 0xFF42A5F5, 0xFF2196F3, 0xFF1E88E5, 0xFF1976D2, 0xFF1565C0, 0xFF0D47A1},
            {0xFFB3E5FC, 0xFF81D4FA, 0xFF4FC3F7, 0xFF29B6F6, 0xFF03A9F4, 0xFF039BE5, 0xFF0288D1, 0xFF0277BD, 0xFF01579B},
            {0xFFB2EBF2, 0xFF80DEEA, 0xFF4DD0E1, 0xFF26C6DA, 0xFF00BCD4, 0xFF00ACC1, 0xFF0097A7, 0xFF00838F, 0xFF006064},
            {0xFFB2DFDB, 0xFF80CBC4, 0xFF4DB6AC, 0xFF26A69A, 0xFF009688, 0xFF00897B, 0xFF00796B, 0xFF00695C, 0xFF004D40},
            {0xFFC8E6C9, 0xFFA5D6A7, 0xFF81C784, 0xFF66BB6A, 0xFF4CAF50, 0xFF43A047, 0xFF388E3C, 0xFF2E7D32, 0xFF1B5E20},
            {0xFFDCEDC8, 0xFFC5E1A5, 0xFFAED581, 0xFF9CCC65, 0xFF8BC34A, 0xFF7CB342, 0xFF689F38, 0xFF558B2F, 0xFF33691E},
            {0xFFF0F4C3, 0xFFE6EE9C, 0xFFDCE775, 0xFFD4E157, 0xFFCDDC39, 0xFFC0CA33, 0xFFAFB42B, 0xFF9E9D24, 0xFF827717},
            {0xFFFFF9C4, 0xFFFFF59D, 0xFFFFF176, 0xFFFFEE58, 0xFFFFEB3B, 0xFFFDD835, 0xFFFBC02D, 0xFFF9A825, 0xFFF57F17},
            {0xFFFFECB3, 0xFFFFE082, 0xFFFFD54F, 0xFFFFCA28, 0xFFFFC107, 0xFFFFB300, 0xFFFFA000, 0xFFFF8F00, 0xFFFF6F00},
            {0xFFFFE0B2, 0xFFFFCC80, 0xFFFFB74D, 0xFFFFA726, 0xFFFF9800, 0xFFFB8C00, 0xFFF57C00, 0xFFEF6C00, 0xFFE65100},
            {0xFFFFCCBC, 0xFFFFAB91, 0xFFFF8A65, 0xFFFF7043, 0xFFFF5722, 0xFFF4511E, 0xFFE64A19, 0xFFD84315, 0xFFBF360C},
            {0xFFD7CCC8, 0xFFBCAAA4, 0xFFA1887F, 0xFF8D6E63, 0xFF795548, 0xFF6D4C41, 0xFF5D4037, 0xFF4E342E, 0xFF3E2723},
            {0xFFF5F5F5, 0xFFEEEEEE, 0xFFE0E0E0, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF757575, 0xFF616161, 0xFF424242, 0xFF212121},
            {0xFFCFD8DC, 0xFFB0BEC5, 0xFF90A4AE, 0xFF78909C, 0xFF607D8B, 0xFF546E7A, 0xFF455A64, 0xFF37474F, 0xFF263238}
    };

    /**
     * Index into a family row: 4 is the fifth of nine shades, the 500 shade in the 100 to 900 run.
     */
    private static final int MAIN_SHADE = 4;

    /**
     * Text colours. The first entry, 0, is the "auto" cell of the text-colour row (the first cell
     * of ios_row_color_group_text_first): the screens read a 0 selection as "use the default".
     */
    private static final int[] TEXT_COLORS = {
            0, 0xFFFFFFFF, 0xFF000000, 0xFFFFEB3B, 0xFFF44336, 0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9E9E9E
    };

    private ColorPalette() {
    }

    public static String getName(int family) {
        // family must be 0 to 18; any other value throws ArrayIndexOutOfBoundsException.
        return NAMES[family];
    }

    public static int[] getColors(int family) {
        // Cloned so a caller editing the row cannot change the shared table; a shallow clone is
        // enough for an int row.
        return FAMILIES[family].clone();
    }

    /** The main shade of every family, as one flat list. */
    public static int[] getColors() {
        // One entry per family, so 19 colours in NAMES order; entry 0 is FAMILIES[0][4].
        int[] colors = new int[FAMILIES.length];
        for (int i = 0; i < FAMILIES.length; i++) {
            colors[i] = FAMILIES[i][MAIN_SHADE];
        }
        return colors;
    }

    public static int[] textColors() {
        // Cloned so no caller can alter the shared list, including its leading 0 auto entry.
        return TEXT_COLORS.clone();
    }

    public static int[] getPickerColors() {
        // Another name for textColors, returning its own fresh copy.
        return textColors();
    }

    /** The app's named colours, in the order BaseScreen lists them. */
    public static int[] backgroundColors() {
        // Read on every call, so the result follows whatever BaseScreen lists at that moment; an
        // empty list gives an empty array.
        List<ColorEntry> entries = BaseScreen.getColorList();
        int[] colors = new int[entries.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = entries.get(i).color;
        }
        return colors;
    }

    public static int[] getBaseColors() {
        // getBaseColors and defaultPalette both return backgroundColors, each as a new array.
        return backgroundColors();
    }

    public static int[] defaultPalette() {
        return backgroundColors();
    }
}
