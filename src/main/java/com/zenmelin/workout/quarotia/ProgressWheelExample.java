/*
 * Draws the same progress ring as ProgressWheel, but keeps the stroke width in a field and returns
 * a fixed 5 from every padding getter, so measuring and bounds ignore the XML padding.
 * onSizeChanged passes the new size to updateBounds, which centres a square arc rectangle; onDraw
 * paints the track and then the bar from it.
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

/**
 * A custom progress wheel.
 */
public class ProgressWheelExample extends View {

    private int barColor = 0xAA000000;
    private int backgroundColor = 0xAADDDDDD;
    /**
     * Also the default when attribute index 2 is unset, so the ring is then drawn with a
     * zero-width stroke, which Android renders as a hairline.
     */
    private int strokeWidth;
    private Paint paint = new Paint();
    private RectF arcBounds = new RectF();
    float progress = 0;

    public ProgressWheelExample(Context ctx, AttributeSet attrs) {

        super(ctx, attrs);

        TypedArray styledAttributes = ctx.obtainStyledAttributes(attrs, StyleableIds.attrIdsGroup122);

        strokeWidth = (int)
                styledAttributes.getDimension(2, strokeWidth);
        barColor = styledAttributes.getColor(0, barColor);
        backgroundColor =
                styledAttributes.getColor(
                        8, backgroundColor);

        styledAttributes.recycle();

        paint.setColor(barColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Example: 200x300 view, stroke 10: diameter 200, vertical offset 50; arcBounds runs from
     * (15,65) to (185,235), a 170 px square, each edge set in by the fixed padding 5, the centring
     * offset and the stroke.
     */
    private void updateBounds(int width, int height) {

        int diameter = Math.min(width, height);

        int paddingTop = getPaddingTop();
        int ceilHeightDiff = (height - diameter) / 2;
        final int _bottom = getPaddingBottom() + ceilHeightDiff;

        int paddingLeft = getPaddingLeft();
        int ceilWidthDiff = (width - diameter) / 2;
        final int _right = getPaddingRight() + ceilWidthDiff;

        arcBounds.left = paddingLeft + ceilWidthDiff + strokeWidth;
        arcBounds.top = paddingTop + ceilHeightDiff + strokeWidth;
        // getWidth and getHeight equal the width and height passed in, because this runs from
        // onSizeChanged after the size is set.
        arcBounds.right = getWidth() - _right - strokeWidth;
        arcBounds.bottom = getHeight() - _bottom - strokeWidth;
    }

    @Override
    public int getPaddingBottom() {

        return 5;
    }

    @Override
    public int getPaddingLeft() {

        return 5;
    }

    @Override
    public int getPaddingRight() {

        return 5;
    }

    @Override
    public int getPaddingTop() {

        return 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Draw the inner circle
        paint.setColor(backgroundColor);
        canvas.drawArc(arcBounds, 360, 360, false, paint);

        // Draw the progress or action
        paint.setColor(barColor);
        // The bar starts at twelve o'clock and sweeps progress degrees clockwise over the full
        // track drawn first.
        canvas.drawArc(arcBounds, -90, progress, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth(),
                measuredHeight = getMeasuredHeight();

        int h = measuredHeight - getPaddingTop() - getPaddingBottom(),
                w = measuredWidth - getPaddingLeft() - getPaddingRight();
        // The content becomes a square of side min(w, h), with the fixed 5 px paddings added back
        // on each side.
        if (w > h) w = h;

        setMeasuredDimension(
                getPaddingLeft() + w + getPaddingRight(),
                getPaddingTop() + w + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        updateBounds(w, h);

        invalidate();
    }

    public void setBarColor(int barColor) {

        this.barColor = barColor;
        if (paint != null) paint.setColor(barColor);
    }

    public void setProgress(float i) {
        progress = i;
        // postInvalidate allows updates from any thread.
        postInvalidate();
    }

    public void setProgress(int i) {
        progress = i;
        postInvalidate();
    }
}
