package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for SwipeBackLayout: wraps an activity's content; a swipe that starts at an enabled
 * edge drags the content along, and one carried past a third of the width finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {
	public static final int EDGE_LEFT = 1;

	private final float edgeSize;
	private final int touchSlop;
	private int edgeFlags = EDGE_LEFT;
	private Activity activity;
	private View content;
	private boolean tracking;
	private float downX;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = 20 * context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setEdgeTrackingEnabled(int edgeFlags) {
		this.edgeFlags = edgeFlags;
	}

	/** Moves the activity's decor content into this layout. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			tracking = (edgeFlags & EDGE_LEFT) != 0 && downX <= edgeSize;
		}
		return tracking && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() - downX > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking || content == null) {
			return false;
		}
		float dx = Math.max(0, ev.getX() - downX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			content.setTranslationX(dx);
			break;
		case MotionEvent.ACTION_UP:
			tracking = false;
			// Finishes or snaps back at once, with no settling animation, and only the left edge
			// is ever tracked; the library slides the content off screen before finishing.
			if (dx > getWidth() / 3f) {
				activity.finish();
			} else {
				content.setTranslationX(0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			content.setTranslationX(0);
			break;
		}
		return true;
	}
}
