package com.unity3d.player.license;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device's licensing service, as its binder interface is written.
 */
public interface LicensingService extends IInterface
{
	void checkLicense( long nonce, String packageName, LicenseResultCallback listener ) throws RemoteException;

	abstract class LicensingServiceStub extends Binder implements LicensingService
	{
		// The interface descriptor is the action that the connection binds with.
		static final String DESCRIPTOR = new String( LicenseServiceConnection.serviceActionBytes );

		public LicensingServiceStub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		/**
		 * The local object in-process, else a proxy that transacts with the remote service.
		 */
		public static LicensingService asInterface( IBinder binder )
		{
			// Non-null only when this binder lives in the process and was attached under
			// DESCRIPTOR.
			IInterface local = binder.queryLocalInterface( DESCRIPTOR );
			if( local instanceof LicensingService )
				return (LicensingService)local;
			return new Proxy( binder );
		}

		public IBinder asBinder()
		{
			return this;
		}
	}

	final class Proxy implements LicensingService
	{
		private final IBinder remote;

		Proxy( IBinder remote )
		{
			this.remote = remote;
		}

		public IBinder asBinder()
		{
			return remote;
		}

		public void checkLicense( long nonce, String packageName, LicenseResultCallback listener ) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			try
			{
				// The write order is the wire format: token, long nonce, package name, listener
				// binder.
				data.writeInterfaceToken( LicensingServiceStub.DESCRIPTOR );
				data.writeLong( nonce );
				data.writeString( packageName );
				data.writeStrongBinder( listener.asBinder() );
				// Oneway with no reply, so this returns at once and the answer comes later through
				// the listener.
				remote.transact( IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY );
			}
			finally
			{
				// Recycled even when transact throws.
				data.recycle();
			}
		}
	}
}
