/*
 * Supplies shared interpolator instances and linear blending helpers: lerp blends two floats,
 * lerpClamped first turns a value's position within a range into a fraction and hands it to lerp,
 * and lerpInt blends integers with rounding.
 */
package app.interpolator;

import android.animation.TimeInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class Interpolations {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();
    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();
    public static final TimeInterpolator bounceInterpolator = new BounceInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public static float lerp(float from, float to, float v) {
        // A v of 0 gives from and a v of 1 gives to; values outside [0, 1] extrapolate, e.g.
        // lerp(10, 20, 1.5) = 25.
        return from + (to - from) * v;
    }

    // Maps v from [min, max] onto [a, b], clamping outside that range.
    public static float lerpClamped(float a, float b, float min, float max, float v) {
        if (v <= min) {
            return a;
        } else if (v >= max) {
            return b;
        } else {
            // Only reached when min < v < max, so max - min is positive here; e.g. v=3 in [2, 6]
            // gives t=0.25.
            float t = (v - min) / (max - min);
            return lerp(a, b, t);
        }
    }

    public static int lerpInt(int a, int b, float amount) {
        // Math.round rounds halves up, e.g. lerpInt(0, 3, 0.5f) = 0 + round(1.5) = 2.
        return a + Math.round((b - a) * amount);
    }
}
