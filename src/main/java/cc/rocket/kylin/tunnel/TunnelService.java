/*
 * A bound client drives the service through the stub: start replaces any running TunnelRelay with
 * a new one, and stop closes it. Both go through methods locked on the service, so at most one
 * relay exists, and destroying the service closes it too.
 */
package cc.rocket.kylin.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import vpn.TunnelRelay;

/**
 * Runs the local tunnel that carries the VPN's stream: it listens on 127.0.0.1:localPort and
 * joins each connection to the remote host. The tunnel itself is the stand-in TunnelRelay.
 */
public class TunnelService extends Service
{
	private TunnelRelay relay;

	private final ITunnelService.TunnelStub binder = new ITunnelService.TunnelStub()
	{
		public void start(String remoteIp, String localPort, String remotePort, String method, String obfs) throws RemoteException
		{
			try
			{
				// A port that is not a number, or any failure creating the relay, reaches the
				// client as a RemoteException with the cause in its message.
				startRelay(remoteIp, Integer.parseInt(localPort), Integer.parseInt(remotePort), method, obfs);
			} catch (Exception e)
			{
				throw new RemoteException("tunnel not started: " + e);
			}
		}

		public void stop()
		{
			stopRelay();
		}
	};

	private synchronized void startRelay(String remoteIp, int localPort, int remotePort, String method, String obfs) throws Exception
	{
		stopRelay();
		relay = new TunnelRelay(localPort, remoteIp, remotePort, method, obfs);
	}

	private synchronized void stopRelay()
	{
		if (relay != null)
		{
			relay.close();
			relay = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Start commands change nothing; the relay runs only through binding.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stopRelay();
		super.onDestroy();
	}
}
