/*
 * A transparent step between a connect request and the VPN service. onCreate checks the profile
 * and asks for consent. Both consent paths meet in onActivityResult, which either starts the
 * service or records the refusal, and then always finishes.
 */
package cc.rocket.kylin;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import cc.rocket.kylin.core.OpenVPNService;
import cc.rocket.kylin.core.VpnManager;
import cc.rocket.kylin.core.VpnStatus;

/**
 * Started with ACTION_MAIN and the profile uuid in EXTRA_KEY: asks for the VPN consent when it is
 * still needed, then starts OpenVPNService with that profile. A refused consent or an unknown
 * profile is reported as not connected.
 */
public class LaunchVPN extends Activity
{
	public static final String EXTRA_KEY = "cc.rocket.kylin.LaunchVPN.profileUUID";
	private static final int CONSENT = 70;
	private String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only a launch with ACTION_MAIN reads the uuid; any other action leaves it null, so the
		// screen ends in the "no profile" branch below.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
		{
			uuid = getIntent().getStringExtra(EXTRA_KEY);
		}
		if (uuid == null || VpnManager.getProfile(this, uuid) == null)
		{
			VpnStatus.updateState("NOPROCESS", "no profile", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
			finish();
			return;
		}
		// prepare returns null once consent has been granted, so the direct call below takes the
		// same path as an accepted consent dialog.
		Intent consent = VpnService.prepare(this);
		if (consent != null)
		{
			startActivityForResult(consent, CONSENT);
		} else
		{
			onActivityResult(CONSENT, RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != CONSENT)
		{
			return;
		}
		if (resultCode == RESULT_OK)
		{
			startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, uuid));
		} else
		{
			VpnStatus.updateState("USER_VPN_PERMISSION_CANCELLED", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		}
		finish();
	}
}
