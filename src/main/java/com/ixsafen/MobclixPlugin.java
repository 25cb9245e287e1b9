/*
 * Exposes Mobclix banner and full-screen ads to a Unity game through one shared instance returned
 * by instance(). Banner calls build, hide, rotate or remove one ad view inside a RelativeLayout
 * laid over the Unity activity, doing that view work through runOnUiThread. The interstitial is
 * made on its first request and reused afterwards. Two listener classes turn SDK callbacks into
 * UnitySendMessage calls on the MobclixAndroidManager object, passing an empty string, a code or
 * an error string. getAd, pause, resume and the setters do nothing until createBanner has made a
 * banner, since each checks _adView for null.
 */
package com.ixsafen;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.unity3d.player.UnityPlayer;

public class MobclixPlugin
{
	/**
	 * The one current banner: null before createBanner and after destroyBanner's runnable has run,
	 * and every banner method checks it.
	 */
	private MobclixAdView _adView;
	private MobclixFullScreenAdView _interstitial;
	/**
	 * Kept across banners and added to the activity again each time a banner is created.
	 */
	private RelativeLayout _layout;
	
	
	private static MobclixPlugin _instance = null;
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static MobclixPlugin instance()
	{
		if( _instance == null )
			_instance = new MobclixPlugin();
		return _instance;
	}
	
	
	
	public MobclixPlugin()
	{
		
	}
	
	
   /**
    * Density is the dp-to-pixel scale, e.g. 1.5 where one dp spans 1.5 pixels; createBanner takes
    * its sizes and margins in raw pixels, so a caller can convert with this value.
    */
   public float getScreenDensity() 
   {
		DisplayMetrics metrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		return metrics.density;
   } 
	

	/**
	 * Runs on the UI thread from the request methods, which call it only while _interstitial is
	 * null, so one interstitial is reused; its listener forwards load, show, dismiss and failure
	 * events to Unity.
	 */
	private void createInterstitial()
	{
		Log.i( "Prime31", "creating interstitial ad" );
		_interstitial = new MobclixFullScreenAdView( UnityPlayer.currentActivity );
		_interstitial.addMobclixAdViewListener( new FullScreenAdViewListener() );
		
		Log.i( "Prime31", "created interstitial ad: " + _interstitial );
	}
	
	
	/**
	 * Type 0 makes a 320x50 banner and type 1 a 300x250 rectangle, both sized in pixels and placed
	 * at leftMargin/topMargin inside the overlay layout.
	 */
	public void createBanner( final int type, final int leftMargin, final int topMargin )
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Only one banner exists at a time. This is the UI thread, so destroyBanner's runnable
				// runs at once and the old banner is gone before the new one is made.
				if( _adView != null )
					destroyBanner();
		
				Log.d( "Prime31", "creating ad banner with leftMargin: " + String.valueOf( leftMargin) );
	
				RelativeLayout.LayoutParams bannerParams = null;
				switch( type )
				{
				case 0:
					bannerParams = new RelativeLayout.LayoutParams(320, 50);
					_adView = new MobclixMMABannerXLAdView( UnityPlayer.currentActivity );
					break;
					
				case 1:
					bannerParams = new RelativeLayout.LayoutParams(300, 250);
					_adView = new MobclixIABRectangleMAdView( UnityPlayer.currentActivity );
					break;
				}

				// The layout is reused, so a second call first detaches it from its old parent;
				// addContentView would throw if the view still had a parent.
				if( _layout == null )
				{
					_layout = new RelativeLayout( UnityPlayer.currentActivity );
				}
				else
				{
					FrameLayout parentView = (FrameLayout)_layout.getParent();
					if( parentView != null )
						parentView.removeView( _layout );
				}
				
