/*
 * Checks AppConfig's static helpers with known inputs and outputs: address validation, network
 * state read from the active network, timestamp order, and whether a TCP port accepts connections.
 * Network state is set through the ConnectivityManager shadow, and reachability uses a real server
 * socket on the loopback interface.
 */
package cc.rocket.kylin.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void emailCheckAcceptsAddressesOnly() {
		// Plus tags and subdomains pass, while a host without a dot, a missing at sign and null
		// all fail.
		assertTrue(AppConfig.isValidEmail("user.name+tag@mail.example.com"));
		assertFalse(AppConfig.isValidEmail("user@localhost"));
		assertFalse(AppConfig.isValidEmail("no-at-sign.example.com"));
		assertFalse(AppConfig.isValidEmail(null));
	}

	@Test
	public void networkCheckFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network as the active one must count as available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(AppConfig.isNetworkAvailable(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(AppConfig.isNetworkAvailable(context));
		// No active network at all, and in the next line a null context, both give false rather
		// than throwing.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(AppConfig.isNetworkAvailable(context));
		assertFalse(AppConfig.isNetworkAvailable(null));
	}

	@Test
	public void isNewerComparesTimestamps() {
		// True only when the second timestamp is strictly later; equal and earlier ones give
		// false.
		assertTrue(AppConfig.isNewer("2000-01-01 00:00:00", "2026-03-01 08:30:00"));
		assertFalse(AppConfig.isNewer("2026-03-01 08:30:00", "2026-03-01 08:30:00"));
		assertFalse(AppConfig.isNewer("2026-03-01 08:30:00", "2026-02-28 23:59:59"));
		// A second value that does not parse as a timestamp gives false.
		assertFalse(AppConfig.isNewer("2000-01-01 00:00:00", "yesterday"));
	}

	@Test
	public void reachableOnlyWhenTheTcpPortAccepts() throws Exception {
		int port;
		// Port 0 picks a free port on loopback; while this socket is open, connecting succeeds.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
			assertTrue(AppConfig.isReachable("127.0.0.1", String.valueOf(port)));
		}
		// After the socket closes the same port refuses, so the check must fail.
		assertFalse(AppConfig.isReachable("127.0.0.1", String.valueOf(port)));
	}
}
