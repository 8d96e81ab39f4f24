/*
 * Each start command stops any running OpenVpnEngine, then either starts a new one for the profile
 * whose uuid VpnManager resolves, or reports NOPROCESS at LEVEL_NOTCONNECTED and stops itself. The
 * engine field is the only state. stopEngine is the one teardown shared by restart, revoke and
 * destroy.
 */
package cc.rocket.kylin.core;

import android.content.Intent;
import android.net.VpnService;

import cc.rocket.kylin.LaunchVPN;
import cc.rocket.kylin.VpnProfile;
import vpn.OpenVpnEngine;

/**
 * The VPN service. Started with a profile uuid (by LaunchVPN) it runs the engine for that profile,
 * which reports its states through VpnStatus; the action "STOP_SERVICE" stops it and reports
 * not connected, whether or not a VPN was running.
 */
public class OpenVPNService extends VpnService
{
	private static final String STOP_SERVICE = "STOP_SERVICE";
	private OpenVpnEngine engine;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Stopping first keeps at most one engine alive across repeated starts.
		stopEngine();
		VpnProfile profile = null;
		// A null intent counts as a stop, and so does an unknown uuid.
		if (intent != null && !STOP_SERVICE.equals(intent.getAction()))
		{
			profile = VpnManager.getProfile(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
		}
		if (profile == null)
		{
			VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
			stopSelf();
			return START_NOT_STICKY;
		}
		engine = new OpenVpnEngine(profile);
		engine.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onRevoke()
	{
		stopEngine();
		VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		stopEngine();
		super.onDestroy();
	}

	private void stopEngine()
	{
		if (engine != null)
		{
			engine.stop();
			engine = null;
		}
	}
}