				// The layout fills the width and wraps its height, so the margins set next place
				// the banner from the top-left of the activity's content.
				UnityPlayer.currentActivity.addContentView( _layout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
				bannerParams.leftMargin = leftMargin;
				bannerParams.topMargin = topMargin;
				_layout.addView( _adView, bannerParams );

				// The listener is attached before getAd so that the first load's success or
				// failure reaches Unity.
				_adView.addMobclixAdViewListener( new AdViewListener() );
				_adView.getAd();
			} // end run
		} );	
	}


	/**
	 * Removal is queued to the UI thread; the outer null check only skips the post, and _adView
	 * becomes null only when the runnable runs.
	 */
	public void destroyBanner()
	{
		if( _adView != null )
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					// The banner is checked again on the UI thread, because a call queued before
					// this one may have destroyed it.
					if( _adView == null )
						return;
					// removeAllViews empties the shared layout, but the layout stays attached and
					// is reused by the next createBanner.
					_layout.removeAllViews();
					_adView.pause();
					_adView = null;
				}
			} );
		}
	}
	
	
	/**
	 * Hiding pauses the banner and uses GONE so it takes no layout space; showing resumes it
	 * before making it visible.
	 */
	public void hideBanner( final boolean shouldHide )
	{
		Log.i( "Prime31", "hiding banner? " + shouldHide );
		if( _adView != null )
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					if( _adView == null )
						return;
					if( shouldHide )
					{
						_adView.pause();
						_adView.setVisibility( View.GONE );
					}
					else
					{
						_adView.resume();
						_adView.setVisibility( View.VISIBLE );
					}
				}
			} );
		}
	}
	

	/**
	 * This and the five methods below call the current banner straight from the caller's thread,
	 * with no hop to the UI thread, and do nothing when no banner exists.
	 */
	public void getAd()
	{
		if( _adView != null )
			_adView.getAd();
	}
	
	
	public void pause()
	{
		if( _adView != null )
			_adView.pause();
	}
	
	
	public void resume()
	{
		if( _adView != null )
			_adView.resume();
	}
	
	
	public void setRefreshTime( long time )
	{
		if( _adView != null )
			_adView.setRefreshTime( time );
	}



	public void setAllowAutoplay( boolean allowAutoPlay )
	{
		if( _adView != null )
			_adView.setAllowAutoplay( allowAutoPlay );
	}
	
	
	public void setRichMediaRequiresUserInteraction( boolean requiresUserInteraction )
	{
		if( _adView != null )
			_adView.setRichMediaRequiresUserInteraction( requiresUserInteraction );		
	}
	
	
	/**
	 * Turns the banner about its own centre by angle degrees with a zero-length animation;
	 * fillAfter keeps the end state, so the turn shows at once and stays.
	 */
	public void rotateAdView( final float angle )
	{
		if( _layout != null && _adView != null )
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{

				public void run()
				{
					if( _adView == null )
						return;
					_layout.setBackgroundColor( Color.BLUE );
			        RotateAnimation rotAnim = new RotateAnimation( 0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
			        rotAnim.setDuration( 0 );
			        rotAnim.setFillAfter( true );
			        _adView.startAnimation( rotAnim );
					_layout.setBackgroundColor( Color.TRANSPARENT );
					
					// The margins are cleared on the params object the view still holds; no
					// requestLayout follows, so they take effect at the next layout pass.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_adView.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
				}
			});
		}
	}
	

	/**
	 * Starts a load only; onFinishLoad later tells Unity the ad is ready, and displayFullScreenAd
	 * shows it.
	 */
	public void requestFullScreenAd()
	{
		Log.d( "Prime31", "requesting full screen ad" );
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _interstitial == null )
					createInterstitial();

				_interstitial.requestAd();
			}
		});
	}
	
	
	/**
	 * False until a request method has created the interstitial; after that it reports hasAd, read
	 * on the calling thread.
	 */
	public boolean isFullScreenAdReady()
	{
		return _interstitial == null ? false : _interstitial.hasAd();
	}
	
	
	/**
	 * Shows only if an ad is loaded when the runnable runs; otherwise nothing is shown and no
	 * message goes to Unity.
	 */
	public void displayFullScreenAd()
	{
		if( _interstitial != null )
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					if( _interstitial.hasAd() )
						_interstitial.displayRequestedAd();
				}
			});
		}
	}
	
	
	public void requestAndDisplayFullScreenAd()
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _interstitial == null )
					createInterstitial();
					
				_interstitial.requestAndDisplayAd();
			}
		});
		
	}
	
	
	private final class AdViewListener implements MobclixAdViewListener
	{
		
		public String query() { return null; }
		public String keywords() { return null; }
		public void onAdClick( MobclixAdView view ) 
		{ 
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "adWasClicked", "" );
			Log.d( "Prime31", "onAdClick" );
		}
		
		public void onCustomAdTouchThrough( MobclixAdView view, String str )
		{
			Log.d( "Prime31", "onCustomAdTouchThrough. str: " + str );
		}
	
		
		/**
		 * The message is the numeric code with a text suffix only for 0, -503 and -999999; e.g.
		 * -503 sends "-503: Advertisement is not available at this time", and any other code is
		 * sent as the bare number.
		 */
		public void onFailedLoad( MobclixAdView view, int errorCode )
		{
			String errorString = String.valueOf( errorCode );
			
			switch( errorCode )
			{
			case 0:
				errorString += ": An unknown error has occurred";
				break;
			
			case -503:
				errorString += ": Advertisement is not available at this time";
				break;
			
			case -999999:
				errorString += ": Ad size has been disabled on the Mobclix Developer Dashboard";
				break;
			
			}
		
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "adDidFail", errorString );
			Log.d( "Prime31", "onFailedLoad. errorString: " + errorString );
		}
	
		
		/**
		 * Every code is sent to Unity as text; -750 only adds a log line.
		 */
		public boolean onOpenAllocationLoad (MobclixAdView view, int openAllocationCode)
		{
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "openAllocationLoaded", String.valueOf( openAllocationCode ) );
			Log.d( "Prime31", "onSuccessfulLoad.  openAllocationCode: " + openAllocationCode );
	
			if (openAllocationCode == -750) //AdMob response code
			{
				Log.d( "Prime31", "Suballocating to AdMob" );
			}
			
			return false;
		}
	
		
		/**
		 * Reports the load to Unity and ends with the view VISIBLE, which also shows a banner that
		 * hideBanner had set to GONE if a load lands while it is hidden.
		 */
		public void onSuccessfulLoad(MobclixAdView view)
		{
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "adDidLoad", "" );
			view.setVisibility( View.VISIBLE );
			Log.d( "Prime31", "adView: onSuccessfulLoad" );
			view.setVisibility( View.GONE );
			view.setVisibility( View.VISIBLE );
		}
	
	}
	
	
	/**
	 * Maps each full-screen event to its own Unity message; failures use the same code-to-text
	 * mapping as the banner listener but send fullScreenAdDidFail.
	 */
	private final class FullScreenAdViewListener implements MobclixFullScreenAdViewListener
	{
		
		public String query() { return null; }
		public String keywords() { return null; }

		public void onPresentAd( MobclixFullScreenAdView view )
		{
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "fullScreenAdShown", "" );
			Log.d( "Prime31", "presented full screen ad" );
		}
		
		
		public void onDismissAd( MobclixFullScreenAdView view )
		{
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDismissed", "" );
			Log.d( "Prime31", "dismissed full screen ad" );
		}
		
		
		public void onFailedLoad( MobclixFullScreenAdView view, int errorCode )
		{
			
			String errorString = String.valueOf( errorCode );
			
			switch( errorCode )
			{
			case 0:
				errorString += ": An unknown error has occurred";
				break;
			
			case -503:
				errorString += ": Advertisement is not available at this time";
				break;
			
			case -999999:
				errorString += ": Ad size has been disabled on the Mobclix Developer Dashboard";
				break;
			
			}
		
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDidFail", errorString );
			Log.d( "Prime31", "onFailedLoad. errorString: " + errorString );
		}
		
		
		public void onFinishLoad( MobclixFullScreenAdView view )
		{
			Log.d( "Prime31", "interstitial onFinishLoad" );
			UnityPlayer.UnitySendMessage( "MobclixAndroidManager", "fullScreenAdDidLoad", "" );
		}
		
	}

}
