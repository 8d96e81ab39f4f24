/*
 * Runs BadgeTextView's onDraw under Robolectric against a Canvas that only records what it is
 * asked to draw, and checks the badge for a zero count, a positive count and a hidden badge.
 */
package cc.rocket.kylin.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeTextViewTest {

	private final List<String> drawn = new ArrayList<>();
	/**
	 * Each drawCircle and drawText call is logged in order, so every assertion fixes both what is
	 * drawn and in what sequence.
	 */
	private final Canvas canvas = new Canvas() {
		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			drawn.add("circle");
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			drawn.add(text);
		}
	};

	@Test
	public void zeroDrawsADotAndACountDrawsTheNumber() {
		BadgeTextView view = new BadgeTextView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		view.layout(0, 0, 200, 50);
		view.setBadgeVisible(true);
		view.setBadgeCount(0);
		view.onDraw(canvas);
		assertEquals(List.of("circle"), drawn);

		// The log is shared by all onDraw calls, so it is emptied before each new draw is checked.
		drawn.clear();
		view.setBadgeCount(7);
		view.onDraw(canvas);
		assertEquals(List.of("circle", "7"), drawn);

		drawn.clear();
		view.setBadgeVisible(false);
		view.onDraw(canvas);
		assertEquals(List.of(), drawn);
	}
}
