/*
 * Resolves styled attribute values through the AppCompat loaders when the attribute holds a
 * resource reference, falling back to the typed array's own value. It also resolves
 * theme-attribute dimensions, picks between alternative attribute indexes, and reports font-scale
 * thresholds.
 */
package appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

public class AttributeReader {

    /**
     * Prefers the color list loaded through AppCompatResources by resource id. It falls back to the
     * array's own value when the attribute holds no reference (id 0) or the loader returns null,
     * so a missing attribute yields null.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
        ColorStateList value = null;
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null)
                    return value;
            }
        }
        value = a.getColorStateList(index);
        return value;
    }

    /**
     * Same lookup as the TypedArray overload, for a TintTypedArray.
     */
    public static ColorStateList resolveColorStateList(Context context, TintTypedArray a, int index) {
        ColorStateList value = null;
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null)
                    return value;
            }
        }
        value = a.getColorStateList(index);
        return value;
    }

    public static int resolveDimensionPixelSize(Context context,TypedArray a, int index, int defaultValue) {
        TypedValue value = new TypedValue();

        // A theme attribute reference is resolved against the current theme
        if (!a.getValue(index, value) || value.type != TypedValue.TYPE_ATTRIBUTE) {
            // Plain values, or an index with no value, are read directly with the default.
            return a.getDimensionPixelSize(index, defaultValue);
        }

        // For a TYPE_ATTRIBUTE value, data holds the referenced attribute id, which is read from
        // the current theme. The temporary array is recycled once read.
        TypedArray cache = context.getTheme().obtainStyledAttributes(new int[]{ value.data });
        int result = cache.getDimensionPixelSize(0, defaultValue);
        cache.recycle();

        return result;
    }

    /**
     * A referenced drawable comes from AppCompatResources. Otherwise, or when that call returns
     * null, the array's own drawable is used, which is null if absent.
     */
    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        Drawable drawable = null;
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null)
                    return drawable;
            }
        }

        drawable = a.getDrawable(index);
        return drawable;
    }

    /**
     * Returns defaultIndex when the array has a value there, else substituteIndex, whether or not
     * that one is set. TextAppearance uses it to prefer fontFamily over android:fontFamily.
     */
    static int resolveIndex(TypedArray a, int defaultIndex, int substituteIndex) {
        return a.hasValue(defaultIndex) ? defaultIndex : substituteIndex;
    }

    /**
     * Returns null unless the attribute references a resource; each call builds a new
     * TextAppearance from it.
     */
    public static TextAppearance resolveTextAppearance(Context context, TypedArray a, int index) {
        TextAppearance textAppearance = null;
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                textAppearance = new TextAppearance(context, resourceId);
            }
        }
        return textAppearance;
    }

    /**
     * A fontScale of 1.3 counts as large but not extra large; 2.0 counts as both.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
