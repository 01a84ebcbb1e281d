/*
 * Draws a circular progress ring: a full background track plus a bar arc whose sweep in degrees
 * comes from setProgress. The stroke width and, after each size change, the view size and derived
 * paddings are written to IntStore under fixed keys. updateBounds reads them back to build the arc
 * rectangle. The overridden padding getters return these derived paddings, so onMeasure, which
 * forces a square, uses them rather than the XML padding.
 */
package com.zenmelin.workout.quarotia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.StyleableIds;
import app.valuestore.IntStore;

/**
 * Circular progress bar. Its size, stroke width and paddings are kept in
 * {@link IntStore} under fixed keys.
 */
public class ProgressWheel extends View {

    private int barColor = 0xAA000000;
    private int backgroundColor = 0xAADDDDDD;
    private Paint paint = new Paint();
    private RectF arcBounds = new RectF();
    /**
     * Sweep angle in degrees, drawn clockwise from the top; 360 fills the whole ring.
     */
    float progress = 0;
    /**
     * Returned by the padding getters until the first updateBounds call replaces them.
     */
    private int padTop = 5, padBottom = 5, padLeft = 5, padRight = 5;

    public ProgressWheel(Context ctx, AttributeSet attrs) {

        super(ctx, attrs);

        TypedArray styledAttributes = ctx.obtainStyledAttributes(attrs, StyleableIds.attrIdsGroup122);

        // Stroke width from attribute index 2, 20 px if unset, saved under the key that
        // updateBounds reads back to inset the arc by the same width.
        IntStore.putInt(1533177168669L, (int)
                styledAttributes.getDimension(2, 20));
        barColor = styledAttributes.getColor(0, barColor);
        backgroundColor =
                styledAttributes.getColor(
                        8, backgroundColor);

        styledAttributes.recycle();

        paint.setColor(barColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(IntStore.getInt(1533177168669L, 20));
    }

    /**
     * Relies on onSizeChanged storing the new width and height first. Example: 200x300 view, no
     * XML padding, stroke 20: diameter 200, vertical offset 50, so padTop and padBottom are 50 and
     * padLeft and padRight are 0; arcBounds runs from (20,70) to (180,230), a centred 160 px
     * square.
     */
    private void updateBounds() {

        int width = IntStore.getInt(1533177145542L, 0);
        int height = IntStore.getInt(1533177148843L, 0);
        int diameter = Math.min(width, height);

        // Store paddings that center the square wheel in the view: the view's own padding plus
        // the centring offset, so a new size does not add to the offset stored before.
        int paddingTop = super.getPaddingTop();
        int ceilHeightDiff = (height - diameter) / 2;
        IntStore.putInt(1533177152146L, padTop = paddingTop + ceilHeightDiff);
        IntStore.putInt(1533177155451L, padBottom = super.getPaddingBottom() + ceilHeightDiff);

        int paddingLeft = super.getPaddingLeft();
        int ceilWidthDiff = (width - diameter) / 2;
        IntStore.putInt(1533177158754L, padLeft = paddingLeft + ceilWidthDiff);
        IntStore.putInt(1533177162058L, padRight = super.getPaddingRight() + ceilWidthDiff);

        int bounds = IntStore.getInt(1533177168669L, 20);
        arcBounds.left = padLeft + bounds;
        arcBounds.top = padTop + bounds;
        arcBounds.right = getWidth() - padRight - bounds;
        arcBounds.bottom = getHeight() - padBottom - bounds;
    }

    /**
     * Padding getters return this wheel's computed values, default 5, not the XML padding, so measuring and
     * drawing use the centring offsets.
     */
    @Override
    public int getPaddingBottom() {

        return padBottom;
    }

    @Override
    public int getPaddingLeft() {

        return padLeft;
    }

    @Override
    public int getPaddingRight() {

        return padRight;
    }

    @Override
    public int getPaddingTop() {

        return padTop;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Draw the inner circle
        paint.setColor(backgroundColor);
        // Start 360 with sweep 360 is a full circle, the track behind the bar.
        canvas.drawArc(arcBounds, 360, 360, false, paint);

        // Draw the progress or action
        paint.setColor(barColor);
        // -90 starts the bar at twelve o'clock, drawn over the track.
        canvas.drawArc(arcBounds, -90, progress, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth(),
                measuredHeight = getMeasuredHeight();

        int h = measuredHeight - getPaddingTop() - getPaddingBottom(),
                w = measuredWidth - getPaddingLeft() - getPaddingRight();
        // Both sides use w, so the content is a square of side min(w, h). Example: 300x200 with
        // paddings of 5 gives h 190, w 290 clamped to 190, and a 200x200 result.
        if (w > h) w = h;

        setMeasuredDimension(
                getPaddingLeft() + w + getPaddingRight(),
                getPaddingTop() + w + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        IntStore.putInt(1533177145542L, w);
        IntStore.putInt(1533177148843L, h);

        updateBounds();

        invalidate();
    }

    public void setBarColor(int barColor) {

        this.barColor = barColor;
        if (paint != null) paint.setColor(barColor);
    }

    public void setProgress(float i) {
        progress = i;
        // postInvalidate lets progress be set from a thread other than the UI thread.
        postInvalidate();
    }

    public void setProgress(int i) {
        progress = i;
        postInvalidate();
    }
}
