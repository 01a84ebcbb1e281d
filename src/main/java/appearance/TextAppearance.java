/*
 * Reads a text appearance style into fields and applies it to a TextPaint, including a typeface
 * that may have to be fetched. A fallback typeface, built from the family name or the typeface
 * index, is used until the font resource loads. The font loads at once when it is cached or
 * loading is synchronous, and otherwise later through a ResourcesCompat callback. typeface and
 * fontLoaded are shared between these paths: once fontLoaded is set, loadTypeface returns the
 * stored typeface, and requestFont answers from it without fetching again.
 */
package appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceConfig;
import com.zenmelin.workout.quarotia.R;

public class TextAppearance {
    public final int fontFamilyIndex;
    public final int textStyle;
    public final boolean hasLetterSpacing;
    public final boolean allCaps;
    public final float letterSpacing;
    public final ColorStateList textColorLink;
    public final String fontFamily;
    public final ColorStateList textColorHint;
    private ColorStateList textColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final ColorStateList shadowColor;
    /**
     * Set from getDimension, which already returns pixels, and passed unchanged to the paint.
     */
    private float textSize;

    /**
     * Font resource id; 0 when the family attribute is a plain name or absent.
     */
    private final int fontId;
    private boolean fontLoaded = false;
    private Typeface typeface;

