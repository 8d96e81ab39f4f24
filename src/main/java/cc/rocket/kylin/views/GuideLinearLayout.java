/*
 * Paints a translucent overlay across its whole area except one highlighted rectangle, then lets
 * its child views draw over it. setBgColor and setHighlight store the state and redraw. The
 * highlight is cut out with a clip, so the region under it stays untouched.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A guide layer laid over the whole window: a translucent colour everywhere except the
 * highlighted rectangle (in window pixels), with the guide's own views on top.
 */
public class GuideLinearLayout extends LinearLayout {

	private int bgColor;
	private RectF highlight;

	public GuideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; without this the overlay is never painted.
		setWillNotDraw(false);
	}

	public void setBgColor(int color) {
		bgColor = color;
		invalidate();
	}

	public void setHighlight(RectF rect) {
		highlight = rect;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring confines the clip to the overlay, so the child views drawn after
		// onDraw are not cut off by the hole.
		canvas.save();
		if (highlight != null) {
			// DIFFERENCE removes the rectangle from the clip, leaving a hole in the colour; a null
			// highlight covers everything.
			canvas.clipRect(highlight, Region.Op.DIFFERENCE);
		}
		canvas.drawColor(bgColor);
		canvas.restore();
	}
}
