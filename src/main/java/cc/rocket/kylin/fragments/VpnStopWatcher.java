/*
 * One shared watcher is added to VpnStatus when a listener is set and removed when it is cleared.
 * It remembers the previous level, reacts only to a direct step from LEVEL_CONNECTED to
 * LEVEL_NOTCONNECTED, and posts the callback to the main looper.
 */
package cc.rocket.kylin.fragments;

import android.os.Handler;
import android.os.Looper;

import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.core.VpnStatus.ConnectionLevel;

/**
 * Tells the connect tab, on the main thread, when a connected VPN ends without the user
 * stopping it (revoked, or the link to the server lost).
 */
public class VpnStopWatcher implements VpnStatus.StateListener {

	public interface ConnectListener {
		void onVpnStopped();
	}

	private static final VpnStopWatcher watcher = new VpnStopWatcher();
	private static ConnectListener listener;
	private ConnectionLevel last = ConnectionLevel.LEVEL_NOTCONNECTED;

	public static void setListener(ConnectListener l) {
		listener = l;
		if (l != null) {
			// A level reached while no one listened is no change for the new listener.
			watcher.last = VpnStatus.getConnectionLevel();
			// Since last already equals the current level, the state that addStateListener replays
			// at once is not taken as a stop.
			VpnStatus.addStateListener(watcher);
		} else {
			VpnStatus.removeStateListener(watcher);
		}
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level) {
		// E.g. CONNECTED, then NONETWORK, then NOTCONNECTED fires nothing, as neither step is the
		// direct pair.
		boolean stopped = last == ConnectionLevel.LEVEL_CONNECTED && level == ConnectionLevel.LEVEL_NOTCONNECTED;
		last = level;
		if (stopped) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Read here, after the main thread's own stop (which may drop the link first) has set it.
					if (listener != null && !AppConfig.stoppedByUser) {
						listener.onVpnStopped();
					}
				}
			});
		}
	}
}
