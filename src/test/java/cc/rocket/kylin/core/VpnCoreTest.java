package cc.rocket.kylin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cc.rocket.kylin.LaunchVPN;
import cc.rocket.kylin.OrderInfo;
import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.core.VpnStatus.ConnectionLevel;
import cc.rocket.kylin.tunnel.TunnelService;
import cc.rocket.kylin.tunnel.TunnelService2;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final BlockingQueue<ConnectionLevel> levels = new LinkedBlockingQueue<ConnectionLevel>();
	private final VpnStatus.StateListener listener = (state, message, resId, level) -> levels.add(level);

	@After
	public void tearDown()
	{
		VpnStatus.removeStateListener(listener);
	}

	/** A config as ConnectFragment builds it from the server's vpnconfigdispatch. */
	private static VpnProfile parse(int socksPort, String remote) throws Exception
	{
		ConfigParser parser = new ConfigParser();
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

	/** Tunnel to the server, then LaunchVPN and the service, as ConnectFragment starts them. */
	private ServiceController<OpenVPNService> connect(int serverPort) throws Exception
	{
		int localPort;
		try (ServerSocket free = new ServerSocket(0))
		{
			localPort = free.getLocalPort();
		}
		VpnProfile profile = parse(localPort, "127.0.0.1 1194");
		VpnManager.getInstance(app).clearProfiles();
		VpnManager.getInstance(app).addProfile(profile);
		TunnelService tunnel = Robolectric.buildService(TunnelService.class).create().get();
		TunnelService2.TunnelStub.asInterface(tunnel.onBind(null)).start("127.0.0.1", "" + localPort, "" + serverPort, "aes-256-cfb", "");

		VpnStatus.addStateListener(listener);
		assertEquals(ConnectionLevel.LEVEL_NOTCONNECTED, levels.take());
		Intent launch = new Intent(app, LaunchVPN.class).setAction(Intent.ACTION_MAIN).putExtra(LaunchVPN.EXTRA_KEY, profile.getUuid());
		LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
		// The user gives the VPN consent.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, null);
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
		assertEquals(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, levels.poll(5, TimeUnit.SECONDS));
		return service;
	}

	@Test
	public void connectedWhenServerAnswersThenStopped() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			ServiceController<OpenVPNService> service = connect(server.getLocalPort());
			assertEquals(ConnectionLevel.LEVEL_CONNECTED, levels.poll(5, TimeUnit.SECONDS));
			assertTrue(new VpnStatus().isConnected(app));

			service.withIntent(new Intent(app, OpenVPNService.class).setAction("STOP_SERVICE")).startCommand(0, 2);
			assertEquals(ConnectionLevel.LEVEL_NOTCONNECTED, levels.poll(5, TimeUnit.SECONDS));
			assertNull(levels.poll(1, TimeUnit.SECONDS));
			assertEquals(ConnectionLevel.LEVEL_NOTCONNECTED, VpnStatus.getConnectionLevel());
		}
	}

	@Test
	public void notConnectedWhenServerDoesNotAnswer() throws Exception
	{
		int closedPort;
		try (ServerSocket gone = new ServerSocket(0))
		{
			closedPort = gone.getLocalPort();
		}
		connect(closedPort);
		assertEquals(ConnectionLevel.LEVEL_NOTCONNECTED, levels.poll(5, TimeUnit.SECONDS));
		assertTrue(!VpnStatus.isVPNActive());
	}

	@Test
	public void pickedServerAndProfileSurviveRestart() throws Exception
	{
		VpnManager.getInstance(app);
		OrderInfo server = new OrderInfo();
		server.setId(7);
		server.setName("Tokyo");
		server.setType(1);
		VpnManager.saveSelectedServer(app, server);
		VpnProfile profile = parse(8099, "127.0.0.1 1194");
		VpnManager.getInstance(app).addProfile(profile);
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
		OrderInfo group = fresh.getCurrentGroup();
		assertEquals(7, group.type);
		assertEquals("Tokyo", group.title);
		assertEquals(1, group.count);
		assertEquals("socks-proxy 127.0.0.1 8100\n", VpnManager.getProfile(app, profile.getUuid()).customConfig);
	}
}
