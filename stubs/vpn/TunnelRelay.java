package vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native "tunnel" process (the local proxy that carries the VPN's stream,
 * ciphered and obfuscated, to the remote host). This is a plain TCP relay: each connection on
 * 127.0.0.1:localPort is joined to remoteHost:remotePort, with no cipher or obfuscation; a
 * connection whose remote does not answer is closed at once. close() ends every connection.
 */
public class TunnelRelay
{
	private final ServerSocket server = new ServerSocket();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final InetSocketAddress remote;

	public TunnelRelay(int localPort, String remoteHost, int remotePort, String method, String obfs) throws IOException
	{
		remote = new InetSocketAddress(remoteHost, remotePort);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", localPort));
		new Thread(this::accept, "tunnel").start();
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Socket client = server.accept();
				sockets.add(client);
				new Thread(() -> join(client), "tunnel").start();
			}
		} catch (IOException e)
		{
			close();
		}
	}

	private void join(Socket client)
	{
		Socket upstream = new Socket();
		sockets.add(upstream);
		try
		{
			upstream.connect(remote, 5000);
			new Thread(() -> pipe(upstream, client), "tunnel").start();
			pipe(client, upstream);
		} catch (IOException e)
		{
			close(client);
			close(upstream);
		}
	}

	private void pipe(Socket from, Socket to)
	{
		byte[] buffer = new byte[8192];
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
		} catch (IOException e)
		{
			// the other side closed
		}
		close(from);
		close(to);
	}

	private void close(Socket socket)
	{
		sockets.remove(socket);
		try
		{
			socket.close();
		} catch (IOException e)
		{
			// already closed
		}
	}

	public void close()
	{
		try
		{
			server.close();
		} catch (IOException e)
		{
			// already closed
		}
		for (Socket socket : sockets)
		{
			close(socket);
		}
	}
}
