/*
 * Exposes a chart view's size, edge offsets, X and Y deltas, minimum Y value and content
 * rectangle.
 */
package app.chart;

import android.graphics.RectF;
import android.view.View;

public interface ChartHost {
    int getWidth();
    int getHeight();
    float getOffsetLeft();
    float getOffsetRight();
    float getOffsetTop();
    float getOffsetBottom();
    View getChartView();
    float getDeltaX();
    float getDeltaY();
    float getYChartMin();
    RectF getContentRect();
}
