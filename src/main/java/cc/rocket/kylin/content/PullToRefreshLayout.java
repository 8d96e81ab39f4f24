/*
 * A FrameLayout that watches vertical drags on its content child. While idle, it takes over a drag
 * that pulls past the top or bottom edge and moves the content by half the drag; on release it
 * starts a refresh or a load-more if that half reached 48 dp. The state field lets one operation
 * run at a time, and touches are ignored until the matching finish method sets the state back to
 * IDLE.
 */
package cc.rocket.kylin.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps a list: pulling down at its top refreshes it, pulling up at its bottom loads more. A
 * spinner shows at the pulled edge until refreshFinish / loadMoreFinish is called.
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout layout);

		void onLoadMore(PullToRefreshLayout layout);
	}

	public interface OnPullToRefreshLayoutStateListener {
		void onRefreshStart();
	}

	private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

	private final ProgressBar header;
	private final ProgressBar footer;
	private OnRefreshListener refreshListener;
	private OnPullToRefreshLayoutStateListener stateListener;
	/**
	 * Any value but IDLE turns both touch handlers off.
	 */
	private int state = IDLE;
	private float downY;
	/**
	 * Finger travel since ACTION_DOWN in pixels, positive downward; the content moves half of it.
	 */
	private float pull;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = addSpinner(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		footer = addSpinner(context, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The spinners are added in the constructor, before the inflated list, so they are raised
		// here to draw above it.
		bringChildToFront(header);
		bringChildToFront(footer);
	}

	private ProgressBar addSpinner(Context context, int gravity) {
		ProgressBar spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		int size = threshold();
		addView(spinner, new LayoutParams(size, size, gravity));
		return spinner;
	}

	private int threshold() {
		// 48 dp in pixels, e.g. 96 at density 2.0; it sizes the spinners and is the trigger
		// distance.
		return Math.round(48 * getResources().getDisplayMetrics().density);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnPullToRefreshLayoutStateListener(OnPullToRefreshLayoutStateListener listener) {
		stateListener = listener;
	}

	// The list: the first child that is not one of the spinners.
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != header && child != footer) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View content = content();
		if (state != IDLE || content == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				pull = 0;
				return false;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - downY;
				// A drag is taken only where the list itself cannot scroll: downward when already
				// at the top, upward when already at the bottom.
				return (dy > 0 && !content.canScrollVertically(-1)) || (dy < 0 && !content.canScrollVertically(1));
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View content = content();
		if (state != IDLE || content == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				pull = event.getY() - downY;
				// The content moves by half the finger travel, so at density 2.0 the list must
				// move 96 px, and the finger 192 px, to trigger.
				content.setTranslationY(pull / 2);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The content always snaps back on release or cancel, whether or not an action
				// starts.
				content.setTranslationY(0);
				if (pull / 2 >= threshold()) {
					startRefresh();
				} else if (-pull / 2 >= threshold()) {
					state = LOADING;
					footer.setVisibility(View.VISIBLE);
					if (refreshListener != null) {
						refreshListener.onLoadMore(this);
					}
				}
				pull = 0;
				return true;
		}
		return super.onTouchEvent(event);
	}

	// Starts a refresh from code, as a pull down would.
	public void autoRefresh() {
		if (state == IDLE) {
			startRefresh();
		}
	}

	private void startRefresh() {
		state = REFRESHING;
		header.setVisibility(View.VISIBLE);
		if (stateListener != null) {
			stateListener.onRefreshStart();
		}
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
	}

	// result: 0 succeeded, 1 failed; also fine when no refresh was running.
	public void refreshFinish(int result) {
		// The header spinner is hidden even while a load-more is running, but the state is reset
		// only from REFRESHING.
		header.setVisibility(View.GONE);
		if (state == REFRESHING) {
			state = IDLE;
		}
	}

	public void loadMoreFinish(int result) {
		footer.setVisibility(View.GONE);
		if (state == LOADING) {
			state = IDLE;
		}
	}
}
