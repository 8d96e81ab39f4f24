/*
 * applyStyle passes colour 0 to setStatusBar, so the theme's colour stays. It also asks for the
 * keyboard to start hidden and to resize the content when it opens.
 */
package cc.rocket.kylin.views;

import android.app.Activity;
import android.view.WindowManager;

import cc.rocket.kylin.core.StatusBarHelper;

/**
 * Window style of the screens with an input box at the bottom: the app's status bar, and the
 * content resized above the keyboard.
 */
public class ActivityStyleUtils {

	public static void applyStyle(Activity activity) {
		StatusBarHelper.setStatusBar(activity, 0);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
}
