/*
 * Tints colors that match the theme's surface color, by an amount that grows logarithmically with
 * an input distance in dp. Its values are either read from Material theme attributes or passed in
 * directly. applyTint checks the enabled flag and the surface match, and tint then blends in the
 * tint color plus a faint overlay while keeping the source alpha.
 */
package tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.zenmelin.workout.quarotia.R;

/**
 * Centralizes logic for deciding whether colors should be tinted and how intense the tint should be.
 */
public class TintHelper
{
  /**
   * This is 2% of 255, which rounds to 5.
   */
  private static final int OVERLAY_ALPHA = (int)Math.round(255*0.02);
  private final boolean enabled;
  private final int tintColor;
  private final int overlayColor;
  private final int targetColor;
  private final float density;

  public TintHelper(Context context)
  {
    this(
      MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
      MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
      MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
      MaterialColors.getColor(context, R.attr.colorSurface, 0),
      context.getResources().getDisplayMetrics().density);
  }

  public TintHelper(boolean enabled, int tintColor, int overlayColor, int targetColor, float density)
  {
    this.enabled = enabled;
    this.tintColor = tintColor;
    this.overlayColor = overlayColor;
    this.targetColor = targetColor;
    this.density = density;
  }

  private boolean matchesTarget(int color)
  {
    // Alpha is ignored here, so a translucent surface color still matches.
    return ColorUtils.setAlphaComponent(color, 0xFF) == targetColor;
  }

  public float computeScale(float elapsedDp)
  {
    // A density or distance of zero or below yields no tint.
    if (density <= 0f || elapsedDp <= 0f)
      return 0f;
    float elapsedInches = elapsedDp / density;
    // Example: density 2 and 2 dp give 1, so ln 2 × 4.5 + 2 ≈ 5.12, which is returned as 0.0512.
    // The result is capped at 1.
    float base = (float) Math.log1p(elapsedInches) * 4.5f + 2f;
    return Math.min(base / 100f, 1f);
  }

  public int tint(int sourceColor, float scale)
  {
    // The scale argument is passed through computeScale, so callers give a distance in dp rather
    // than a ready fraction.
    float amount = computeScale(scale);
    int alpha = Color.alpha(sourceColor);
    int rgb = ColorUtils.setAlphaComponent(sourceColor, 0xFF);
    rgb = MaterialColors.layer(rgb, tintColor, amount);

    // The overlay is added only when some tint applies and an overlay color is set.
    if (amount > 0 && overlayColor != 0)
    {
      rgb = MaterialColors.layer(rgb, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA));
    }

    return ColorUtils.setAlphaComponent(rgb, alpha);
  }

  public int applyTint(int color, float scale)
  {
    if (!enabled || !matchesTarget(color))
      return color;
    return tint(color, scale);
  }

  public int tintTarget(float scale)
  {
    return applyTint(targetColor, scale);
  }

  public boolean isEnabled()
  {
    return enabled;
  }
}
