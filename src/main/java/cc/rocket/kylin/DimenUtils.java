/*
 * Converts dp to pixels using the screen density, then rounds: at density 1.5, 3 dp gives 4.5,
 * which becomes 5.
 */
package cc.rocket.kylin;

import android.content.Context;

public class DimenUtils {

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
