/*
 * A static helper with no state that turns a typeface into its weight-adjusted copy.
 */
package appearance;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.math.MathUtils;

/**
 * Applies the system font weight adjustment (API 31 and up) to a typeface.
 */
final class TypefaceAdjuster {

    /**
     * Not instantiable; adjust is only called statically.
     */
    private TypefaceAdjuster() {
    }

    /**
     * Returns a copy of the typeface with the configuration's font weight adjustment added to its
     * weight, or null when no adjustment is set.
     */
    static Typeface adjust(Context context, Typeface typeface) {
        // fontWeightAdjustment exists only from API 31, so older devices always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int adjustment = context.getResources().getConfiguration().fontWeightAdjustment;
            if (adjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED && adjustment != 0) {
                // Example: weight 400 with an adjustment of 300 gives 700; the sum is kept within
                // 1 to 1000.
                int weight = MathUtils.clamp(typeface.getWeight() + adjustment, 1, 1000);
                return Typeface.create(typeface, weight, typeface.isItalic());
            }
        }
        // Null tells the caller to keep the typeface it passed in.
        return null;
    }
}
