/*
 * Plain data whose defaults spare null checks: an empty connection array, an empty custom config,
 * an empty package set and "{}" for the extras.
 */
package cc.rocket.kylin;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * One VPN profile, built by ConfigParser.convertProfile from the config the server dispatches and
 * kept by VpnManager. customConfig holds the plain config lines, the socks-proxy line among them.
 */
public class VpnProfile
{
	public static final String PROFILE_KEY = "cc.rocket.kylin.profileUUID";

	/** One remote entry: the server host and port of a "remote" line. */
	public static class Connection
	{
		public String serverName;
		public int serverPort;
	}

	/**
	 * Each instance gets a fresh random uuid, so the same config converted twice gives two
	 * profiles with different uuids; LaunchVPN looks profiles up by this value.
	 */
	public String uuid = UUID.randomUUID().toString();
	public String name;
	public Connection[] connections = new Connection[0];
	public String customConfig = "";
	public String tunnelServer;
	public String tunnelObfs = "";
	public String tunnelMethod;
	/**
	 * A set, so a package added twice is kept only once.
	 */
	public Collection<String> packageList = new HashSet<String>();
	public String username;
	public String password;
	public int bypassMode;
	/** 0 free, 1 VIP. */
	public int type;
	/** "1" marks the default profile. */
	public String defaultServer;
	/** Extra fields as JSON, e.g. the country of the flag. */
	public String extraJson = "{}";

	public String getUuid()
	{
		return uuid;
	}

	public String getName()
	{
		return name;
	}
}
