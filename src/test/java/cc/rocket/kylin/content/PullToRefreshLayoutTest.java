/*
 * Drives a PullToRefreshLayout that hosts a two-row ListView with synthetic touch drags, and
 * counts the callbacks it fires. The view is laid out at a fixed size so that the drag distances
 * fall inside it. The listeners only bump counters. The test checks four things in order: a
 * downward drag refreshes once, a second drag before refreshFinish changes nothing, an upward drag
 * loads more once, and autoRefresh refreshes again.
 */
package cc.rocket.kylin.content;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

	/**
	 * Counters bumped by the listeners. JUnit builds a new instance for each test method, so they
	 * start at zero.
	 */
	private int refreshes, loads, starts;

	/**
	 * Sends one gesture: a DOWN at fromY, ten MOVEs stepping evenly toward toY, and an UP at toY,
	 * all at x=100 with times 1 ms apart. For example, 100 to 500 moves through 140, 180 and so on
	 * up to 500.
	 */
	private void drag(PullToRefreshLayout layout, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pullingDownRefreshesAndPullingUpLoadsMore() {
		PullToRefreshLayout layout = new PullToRefreshLayout(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
		layout.addView(list);
		// Gives the layout and its list a real 480x800 frame, so the drags below act on laid-out
		// children.
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
		layout.setOnPullToRefreshLayoutStateListener(() -> starts++);
		layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout l) {
				refreshes++;
			}

			@Override
			public void onLoadMore(PullToRefreshLayout l) {
				loads++;
			}
		});

		drag(layout, 100, 500);
		drag(layout, 100, 500); // ignored until refreshFinish
		assertEquals(1, refreshes);
		assertEquals(1, starts);
		layout.refreshFinish(0);

		// An upward drag from 600 to 100 after the refresh is finished is expected to call
		// onLoadMore exactly once.
		drag(layout, 600, 100);
		assertEquals(1, loads);
		layout.loadMoreFinish(0);

		layout.autoRefresh();
		assertEquals(2, refreshes);
	}
}
