package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hdpi qualifier gives a display density of 1.5, which screenDensityIsTheDisplays expects.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "hdpi" )
public class MobclixPluginTest
{
	private Activity activity;
	private MobclixPlugin plugin;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		plugin = new MobclixPlugin();
	}

	private List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			messages.add( item.msg.replace( "MobclixAndroidManager.", "" ) );
		return messages;
	}

	/**
	 * Takes the content frame's last child as the plugin's overlay, so the overlay must be the
	 * most recently added view.
	 */
	private RelativeLayout overlay()
	{
		ViewGroup content = activity.findViewById( android.R.id.content );
		return (RelativeLayout)content.getChildAt( content.getChildCount() - 1 );
	}

	private View banner()
	{
		return overlay().getChildAt( 0 );
	}

	/**
	 * Moves the main looper's clock forward, running posted tasks and any refreshes that fall due.
	 */
	private void idleFor( int seconds )
	{
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( seconds ) );
	}

	@Test
	public void screenDensityIsTheDisplays()
	{
		assertEquals( 1.5f, plugin.getScreenDensity(), 0 );
	}

	@Test
	public void createBannerPlacesOneBannerOfTheTypeAndReportsLoadAndClick()
	{
		plugin.createBanner( 0, 10, 20 );
		assertTrue( banner() instanceof MobclixMMABannerXLAdView );
		plugin.createBanner( 1, 30, 40 );
		assertEquals( 1, overlay().getChildCount() );
		assertTrue( banner() instanceof MobclixIABRectangleMAdView );
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)banner().getLayoutParams();
		// Type 1 is the 300x250 rectangle, and its margins are the x and y passed in, 30 and 40.
		assertArrayEquals( new int[] { 300, 250, 30, 40 }, new int[] { params.width, params.height, params.leftMargin, params.topMargin } );
		banner().performClick();
		// One load for each created banner, then the click.
		assertEquals( Arrays.asList( "adDidLoad()", "adDidLoad()", "adWasClicked()" ), unityMessages() );
	}

	@Test
	public void hideBannerHidesAndStopsRefreshUntilShown()
	{
		plugin.createBanner( 0, 0, 0 );
		// With a 1000 ms refresh, three idle seconds would log three reloads unless hiding pauses
		// the banner; only the creation load is expected.
		plugin.setRefreshTime( 1000 );
		plugin.hideBanner( true );
		idleFor( 3 );
		assertEquals( View.GONE, banner().getVisibility() );
		assertEquals( 1, unityMessages().size() );
		plugin.hideBanner( false );
		// Showing resumes refresh, so one second later exactly one reload has been logged.
		idleFor( 1 );
		assertEquals( View.VISIBLE, banner().getVisibility() );
		assertEquals( 2, unityMessages().size() );
	}

	@Test
	public void destroyBannerEmptiesTheOverlayAndLaterCallsDoNothing()
	{
		plugin.createBanner( 0, 0, 0 );
		plugin.setRefreshTime( 1000 );
		plugin.destroyBanner();
		assertEquals( 0, overlay().getChildCount() );
		// With the banner destroyed, neither call reaches a view: no load is logged and no refresh
		// is scheduled, leaving only the creation load.
		plugin.getAd();
		plugin.resume();
		idleFor( 3 );
		assertEquals( 1, unityMessages().size() );
	}

	@Test
	public void callsQueuedBehindDestroyBannerFindNoBanner() throws Exception
	{
		plugin.createBanner( 0, 0, 0 );
		// The calls come from a thread other than the main one; idleFor(0) then runs whatever they
		// left on the main looper, and the calls after the first destroy must find no banner and
		// not fail.
		Thread game = new Thread( () -> { plugin.destroyBanner(); plugin.destroyBanner(); plugin.hideBanner( false ); plugin.rotateAdView( 90 ); } );
		game.start();
		game.join();
		idleFor( 0 );
		assertEquals( 0, overlay().getChildCount() );
	}

	@Test
	public void bannerCallsPassToTheBannerAndDoNothingWithoutOne()
	{
		// Before a banner exists these four calls change nothing and log nothing.
		plugin.getAd();
		plugin.setRefreshTime( 1000 );
		plugin.setAllowAutoplay( true );
		plugin.setRichMediaRequiresUserInteraction( true );
		plugin.createBanner( 0, 0, 0 );
		plugin.setRefreshTime( 1000 );
		// Trace: the creation load is 1, a refresh after one second makes 2, the three paused
		// seconds add none, the refresh after resume makes 3 and the explicit getAd makes 4.
		idleFor( 1 );
		plugin.pause();
		idleFor( 3 );
		assertEquals( 2, unityMessages().size() );
		plugin.resume();
		idleFor( 1 );
		plugin.getAd();
		assertEquals( 4, unityMessages().size() );
	}

	@Test
	public void rotateAdViewTurnsTheBannerAboutItsCentreAndResetsHorizontalMargins()
	{
		plugin.createBanner( 0, 10, 20 );
		plugin.rotateAdView( 180 );
		RotateAnimation rotation = (RotateAnimation)banner().getAnimation();
		// For a 320x50 view the test expects the transformation at time 0 to map (0,0) to
		// (320,50), a half-turn about the centre (160,25).
		rotation.initialize( 320, 50, 320, 50 );
		Transformation transformation = new Transformation();
		rotation.getTransformation( 0, transformation );
		float[] corner = { 0, 0 };
		transformation.getMatrix().mapPoints( corner );
		assertArrayEquals( new float[] { 320, 50 }, corner, 0.01f );
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)banner().getLayoutParams();
		// Rotation clears the left margin, while the top margin keeps y, 20.
		assertEquals( 0, params.leftMargin );
		assertEquals( 20, params.topMargin );
	}

	@Test
	public void fullScreenAdIsShownOnlyOnceLoaded()
	{
		assertFalse( plugin.isFullScreenAdReady() );
		// Nothing has loaded yet, so display must show no dialog.
		plugin.displayFullScreenAd();
		assertNull( ShadowDialog.getLatestDialog() );
		plugin.requestFullScreenAd();
		assertTrue( plugin.isFullScreenAdReady() );
		plugin.displayFullScreenAd();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue( ad.isShowing() );
		// Showing an ad uses it up, so the ready check turns false again.
		assertFalse( plugin.isFullScreenAdReady() );
		ad.dismiss();
		// Dialog runs its dismiss listener from a queued message, so the looper is idled before
		// messages are read.
		idleFor( 0 );
		assertEquals( Arrays.asList( "fullScreenAdDidLoad()", "fullScreenAdShown()", "fullScreenAdDismissed()" ), unityMessages() );
	}

	@Test
	public void requestAndDisplayFullScreenAdLoadsAndShows()
	{
		plugin.requestAndDisplayFullScreenAd();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertEquals( Arrays.asList( "fullScreenAdDidLoad()", "fullScreenAdShown()" ), unityMessages() );
	}

	@Test
	public void adsFailWithTheCodesTextWhenOffline()
	{
		// With no active network both stubs fail with -503, and the plugin reports that code with
		// the text below.
		shadowOf( (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		plugin.createBanner( 0, 0, 0 );
		plugin.requestAndDisplayFullScreenAd();
		assertFalse( plugin.isFullScreenAdReady() );
		assertNull( ShadowDialog.getLatestDialog() );
		String text = "(-503: Advertisement is not available at this time)";
		assertEquals( Arrays.asList( "adDidFail" + text, "fullScreenAdDidFail" + text ), unityMessages() );
	}
}
