package cc.rocket.kylin.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Control of the local tunnel: start(remote host, local port, remote port, cipher, obfuscation)
 * and stop(). TunnelStub is the service side; asInterface gives the stub itself in the same
 * process and a proxy that marshals the calls when the service runs in another one.
 */
public interface TunnelService2 extends IInterface
{
	void start(String remoteIp, String localPort, String remotePort, String method, String obfs) throws RemoteException;

	void stop() throws RemoteException;

	abstract class TunnelStub extends Binder implements TunnelService2
	{
		private static final String DESCRIPTOR = "cc.rocket.kylin.tunnel.TunnelService2";
		private static final int START = FIRST_CALL_TRANSACTION;
		private static final int STOP = FIRST_CALL_TRANSACTION + 1;

		public TunnelStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static TunnelService2 asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof TunnelService2 ? (TunnelService2) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code != START && code != STOP)
			{
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			if (code == START)
			{
				start(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
			} else
			{
				stop();
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements TunnelService2
		{
			private final IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			public IBinder asBinder()
			{
				return remote;
			}

			public void start(String remoteIp, String localPort, String remotePort, String method, String obfs) throws RemoteException
			{
				call(START, remoteIp, localPort, remotePort, method, obfs);
			}

			public void stop() throws RemoteException
			{
				call(STOP);
			}

			private void call(int code, String... args) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					for (String arg : args)
					{
						data.writeString(arg);
					}
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
