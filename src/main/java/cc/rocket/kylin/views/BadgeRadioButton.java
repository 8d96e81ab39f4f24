/*
 * Draws a red badge on a tab radio button, placed just right of the top compound icon when there
 * is one, else at the view's top right corner. The two setters store the badge count and
 * visibility and request a redraw. onDraw delegates the badge drawing to BadgeTextView.drawBadge
 * after the button draws itself, so the badge sits on top.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A tab RadioButton with a badge at the top right of its icon: a count, or a plain dot for 0.
 */
public class BadgeRadioButton extends RadioButton {

	private int badgeCount;
	private boolean badgeVisible;

	public BadgeRadioButton(Context context, AttributeSet attrs) {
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
		if (!badgeVisible) {
			return;
		}
		// Index 1 of getCompoundDrawables is the top drawable, the icon of a tab button.
		Drawable icon = getCompoundDrawables()[1];
		// The icon is centred, so its right edge is at (width + iconWidth) / 2, and the badge goes
		// 4 dp past it; e.g. width 100, icon 40, density 2 gives 70 + 8 = 78 px.
		float right = icon == null ? getWidth() : (getWidth() + icon.getBounds().width()) / 2f + 4 * getResources().getDisplayMetrics().density;
		// Math.min keeps the badge's right edge inside the view when the icon is wide.
		BadgeTextView.drawBadge(this, canvas, Math.min(right, getWidth()), getPaddingTop(), badgeCount);
	}
}
