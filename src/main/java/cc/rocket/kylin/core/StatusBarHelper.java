/*
 * Static helpers that prepare an activity's window so its status bar colour can be set. They can
 * also colour a toolbar and set its insets, or lay the content under a transparent status bar and
 * push the toolbar down by the system's bar height.
 */
package cc.rocket.kylin.core;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar and toolbar set-up shared by the screens. A colour of 0 keeps the theme's.
 */
public class StatusBarHelper {

	public static void setStatusBar(Activity activity, int color) {
		Window window = activity.getWindow();
		// Without these two flag changes, setStatusBarColor has no visible effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (color != 0) {
			window.setStatusBarColor(color);
		}
	}

	// The toolbar's own views start at its edges (content insets in pixels).
	public static void setupToolbar(Activity activity, Toolbar toolbar, int statusBarColor, int toolbarColor,
			int insetStart, int insetEnd) {
		setStatusBar(activity, statusBarColor);
		if (toolbar == null) {
			return;
		}
		if (toolbarColor != 0) {
			toolbar.setBackgroundColor(toolbarColor);
		}
		toolbar.setContentInsetsRelative(insetStart, insetEnd);
	}

	// The toolbar is drawn under a transparent status bar and padded by its height.
	public static void setupStatusToolbar(Activity activity, Toolbar toolbar) {
		Window window = activity.getWindow();
		setStatusBar(activity, 0);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		if (toolbar == null) {
			return;
		}
		// The id is 0 when the platform has no such dimension, which leaves height 0 and the
		// toolbar unchanged.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int height = id != 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
		// The height is added to the padding already there, so every call pushes the content down
		// again.
		toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + height,
				toolbar.getPaddingRight(), toolbar.getPaddingBottom());
		ViewGroup.LayoutParams params = toolbar.getLayoutParams();
		// Only a fixed height grows, e.g. 168 px plus a 72 px bar gives 240. MATCH_PARENT and
		// WRAP_CONTENT are negative and keep their mode.
		if (params != null && params.height > 0) {
			params.height += height;
			toolbar.setLayoutParams(params);
		}
	}
}
