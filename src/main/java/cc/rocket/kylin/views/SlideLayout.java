/*
 * Lays out a row whose first child fills the width and whose second child sits just beyond the
 * right edge, revealed by scrolling the whole group left. Touches arrive first in
 * onInterceptTouchEvent, which decides by horizontal distance whether a swipe began; onTouchEvent
 * then moves the scroll offset with the finger and on release animates it fully open or closed
 * through the Scroller, which computeScroll steps during drawing. A listener hears when a drag
 * starts and when the row opens or closes.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row whose first child (the content) slides left under a horizontal swipe to reveal the
 * second child (a panel such as a delete button) at its right. Taps still reach the children.
 */
public class SlideLayout extends ViewGroup {

	public interface SlideLayoutListener {
		void onOpen(SlideLayout layout);

		void onStartDrag(SlideLayout layout);

		void onClose(SlideLayout layout);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private SlideLayoutListener listener;
	/**
	 * Gesture state shared by the intercept and touch handlers: the down point, and the last x
	 * already applied to the scroll.
	 */
	private float downX, downY, lastX;
	private boolean dragging;

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnStateChangeListener(SlideLayoutListener l) {
		listener = l;
	}

	/**
	 * With only one child the panel width is 0, so the row cannot slide.
	 */
	private int menuWidth() {
		return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		View content = getChildAt(0);
		if (content != null) {
			// The content is forced to exactly the row width, and its height becomes the row
			// height.
			measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = content.getMeasuredHeight();
		}
		if (getChildCount() > 1) {
			// The panel may be at most the row width, and it is forced to the content's height.
			measureChild(getChildAt(1), MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (getChildCount() > 0) {
			getChildAt(0).layout(0, 0, width, height);
		}
		if (getChildCount() > 1) {
			// The panel starts off screen, just right of the content; a scroll of menuWidth shows
			// all of it.
			getChildAt(1).layout(width, 0, width + menuWidth(), height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(event.getX() - downX);
				// A drag starts only past the touch slop and more sideways than up and down; e.g.
				// slop 16, dx 20 and dy 10 starts one, while dx 20 and dy 30 leaves it to the
				// list.
				if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
					startDrag(event.getX());
				}
				break;
		}
		// Returning true takes the rest of the gesture from the children; until then taps reach
		// them.
		return dragging;
	}

	private void startDrag(float x) {
		dragging = true;
		lastX = x;
		if (getParent() != null) {
			// Keeps a scrolling parent such as a list from taking over the swipe.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (listener != null) {
			listener.onStartDrag(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = event.getY();
				// Claiming the down event is what makes the following moves arrive here when no
				// child took it.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					if (Math.abs(event.getX() - downX) <= touchSlop) {
						return true;
					}
					startDrag(event.getX());
				}
				// Moving the finger left raises the scroll; e.g. scroll 30, last x 200, new x 190
				// gives 40.
				int x = (int) (getScrollX() + lastX - event.getX());
				// The scroll is clamped to the range 0 to menuWidth, so the row never opens past
				// the panel or beyond its closed position.
				scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
				lastX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// Past half the panel it snaps open, otherwise closed; e.g. a 120 px panel
					// opens from 61 px and closes from 60 px.
					if (getScrollX() > menuWidth() / 2) {
						open();
					} else {
						close();
					}
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void open() {
		smoothScrollTo(menuWidth());
		if (listener != null) {
			listener.onOpen(this);
		}
	}

	public void close() {
		smoothScrollTo(0);
		if (listener != null) {
			listener.onClose(this);
		}
	}

	private void smoothScrollTo(int x) {
		// startScroll takes the distance to travel, not the target, so the current offset is
		// subtracted.
		scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScroll runs during drawing; invalidating again keeps frames coming until the
		// Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}
}
