/*
 * Draws one dot per page of a ViewPager, the current page's dark and the rest light, centred in a
 * row. setViewPager hooks a page-change listener that records the selected page and redraws.
 * onDraw reads the page count from the pager's adapter each time, so the dots follow adapter
 * changes at the next redraw.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's filled.
 */
public class ViewPagerIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	private int current;
	/**
	 * One listener instance, so it can be removed from a pager that is later replaced.
	 */
	private final ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			current = position;
			invalidate();
		}
	};

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager viewPager) {
		// Detaching from the previous pager stops it moving the dots after a switch.
		if (pager != null) {
			pager.removeOnPageChangeListener(listener);
		}
		pager = viewPager;
		// Syncs with the page already shown, since onPageSelected only reports later changes.
		current = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(listener);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is 12 dp unless the parent fixes it; the width comes from the parent.
		int height = Math.round(12 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a pager or adapter the count is 0 and nothing is drawn.
		int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float gap = 10 * density;
		// The first dot's x centres the row; e.g. width 200, five dots, density 1 gives (200 - 40)
		// / 2 = 80, so the dots sit at 80 to 120 around 100.
		float x = (getWidth() - (count - 1) * gap) / 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
		}
	}
}
