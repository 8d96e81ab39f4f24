/*
 * register attaches a new receiver for connectivity changes and returns it so the caller can
 * unregister it later. Each broadcast calls the listener only when AppConfig reports no network
 * while also reporting the VPN connected.
 */
package cc.rocket.kylin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cc.rocket.kylin.access.AppConfig;

/**
 * Tells the connect tab when the device loses its network while the VPN is up.
 */
public class NetworkWatcher extends BroadcastReceiver {

	public interface DisconnectListener {
		void onDisconnected();
	}

	private final DisconnectListener listener;

	private NetworkWatcher(DisconnectListener listener) {
		this.listener = listener;
	}

	public static NetworkWatcher register(Context context, DisconnectListener listener) {
		NetworkWatcher watcher = new NetworkWatcher(listener);
		context.registerReceiver(watcher, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		return watcher;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast that meets the test calls again; nothing here suppresses repeats.
		if (!AppConfig.isNetworkAvailable(context) && AppConfig.isVpnConnected()) {
			listener.onDisconnected();
		}
	}
}