    public TextAppearance(Context context, int id) {
        TypedArray a = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        // A missing size reads as 0.
        setTextSize(a.getDimension(R.styleable.TextAppearance_android_textSize, 0));
        setTextColor(AttributeReader.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColor));
        this.textColorHint = AttributeReader.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        this.textColorLink = AttributeReader.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        this.textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // The index defaults to 1, which ensureTypeface maps to sans serif.
        this.fontFamilyIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // fontFamily is preferred when set; both the resource id and the string are read from that
        // same index.
        int ntv = AttributeReader.resolveIndex(a, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        this.fontId = a.getResourceId(ntv, 0);
        this.fontFamily = a.getString(ntv);
        this.allCaps = a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        this.shadowColor = AttributeReader.resolveColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        this.shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0f);
        this.shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0f);
        this.shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0f);
        a.recycle();

        // Letter spacing comes from a second styleable. hasLetterSpacing keeps applyTypeface from
        // overwriting a paint's spacing when the style sets none.
        a = context.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
        this.hasLetterSpacing = a.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
        this.letterSpacing = a.getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing, 0);
        a.recycle();
    }

    /**
     * Tries the family name with textStyle first. If that gives nothing, it maps the index (1 sans
     * serif, 2 serif, 3 monospace, anything else default) and applies textStyle to it. An existing
     * typeface is kept.
     */
    private void ensureTypeface() {
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }

        if (typeface == null) {
            switch (fontFamilyIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                case 0:
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /**
     * True when fonts load synchronously or the font is already in the ResourcesCompat cache. With
     * fontId 0 and asynchronous loading, it is false.
     */
    private boolean isFontResourceAvailable(Context context) {
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) return true;

        Typeface tf = fontId != 0 ? ResourcesCompat.getCachedFont(context, fontId) : null;
        return tf != null;
    }

    public Typeface getTypeface() {
        ensureTypeface();
        return typeface;
    }

    public Typeface loadTypeface(Context context) {
        // Once loaded, the stored typeface is returned without another lookup.
        if (fontLoaded) return typeface;

        // A restricted context skips loading, and load errors are ignored; both cases end on the
        // fallback.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontId);
                if (typeface != null)
                    typeface = Typeface.create(typeface, textStyle);
            } catch (UnsupportedOperationException e) {
                // ignore
            } catch (Resources.NotFoundException e) {
                // ignore
            } catch (Exception e) {
                new StringBuilder().append("Error loading font ").append(fontFamily);
            }
        }

        // Fills in the fallback if loading left typeface null, then marks the font loaded so later
        // calls reuse it.
        ensureTypeface();
        fontLoaded = true;
        return typeface;
    }

    public void applyFontAsync(final Context context, final TextPaint paint, final FontLoadCallback callback) {
        // The fallback goes on the paint at once and is replaced when requestFont reports the
        // loaded font. On failure the fallback stays, and only the callback is told.
        applyTypeface(context, paint, getTypeface());
        requestFont(context, new FontLoadCallback() {
            @Override
            public void onFontLoaded(Typeface typeface, boolean fromMemory) {
                applyTypeface(context, paint, typeface);
                callback.onFontLoaded(typeface, fromMemory);
            }

            @Override
            public void onFontFailed(int reason) {
                callback.onFontFailed(reason);
            }
        });
    }

    public void requestFont(Context context, final FontLoadCallback callback) {
        // Loads now if the font is available; otherwise it prepares the fallback, so a typeface is
        // in place before the callback runs.
        if (isFontResourceAvailable(context)) {
            loadTypeface(context);
        } else {
            ensureTypeface();
        }

        // With no font resource there is nothing to fetch, so the fallback counts as final.
        if (fontId == 0) {
            fontLoaded = true;
        }

        if (fontLoaded) {
            // Answered at once, with fromMemory true, whenever nothing remains to load.
            callback.onFontLoaded(typeface, true);
            return;
        }

        try {
            // Asynchronous fetch. Both outcomes set fontLoaded so the request is not repeated. A
            // missing resource reports 1 and any other error reports -3.
            ResourcesCompat.getFont(context, fontId, new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrievalFailed(int result) {
                    fontLoaded = true;
                    callback.onFontFailed(result);
                }

                @Override
                public void onFontRetrieved(Typeface typeface) {
                    TextAppearance.this.typeface = Typeface.create(typeface, textStyle);
                    fontLoaded = true;
                    callback.onFontLoaded(TextAppearance.this.typeface, false);
                }
            }, null);
        }
        catch (Resources.NotFoundException e) {
            fontLoaded = true;
            callback.onFontFailed(1);
        }
        catch (Exception e) {
            new StringBuilder().append("Error loading font ").append(fontFamily);
            fontLoaded = true;
            callback.onFontFailed(-3);
        }
    }

    public ColorStateList getTextColor() { return this.textColor; }

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextColor(ColorStateList textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float dipSize) {
        this.textSize = dipSize;
    }

    public void updateDrawState(Context context, TextPaint drawState, FontLoadCallback callback) {
        applyFont(context, drawState, callback);
        if (this.textColor != null) {
            // Picks the color for the paint's current drawable state, or the default color if none
            // matches; without a text color the paint is black. The shadow is transparent when no
            // shadow color is set.
            int color = textColor.getColorForState(drawState.drawableState, textColor.getDefaultColor());
            drawState.setColor(color);
        } else {
            drawState.setColor(Color.BLACK);
        }
        drawState.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(
                        drawState.drawableState, shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }

    /**
     * On the synchronous path the font is applied directly and callback is not called. Otherwise
     * applyFontAsync applies the fallback and calls callback when the fetch ends.
     */
    public void applyFont(final Context context, final TextPaint paint, final FontLoadCallback callback) {
        if (isFontResourceAvailable(context)) {
            applyTypeface(context, paint, loadTypeface(context));
        } else {
            applyFontAsync(context, paint, callback);
        }
    }

    public void applyTypeface(Context context, TextPaint tp, Typeface tf) {
        // Uses TypefaceAdjuster's result when it returns one.
        Typeface newTf = TypefaceAdjuster.adjust(context, tf);
        if (newTf != null) tf = newTf;

        tp.setTypeface(tf);
        // Styles the typeface lacks are simulated on the paint
        int textStyle = this.textStyle & ~tf.getStyle();
        // Example: textStyle BOLD_ITALIC (3) on a typeface with style BOLD (1) leaves 3 & ~1 = 2,
        // so only italic is simulated, as a skew of -0.25.
        tp.setFakeBoldText((textStyle & Typeface.BOLD) != 0);
        tp.setTextSkewX((textStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
        tp.setTextSize(textSize);
        if (hasLetterSpacing)
            tp.setLetterSpacing(letterSpacing);
    }
}
