/*
 * Draws one string centred in the view with a single TextPaint. Setters measure the text width
 * and, when it changes, mark the layout dirty and request a relayout. onMeasure sizes the view to
 * that width and the font's line height. onDraw recomputes the centred position only when marked
 * dirty, then draws. The int setter relies on static string caches that initCaches must create
 * first.
 */
package com.zenmelin.workout.quarotia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.StyleableIds;

/**
 * A simple view for rendering digits.
 */
public class SimpleText extends View {

    /** Paint used to draw the text */
    private TextPaint paint;
    /** Text */
    private String text = "00";
    /** Whether the text position must be recomputed on next draw */
    private boolean needsLayout;
    private final Rect textBounds = new Rect();
    private int textWidth = -1;
    private float textX, textY;
    private boolean paddingOff = true;

    /** Custom view */
    public SimpleText(Context context, AttributeSet attrs) {

        super(context, attrs);
        // The paint must exist before the attributes are applied, since setText and setTextSize
        // measure with it.
        initPaint();

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsGroup136);

        CharSequence s = a.getString(2);
        if (s != null) {
            setText(s.toString());
        }

        setTextColor(a.getColor(1, 0xFF000000));

        int textSize = a.getDimensionPixelOffset(0, 0);
        // Only a positive size replaces the 16 dp default set in initPaint.
        if (textSize > 0) {
            setTextSize(textSize);
        }

        a.recycle();
    }

    private void initPaint() {

        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF000000);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Must run before setText(int), which indexes these arrays directly.
     */
    public static void initCaches() {
        plainCache = new String[60];
        paddedCache = new String[10];
    }
    /** 00-09 */
    private static String[] paddedCache;
    /** 0-59 */
    private static String[] plainCache;

    /**
     * Enable zero padding of single digits.
     */
    public final void enableZeroPadding() {

        paddingOff = false;
    }

    /**
     * Mark the text layout dirty and request a new layout.
     */
    public final void invalidateLayout() {

        needsLayout = true;

        requestLayout();
        invalidate();
    }

    // Getters and setters

    public float getTextSize() {

        return paint != null ? paint.getTextSize() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (needsLayout) {

            // The clip rectangle gives the area to centre in; textBounds is then reused for the
            // glyph bounds.
            canvas.getClipBounds(textBounds);

            final int h = textBounds.height(),
                    w = textBounds.width();
            paint.getTextBounds(text, 0, text.length(), textBounds);

            textX = (w - textBounds.width()) / 2f;
            textX -= textBounds.left;
            // Example: clip height 100, glyph top -40, bottom 5 (height 45): textY = (100 + 45) /
            // 2 - 5 = 67.5, so the glyphs span 27.5 to 72.5. Subtracting left removes the side
            // bearing for textX in the same way.
            textY = (h + textBounds.height()) / 2f;
            textY -= textBounds.bottom;
            needsLayout = false;
        }

        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is the last measured text width and height the font line height (ascent is
        // negative), each capped by the spec size.
        setMeasuredDimension(
                Math.min(textWidth, MeasureSpec.getSize(widthMeasureSpec)),
                Math.min((int)
                                (-paint.ascent() +
                                 paint.descent()),
                        MeasureSpec.getSize(heightMeasureSpec)));
    }

    public void setText(int seconds) {

        // seconds must be 0 to 59; a leading zero is added only for 0 to 9 when padding is
        // enabled. Each string is built once and reused on later calls.
        text = seconds > 9 || paddingOff ?
                (plainCache[seconds] != null ? plainCache[seconds] : (plainCache[seconds] = "" + seconds)) :
                (paddedCache[seconds] != null ? paddedCache[seconds] : (paddedCache[seconds] = "0" + seconds));

        int width = (int) paint.measureText(text);
        // A changed width marks the layout dirty; an unchanged one keeps a pending relayout.
        if (width != textWidth) {
            needsLayout = true;
            requestLayout();
            textWidth = width;
        }
        invalidate();
    }

    public void setText(String newText) {

        this.text = newText;

        int width = (int) paint.measureText(text);
        if (width != textWidth) {
            needsLayout = true;
            requestLayout();
            textWidth = width;
        }
        invalidate();
    }

    public void setTextColor(int textColor) {

        paint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(int pixelSize) {

        // Always dirty, because even at the same width the vertical metrics change and the
        // baseline must be recomputed.
        needsLayout = true;
        paint.setTextSize(pixelSize);
        if (text != null) {
            int width = (int) paint.measureText(text);
            if (width != textWidth) {
                textWidth = width;
            }
        }
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {

        if (paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
            // As with a new size, the width and position are measured again for the new glyphs.
            needsLayout = true;
            if (text != null) {
                textWidth = (int) paint.measureText(text);
            }
            requestLayout();
            invalidate();
        }
    }
}
