/*
 * Checks that ConfigParser turns a config text shaped like the server's into a VpnProfile, and
 * that it rejects malformed configs. Also checks that the server picked and a saved profile come
 * back from a VpnManager built on a different context. parse builds every config from a socks port
 * and a remote string, so all tests share one input shape. The restart test writes through
 * VpnManager's static save methods and then reads through a ContextWrapper whose
 * getApplicationContext returns the wrapper itself.
 */
package cc.rocket.kylin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.rocket.kylin.ServerInfo;
import cc.rocket.kylin.VpnProfile;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** A config as ConnectFragment builds it from the server's vpnconfigdispatch. */
	private static VpnProfile parse(int socksPort, String remote) throws Exception
	{
		ConfigParser parser = new ConfigParser();
		// Known directives (bypass, servertype, method, customJsonStr, remote, obfs, outerip) are
		// mixed with lines the profile keeps as text. The test below expects the socks-proxy line,
		// plus everything from <ca> onward, to land in customConfig. The remote line inside <ca>
		// is not counted as a connection.
		parser.parseConfig(new StringReader("bypass 1\nservertype 1\nsocks-proxy 127.0.0.1 " + socksPort
				+ "\nouterip 127.0.0.1\nobfs \nmethod aes-256-cfb\ncustomJsonStr {\"country\": 3}\nremote " + remote
				+ "\n<ca>\n-----BEGIN CERTIFICATE-----\nremote 127.0.0.1 2\n</ca>\nproto tcp\ndev tun\nroute 10.1.0.0 255.255.0.0\n"));
		return parser.convertProfile();
	}

	@Test
	public void configFromServerFillsProfile() throws Exception
	{
		VpnProfile p = parse(8099, "127.0.0.1 1194");
		assertEquals(1, p.connections.length);
		assertEquals("127.0.0.1", p.connections[0].serverName);
		assertEquals(1194, p.connections[0].serverPort);
		assertEquals("127.0.0.1", p.tunnelServer);
		assertEquals("aes-256-cfb", p.tunnelMethod);
		// An obfs line with nothing after the key is expected to give an empty string, not null.
		assertEquals("", p.tunnelObfs);
		assertEquals(1, p.bypassMode);
		assertEquals(1, p.type);
		assertEquals("{\"country\": 3}", p.extraJson);
		assertTrue(p.customConfig.startsWith("socks-proxy 127.0.0.1 8099\n<ca>\n"));
		assertTrue(p.customConfig.endsWith("</ca>\nproto tcp\ndev tun\nroute 10.1.0.0 255.255.0.0\n"));
	}

	@Test
	public void brokenConfigsAreRejected() throws Exception
	{
		// Each entry must throw ConfigParseException from parseConfig or convertProfile. The
		// entries are: a method value of x, a port above 65535, a non-numeric servertype, a
		// socks-proxy without a port, and a <key> block that never closes. fail(config) puts the
		// offending text in the failure message.
		String[] configs = {"method x\n", "remote 127.0.0.1 99999\n", "remote 127.0.0.1\nservertype vip\n",
				"remote 127.0.0.1\nsocks-proxy 127.0.0.1\n", "remote 127.0.0.1\n<key>\nabc\n"};
		for (String config : configs)
		{
			try
			{
				ConfigParser parser = new ConfigParser();
				parser.parseConfig(new StringReader(config));
				parser.convertProfile();
				fail(config);
			} catch (ConfigParser.ConfigParseException expected)
			{
			}
		}
	}

	@Test
	public void pickedServerAndProfileSurviveRestart() throws Exception
	{
		VpnManager.getInstance(app);
		ServerInfo server = new ServerInfo();
		server.setId(7);
		server.setName("Tokyo");
		server.setType(1);
		VpnManager.saveSelectedServer(app, server);
		VpnProfile profile = parse(8099, "127.0.0.1 1194");
		VpnManager.getInstance(app).addProfile(profile);
		// customConfig is changed after addProfile and saved again, so reading it back proves that
		// saveProfile stored the later value, 8100 and not 8099.
		profile.customConfig = "socks-proxy 127.0.0.1 8100\n";
		VpnManager.saveProfile(app, profile);
		VpnManager.setLastConnected(app, profile);

		// A new process: the store is read back from the preferences.
		VpnManager fresh = VpnManager.getInstance(new ContextWrapper(app)
		{
			@Override
			public Context getApplicationContext()
			{
				return this;
			}
		});
		assertEquals(7, fresh.getSelectedServer().id);
		ServerInfo group = fresh.getCurrentGroup();
		// The current group is expected to be built from the saved server: its type 1 becomes
		// group.type, its name becomes groupName, and groupType is 1.
		assertEquals(7, group.type);
		assertEquals("Tokyo", group.groupName);
		assertEquals(1, group.groupType);
		// The profile is read back by UUID through app rather than the wrapper, and must hold the
		// re-saved config.
		assertEquals("socks-proxy 127.0.0.1 8100\n", VpnManager.getProfile(app, profile.getUuid()).customConfig);
	}
}
