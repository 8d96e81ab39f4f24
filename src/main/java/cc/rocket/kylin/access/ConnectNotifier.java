/*
 * start hooks one process-wide listener into VpnStatus, and every state change runs refresh.
 * refresh posts the connected notification or cancels it, depending on the current connection
 * level. notifyConnected can also be called directly when the connect screen sees the connection.
 * Keeping only the application context means the static listener holds no Activity alive.
 */
package cc.rocket.kylin.access;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cc.rocket.kylin.R;
import cc.rocket.kylin.activities.MainActivity;
import cc.rocket.kylin.core.VpnStatus;

/**
 * Keeps a status notification while the VPN is connected: shown when the connect screen reports
 * the connection, removed when VpnStatus reports it gone.
 */
public class ConnectNotifier {

	private static final String CHANNEL = "connect";
	/**
	 * One fixed id, so a repeated notify replaces the shown notification and cancel removes that
	 * same one.
	 */
	private static final int NOTIFICATION_ID = 0x6b79;
	private static VpnStatus.StateListener watcher;
	private final Context context;

	public ConnectNotifier(Context context) {
		this.context = context.getApplicationContext();
	}

	// Starts watching the VPN state (once per process).
	public void start() {
		// The check and the set happen under one lock, so concurrent calls create only one
		// listener; a later caller returns before registering.
		synchronized (ConnectNotifier.class) {
			if (watcher != null) {
				return;
			}
			watcher = new VpnStatus.StateListener() {
				@Override
				public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionLevel level) {
					refresh();
				}
			};
		}
		VpnStatus.addStateListener(watcher);
	}

	public void refresh() {
		if (AppConfig.isVpnConnected()) {
			notifyConnected();
		} else {
			manager().cancel(NOTIFICATION_ID);
		}
	}

	public void notifyConnected() {
		NotificationManager manager = manager();
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating an existing channel again only
		// updates its name.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// An app without its own icon uses the platform lock icon, because a small icon is
		// required.
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_lock_lock)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.vpn_state_connected))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private NotificationManager manager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
