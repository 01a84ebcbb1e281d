package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.n0_2;

import com.google.android.material.internal.q_2;

import j3.b_2;
import j3.j_2;
import j3.k_2;

import appearance.c_2;

/**
 * A compound button that can tint itself with colors taken from the theme.
 */
public class MaterialThemeButton extends n0_2
{

    /**
     * Rows line up with the colors built in getMaterialThemeColorsTintList, index by index. The
     * first matching row wins.
     */
    private static final int[][] stateList =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    private static final int defStyleRes = j_2.q;

    private ColorStateList themeTint;

    private boolean useMaterialThemeColors;

    public MaterialThemeButton(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, b_2.I);
    }

    public MaterialThemeButton(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(
                e4.a_2.c(
                        context, attributeSet, defStyleAttr, defStyleRes),
                attributeSet,
                defStyleAttr);

        // Ensure we are using the correctly themed context rather than the context that was passed in.
        context = getContext();

        TypedArray a =
                q_2.i(
                        context, attributeSet, k_2.j3, defStyleAttr, defStyleRes);

        // An explicit tint is applied only when the attribute is present.
        if (a.hasValue(k_2.k3))
        {
            ColorStateList buttonTintList =
                    c_2.a(context, a, k_2.k3);
            androidx.core.widget.c_2.d(this, buttonTintList);
        }

        // Read before recycle; a must not be used after that.
        useMaterialThemeColors = a.getBoolean(k_2.l3, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Built once and then cached, so later theme changes are not picked up.
        if (themeTint != null)
        {
            return themeTint;
        }

        int colorSurface = q3.a_2.d(this, b_2.e);
        int colorOnSurface = q3.a_2.d(this, b_2.h);
        int colorPrimary = q3.a_2.d(this, b_2.l);

        // Entries match stateList: enabled checked, enabled unchecked, disabled checked, disabled
        // unchecked. Both disabled rows use 0.38.
        int[] colors =
                new int[]{
                        q3.a_2.j(colorPrimary, colorSurface, 1.0f),
                        q3.a_2.j(colorPrimary, colorOnSurface, 0.54f),
                        q3.a_2.j(colorPrimary, colorOnSurface, 0.38f),
                        q3.a_2.j(colorPrimary, colorOnSurface, 0.38f),
                };

        themeTint = new ColorStateList(stateList, colors);
        return themeTint;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only while c_2.b(this) returns null, so a tint set
        // before attach stays.
        if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null)
        {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * False clears the tint by passing null.
     */
    public void setUseMaterialThemeColors(boolean useThemeColorTint)
    {
        this.useMaterialThemeColors = useThemeColorTint;
        androidx.core.widget.c_2.d(
                this, useThemeColorTint ? getMaterialThemeColorsTintList() : null);
    }
}
