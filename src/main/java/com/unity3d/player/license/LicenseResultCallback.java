/*
 * Receives the licensing service's answer over binder: the stub registers under a descriptor built
 * from the service's, and each incoming first-call transaction is unpacked into onResponse.
 */
package com.unity3d.player.license;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The licensing service's answer, as its binder interface is written.
 */
public interface LicenseResultCallback extends IInterface
{
	void onResponse( int responseCode, String signedData, String signature );

	abstract class LicenseResultStub extends Binder implements LicenseResultCallback
	{
		/**
		 * The service descriptor up to and including its last dot, followed by
		 * ILicenseResultListener.
		 */
		static final String DESCRIPTOR = LicensingService.LicensingServiceStub.DESCRIPTOR.substring( 0, LicensingService.LicensingServiceStub.DESCRIPTOR.lastIndexOf( '.' ) + 1 ) + "ILicenseResultListener";

		public LicenseResultStub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
		{
			// Only the first transaction code carries an answer; any other falls to Binder's
			// default handling.
			if( code != FIRST_CALL_TRANSACTION )
				return super.onTransact( code, data, reply, flags );
			data.enforceInterface( DESCRIPTOR );
			// Read in the order the service writes them: code, signed data, signature.
			onResponse( data.readInt(), data.readString(), data.readString() );
			return true;
		}
	}
}
