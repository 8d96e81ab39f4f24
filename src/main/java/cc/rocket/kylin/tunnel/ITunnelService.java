/*
 * A Binder interface used within the app's process: the stub registers itself under DESCRIPTOR,
 * and asInterface looks it up again from the IBinder a bound client receives.
 */
package cc.rocket.kylin.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Control of the local tunnel: start(remote host, local port, remote port, cipher, obfuscation)
 * and stop(). TunnelStub is the service's binder; the service runs in the app's own process, so
 * asInterface hands back the stub itself.
 */
public interface ITunnelService extends IInterface
{
	void start(String remoteIp, String localPort, String remotePort, String method, String obfs) throws RemoteException;

	void stop() throws RemoteException;

	abstract class TunnelStub extends Binder implements ITunnelService
	{
		private static final String DESCRIPTOR = "cc.rocket.kylin.tunnel.ITunnelService";

		public TunnelStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static ITunnelService asInterface(IBinder binder)
		{
			// queryLocalInterface returns null for a binder from another process, so such a caller
			// gets null, as it does for a null binder.
			return binder == null ? null : (ITunnelService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
