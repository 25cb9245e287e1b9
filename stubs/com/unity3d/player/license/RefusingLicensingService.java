// Stand-in for the device's licensing service, which can't be had here. Like a licence server
// that always refuses, it answers every check NOT_LICENSED, unsigned, on a later turn of the main
// looper (the real call is oneway). It holds no key and signs nothing.
package com.unity3d.player.license;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class RefusingLicensingService extends Service
{
	private final Handler mainHandler = new Handler( Looper.getMainLooper() );

	private final LicensingService.LicensingServiceStub binder = new LicensingService.LicensingServiceStub()
	{
		public void checkLicense( long nonce, String packageName, final LicenseResultCallback listener )
		{
			mainHandler.post( new Runnable()
			{
				public void run()
				{
					listener.onResponse( LicensePolicy.NOT_LICENSED, null, null );
				}
			} );
		}
	};

	@Override
	public IBinder onBind( Intent intent )
	{
		return binder;
	}
}
