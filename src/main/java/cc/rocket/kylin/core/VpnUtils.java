/*
 * Holds no state and lets code outside the core package clear VpnStatus, whose clearState is
 * package-private.
 */
package cc.rocket.kylin.core;

/**
 * Per-connection helper state of the VPN.
 */
public class VpnUtils
{
	/**
	 * After the VPN was lost and the screen has shown it, the last reported state is forgotten, so
	 * getConnectionLevel and isVPNActive no longer report a connection that is gone.
	 */
	public static void reset()
	{
		VpnStatus.clearState();
	}
}
