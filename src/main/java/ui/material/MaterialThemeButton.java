/*
 * Radio button whose button drawable can be tinted either by an XML buttonTint or by a tint list
 * built from theme colors. The constructor wraps the context in a theme, reads both attributes,
 * and applies an XML tint at once. The theme tint is built lazily, cached, and applied on attach
 * or through setUseMaterialThemeColors.
 */
package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;

import com.zenmelin.workout.quarotia.R;

import app.theme.ThemeWrapper;
import appearance.AttributeReader;

/**
 * A compound button that can tint itself with colors taken from the theme.
 */
public class MaterialThemeButton extends AppCompatRadioButton
{

    /**
     * State specs are matched to the colors array by index, and the first matching row wins.
     * Enabled-checked, enabled-unchecked, disabled-checked and disabled-unchecked map to entries 0
     * to 3.
     */
    private static final int[][] stateList =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    /**
     * Fallback style whose values apply where neither the XML nor the theme's radioButtonStyle
     * sets them.
     */
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Built on first use and then returned as is, so later theme changes on this view don't
     * rebuild it.
     */
    private ColorStateList themeTint;

    private boolean useMaterialThemeColors;

    public MaterialThemeButton(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, R.attr.radioButtonStyle);
    }

    public MaterialThemeButton(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(
                ThemeWrapper.createThemedContext(
                        context, attributeSet, defStyleAttr, defStyleRes),
                attributeSet,
                defStyleAttr);

        // Ensure we are using the correctly themed context rather than the context that was passed in.
        context = getContext();

        // Attributes resolve against the themed context with the same defStyleAttr and defStyleRes
        // passed to the superclass.
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attributeSet, R.styleable.MaterialRadioButton, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint))
        {
            ColorStateList buttonTintList =
                    AttributeReader.resolveColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint);
            CompoundButtonCompat.setButtonTintList(this, buttonTintList);
        }

        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        // The TypedArray goes back to its pool here and must not be read afterwards.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        if (themeTint != null)
        {
            return themeTint;
        }

        int colorSurface = MaterialColors.getColor(this, R.attr.colorControlActivated);
        int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
        int colorPrimary = MaterialColors.getColor(this, R.attr.colorSurface);

        // Each color is layered with MaterialColors.layer over the value in colorPrimary:
        // colorSurface at full alpha for enabled checked, colorOnSurface at 0.54 for enabled
        // unchecked, and at 0.38 for both disabled states.
        int[] colors =
                new int[]{
                        MaterialColors.layer(colorPrimary, colorSurface, 1.0f),
                        MaterialColors.layer(colorPrimary, colorOnSurface, 0.54f),
                        MaterialColors.layer(colorPrimary, colorOnSurface, 0.38f),
                        MaterialColors.layer(colorPrimary, colorOnSurface, 0.38f),
                };

        themeTint = new ColorStateList(stateList, colors);
        return themeTint;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only while getButtonTintList(this) returns null, so a tint set
        // before attach stays.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
        {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColorTint)
    {
        this.useMaterialThemeColors = useThemeColorTint;
        // Passing false sets the tint list to null, which also drops a tint the constructor
        // applied from XML.
        CompoundButtonCompat.setButtonTintList(
                this, useThemeColorTint ? getMaterialThemeColorsTintList() : null);
    }
}
