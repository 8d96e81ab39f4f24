/*
 * Keeps a single-line TextView's text scrolling as a marquee without end. It does this by
 * reporting itself as focused at all times and by setting itself selected when constructed.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView that keeps scrolling its text, focused or not.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 repeats the marquee forever.
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}

	@Override
	public boolean isFocused() {
		// The marquee only runs for focused views, so answering true keeps it running while other
		// views hold focus.
		return true;
	}
}
