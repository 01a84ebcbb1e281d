/*
 * Static helpers for Android drawables that pick a code path from Build.VERSION.SDK_INT: stacking
 * two drawables, preparing tint, adding the checked state to a state array, and feeding a Path to
 * an Outline. The methods share no state and can be called in any order.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public final class DrawableUtils {

    // Stacks overlay on base, shrinking the overlay to fit inside base (keeping its aspect ratio) and centering it.
    public static Drawable layerWithFit(Drawable base, Drawable overlay) {
        int width;
        int height;
        // A null on either side returns the other drawable, so two nulls give null.
        if (base == null) {
            return overlay;
        }
        if (overlay == null) {
            return base;
        }
        LayerDrawable value = new LayerDrawable(new Drawable[]{base, overlay});
        // An overlay with no intrinsic size (-1) is sized to the whole base, and one that already
        // fits keeps its own size.
        if (overlay.getIntrinsicWidth() == -1 || overlay.getIntrinsicHeight() == -1) {
            width = base.getIntrinsicWidth();
            height = base.getIntrinsicHeight();
        } else if (overlay.getIntrinsicWidth() <= base.getIntrinsicWidth() && overlay.getIntrinsicHeight() <= base.getIntrinsicHeight()) {
            width = overlay.getIntrinsicWidth();
            height = overlay.getIntrinsicHeight();
        } else {
            // The overlay is scaled down along the side that overflows most. Example: a base of
            // 100x50 and an overlay of 200x50 give ratios 4 and 2, so the width becomes 100 and
            // the height becomes 100 / 4 = 25.
            float iconRatio = ((float) overlay.getIntrinsicWidth()) / ((float) overlay.getIntrinsicHeight());
            float imageRatio = ((float) base.getIntrinsicWidth()) / ((float) base.getIntrinsicHeight());
            if (iconRatio >= imageRatio) {
                width = base.getIntrinsicWidth();
                height = (int) (((float) width) / iconRatio);
            } else {
                height = base.getIntrinsicHeight();
                width = (int) (((float) height) * iconRatio);
            }
        }
        // Layer 1 is the overlay. Below API 23, where setLayerSize and setLayerGravity are
        // missing, equal insets center it instead: in the example above that is (50 - 25) / 2 = 12
        // at the top and bottom.
        if (Build.VERSION.SDK_INT >= 23) {
            value.setLayerSize(1, width, height);
            value.setLayerGravity(1, 17);
        } else {
            int horizontal = (base.getIntrinsicWidth() - width) / 2;
            int vertical = (base.getIntrinsicHeight() - height) / 2;
            value.setLayerInset(1, horizontal, vertical, horizontal, vertical);
        }
        return value;
    }

    public static Drawable wrapWithTint(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        return applyTint(drawable, tintList, tintMode, Build.VERSION.SDK_INT < 23);
    }

    private static Drawable applyTint(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode, boolean mutateWhenUntinted) {
        if (drawable == null) {
            return null;
        }
        if (tintList == null) {
            if (mutateWhenUntinted) {
                drawable.mutate();
            }
            return drawable;
        }
        // Mutating the wrapper gives it its own state, so setting the tint mode does not reach
        // other users of the same drawable.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        if (tintMode != null) {
            DrawableCompat.setTintMode(wrapped, tintMode);
        }
        return wrapped;
    }

    // 16842912 is android.R.attr.state_checked; it replaces the first empty slot or is appended.
    public static int[] withCheckedState(int[] states) {
        // The input array is returned as is when it already holds the checked state. Otherwise the
        // method works on a copy, so the caller's array is never changed. Example: {5, 0, 7}
        // becomes {5, checked, 7} and {5} becomes {5, checked}. A null array throws
        // NullPointerException.
        for (int i = 0; i < states.length; i++) {
            int state = states[i];
            if (state == 16842912) {
                return states;
            }
            if (state == 0) {
                int[] result = (int[]) states.clone();
                result[i] = 16842912;
                return result;
            }
        }
        int[] result2 = Arrays.copyOf(states, states.length + 1);
        result2[states.length] = 16842912;
        return result2;
    }

    public static void setOutlinePath(Outline outline, Path path) {
        // API 30 takes any path. On API 29 an IllegalArgumentException from setConvexPath is
        // swallowed. Below that only convex paths are passed on.
        if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(path);
        } else if (Build.VERSION.SDK_INT >= 29) {
            try {
                outline.setConvexPath(path);
            } catch (IllegalArgumentException ignored) {
            }
        } else if (path.isConvex()) {
            outline.setConvexPath(path);
        }
    }

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        if (tintList == null || tintMode == null) {
            return null;
        }
        // The color is the tint for the drawable's current state, or 0 when no state matches. The
        // drawable must be non-null once both tint arguments are.
        return new PorterDuffColorFilter(tintList.getColorForState(drawable.getState(), 0), tintMode);
    }
}
