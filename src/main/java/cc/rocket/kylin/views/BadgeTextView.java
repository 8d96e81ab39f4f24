/*
 * Draws a red circular badge on a TextView's top right corner, either a number or a plain dot. The
 * setters store the count and visibility and invalidate. onDraw paints the badge after the text.
 * The two static helpers are shared with BadgeRadioButton so both views draw identical badges.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView with a red badge at its top right corner: a count, or a plain dot for 0.
 */
public class BadgeTextView extends TextView {

	private int badgeCount;
	private boolean badgeVisible;

	public BadgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
		invalidate();
	}

	public void setBadgeVisible(boolean visible) {
		badgeVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (badgeVisible) {
			drawBadge(this, canvas, getWidth(), 0, badgeCount);
		}
	}

	// The text a badge shows for count; null draws a dot.
	static String badgeText(int count) {
		// Zero and negative counts both give null, which drawBadge turns into a small dot with no
		// number.
		return count <= 0 ? null : String.valueOf(count);
	}

	// Draws the badge with its top right corner at (right, top).
	static void drawBadge(View view, Canvas canvas, float right, float top, int count) {
		float density = view.getResources().getDisplayMetrics().density;
		String text = badgeText(count);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		// Dots use a 4 dp radius and numbered badges 8 dp; at density 2 that is 8 px or 16 px.
		float radius = (text == null ? 4 : 8) * density;
		// Placing the centre one radius left of right and one radius below top keeps the circle
		// touching that corner.
		float cx = right - radius;
		float cy = top + radius;
		canvas.drawCircle(cx, cy, radius, paint);
		if (text != null) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(10 * density);
			paint.setTextAlign(Paint.Align.CENTER);
			// Ascent is negative and descent positive, so subtracting half their sum moves the
			// baseline until the glyphs are centred vertically on cy.
			canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
