/*
 * Draws a filled, anti-aliased circle of one colour, as large as its bounds allow. Alpha and
 * colour filter go to the shared Paint, and each change asks the drawable to redraw.
 */
package app.image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour, centred in its bounds with the diameter of the shorter side; the
 * backgrounds of marked calendar days. Drawn from the bounds at draw time, so one instance can
 * serve many day views.
 */
public class ColorCircleDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorCircleDrawable(int argb) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(argb);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// For example, bounds of 40 by 30 give radius 15, centred at 20 and 15 from the bounds'
		// corner.
		float radius = Math.min(b.width(), b.height()) / 2f;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		// The circle is drawn from the paint at draw time, so a redraw is needed to show the new
		// alpha.
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Only the circle is painted and the rest of the bounds stays uncovered, so the drawable
		// is never opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
