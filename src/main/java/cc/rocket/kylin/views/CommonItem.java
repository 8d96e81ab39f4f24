/*
 * Builds a horizontal menu row in code: a 24 dp icon, a summary label that takes the spare width,
 * an optional detail label and a 16 dp trailing icon. The constructor adds the four children in
 * that order and starts in the type that hides the detail label. Callers fill the row through the
 * setters and reach the detail label through getDetailTextView.
 */
package cc.rocket.kylin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu row: summary image and text on the left, detail text and image on the right.
 */
public class CommonItem extends LinearLayout {

	/**
	 * Chooses which children are shown; only All shows the detail text.
	 */
	public enum ItemType {
		// no detail text
		SummaryImgSummaryTxt_DetailImg,
		All
	}

	private final ImageView summaryImg;
	private final TextView summaryText;
	private final TextView detailText;
	private final ImageView detailImg;

	public CommonItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The 12 dp padding also serves as the gap between the icon and the summary text.
		int padding = dp(12);
		setPadding(padding, padding, padding, padding);
		summaryImg = new ImageView(context);
		addView(summaryImg, new LayoutParams(dp(24), dp(24)));
		summaryText = new TextView(context);
		summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Zero width with weight 1 makes the summary take all remaining space, which pushes the
		// detail views to the right edge.
		LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		textParams.leftMargin = padding;
		addView(summaryText, textParams);
		detailText = new TextView(context);
		addView(detailText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		detailImg = new ImageView(context);
		LayoutParams imgParams = new LayoutParams(dp(16), dp(16));
		imgParams.leftMargin = dp(8);
		addView(detailImg, imgParams);
		// Rows start without detail text until a caller asks for All.
		setType(ItemType.SummaryImgSummaryTxt_DetailImg);
	}

	private int dp(int value) {
		// Rounds dp to whole pixels; e.g. 24 dp at density 1.5 gives 36 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public void setType(ItemType type) {
		// GONE rather than INVISIBLE, so a hidden detail label takes no room and the summary label
		// widens.
		detailText.setVisibility(type == ItemType.All ? View.VISIBLE : View.GONE);
	}

	public void setSummaryImg(int resId) {
		summaryImg.setImageResource(resId);
	}

	public void setSummaryText(int resId) {
		summaryText.setText(resId);
	}

	public void setSummaryTextColor(int color) {
		summaryText.setTextColor(color);
	}

	public void setDetailImg(int resId) {
		detailImg.setImageResource(resId);
	}

	public void setDetailTextSize(float sp) {
		detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	/**
	 * Callers set and style the detail text through this view directly.
	 */
	public TextView getDetailTextView() {
		return detailText;
	}
}
