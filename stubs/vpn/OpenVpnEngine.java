package vpn;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.core.VpnStatus.ConnectionLevel;

/**
 * Stand-in for the OpenVPN process and its tun data plane, which are not rebuilt: it carries no
 * packets. It reports through VpnStatus the states the real one would: TCP_CONNECT (connecting),
 * CONNECTED once the profile's remote answers, and NOPROCESS (not connected) when the remote
 * can't be reached, closes the link, or the engine is stopped (then the service reports it).
 * The remote is reached through the local tunnel when the config has a
 * "socks-proxy 127.0.0.1 port" line, else directly at the first "remote host port".
 */
public class OpenVpnEngine implements Runnable
{
	/** A remote that holds the link open this long without closing it has answered. */
	private static final int ANSWER_MS = 1000;
	private final Socket socket = new Socket();
	private final InetSocketAddress target;
	private boolean stopped;

	public OpenVpnEngine(VpnProfile profile)
	{
		InetSocketAddress address = null;
		for (String line : profile.customConfig.split("\n"))
		{
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("socks-proxy"))
			{
				address = InetSocketAddress.createUnresolved(words[1], Integer.parseInt(words[2]));
			}
		}
		if (address == null && profile.connections.length > 0)
		{
			address = InetSocketAddress.createUnresolved(profile.connections[0].serverName, profile.connections[0].serverPort);
		}
		target = address;
	}

	public void start()
	{
		new Thread(this, "openvpn").start();
	}

	public void run()
	{
		report("TCP_CONNECT", String.valueOf(target), ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		try
		{
			socket.connect(new InetSocketAddress(target.getHostString(), target.getPort()), 5000);
			InputStream in = socket.getInputStream();
			socket.setSoTimeout(ANSWER_MS);
			try
			{
				if (in.read() < 0)
				{
					throw new EOFException("closed by the remote");
				}
			} catch (SocketTimeoutException e)
			{
				// the link stays open: the remote answered
			}
			report("CONNECTED", String.valueOf(target), ConnectionLevel.LEVEL_CONNECTED);
			socket.setSoTimeout(0);
			while (in.read() >= 0)
			{
				// payload is not carried
			}
			throw new EOFException("closed by the remote");
		} catch (Exception e)
		{
			close();
			if (!isStopped())
			{
				VpnStatus.logInfo(target + ": " + e.getMessage());
			}
			report("NOPROCESS", String.valueOf(e.getMessage()), ConnectionLevel.LEVEL_NOTCONNECTED);
		}
	}

	private synchronized boolean isStopped()
	{
		return stopped;
	}

	private synchronized void report(String state, String message, ConnectionLevel level)
	{
		if (!stopped)
		{
			VpnStatus.updateState(state, message, 0, level);
		}
	}

	/** No state is reported after this returns. */
	public synchronized void stop()
	{
		stopped = true;
		close();
	}

	private void close()
	{
		try
		{
			socket.close();
		} catch (IOException e)
		{
			// already closed
		}
	}
}
