/*
 * openNotificationSettings sends the user to the system page where this app's notifications can be
 * turned on.
 */
package cc.rocket.kylin.access;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The permission prompts DialogFactory shows, and where their buttons lead.
 */
public class PermissionHelper {

	public static Dialog permissionDialog;
	public static Dialog notificationDialog;

	public static void openNotificationSettings(Context context) {
		Intent intent;
		// From API 26 that is the app's own notification page; older versions open the app's
		// details page instead.
		if (Build.VERSION.SDK_INT >= 26) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", context.getPackageName(), null));
		}
		// The new-task flag lets a non-Activity context start the settings screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Nothing is remembered: the prompt may show again next time.
	public static void onNotificationDialogCanceled() {
	}
}
