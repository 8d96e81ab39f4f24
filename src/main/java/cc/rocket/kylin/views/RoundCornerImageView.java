/*
 * Clips an ImageView's drawing to a rounded rectangle of its own size. setCorner converts dp to
 * pixels and redraws. onDraw rebuilds the path and clips the canvas before the image is drawn.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners.
 */
public class RoundCornerImageView extends ImageView {

	private float radius;
	private final Path clip = new Path();

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Corner radius in dp.
	public void setCorner(int dp) {
		radius = dp * getResources().getDisplayMetrics().density;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A zero radius skips clipping and draws the image plain.
		if (radius > 0) {
			clip.reset();
			// The path is rebuilt on every draw, so it follows size changes.
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		// Drawing the image after the clip is what rounds its corners.
		super.onDraw(canvas);
	}
}
