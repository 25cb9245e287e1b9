/*
 * Drives a host run on Robolectric's device. It installs a licensing service that refuses, then
 * runs one check through LicenseServiceConnection and blocks until a callback fires. After
 * shutting the connection down, it calls the ad plugin in the order a game's scripts would.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.license.LicenseCallback;
import com.unity3d.player.license.LicensePolicy;
import com.unity3d.player.license.LicenseServiceConnection;
import com.unity3d.player.license.LicenseServiceConnectionTest;
import com.unity3d.player.license.RefusingLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the engine's part on Robolectric's device: the player's licence check, then the calls that a
 * game's scripts make. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "hdpi" )
public class HostExample
{
	@Test
	public void run() throws Exception
	{
		// Sends Robolectric's log to stdout, so the Player, Game and Unity lines show in the run's
		// output.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;

		// With this service the check is expected to end in deny, as
		// refusingServiceIsDeniedAndUnbound asserts.
		LicenseServiceConnectionTest.installService( new RefusingLicensingService().onBind( null ) );
		LicenseServiceConnection licence = new LicenseServiceConnection( activity, new LicensePolicy(), LicenseServiceConnectionTest.encoded( LicenseServiceConnectionTest.throwawayKeys() ) );
		final CountDownLatch answered = new CountDownLatch( 1 );
		licence.checkLicense( new LicenseCallback()
		{
			public void allow()
			{
				Log.i( "Player", "licence: allow" );
				answered.countDown();
			}

			public void deny()
			{
				Log.i( "Player", "licence: deny" );
				answered.countDown();
			}
		} );
		// The answer arrives only once the main looper runs the service's posted reply, so the
		// loop idles it every 50 ms until a callback counts the latch down; no time limit applies.
		while( !answered.await( 50, TimeUnit.MILLISECONDS ) )
			shadowOf( Looper.getMainLooper() ).idle();
		// Unbinds and ends the connection's handler thread before the ad calls begin.
		licence.shutdown();

		MobclixPlugin plugin = MobclixPlugin.instance();
		Log.i( "Game", "screen density: " + plugin.getScreenDensity() );
		plugin.createBanner( 0, 0, 0 );
		plugin.requestFullScreenAd();
		// Under the stubs a full-screen ad loads only when the device has a connected network, so
		// display is guarded by the ready check.
		if( plugin.isFullScreenAdReady() )
			plugin.displayFullScreenAd();
	}
}
