// Stand-in for the ad service's full-screen ad, which is not rebuilt here: it loads when the
// device has a connected network and fails with -503 otherwise; a loaded ad shows once, as a
// solid full-screen dialog, and its dismissal is told to the listeners.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MobclixFullScreenAdView
{
	private final Activity activity;
	private final List<MobclixFullScreenAdViewListener> listeners = new ArrayList<MobclixFullScreenAdViewListener>();
	private boolean hasAd;

	public MobclixFullScreenAdView( Activity activity )
	{
		this.activity = activity;
	}

	public void addMobclixAdViewListener( MobclixFullScreenAdViewListener listener )
	{
		listeners.add( listener );
	}

	public boolean hasAd()
	{
		return hasAd;
	}

	public void requestAd()
	{
		int errorCode = loadError( activity );
		hasAd = errorCode == 0;
		for( MobclixFullScreenAdViewListener listener : listeners )
		{
			if( hasAd )
				listener.onFinishLoad( this );
			else
				listener.onFailedLoad( this, errorCode );
		}
	}

	public void displayRequestedAd()
	{
		if( !hasAd )
			return;
		hasAd = false;
		View ad = new View( activity );
		ad.setBackgroundColor( Color.rgb( 40, 160, 80 ) );
		Dialog dialog = new Dialog( activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		dialog.setContentView( ad );
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			public void onDismiss( DialogInterface dialogInterface )
			{
				for( MobclixFullScreenAdViewListener listener : listeners )
					listener.onDismissAd( MobclixFullScreenAdView.this );
			}
		} );
		dialog.show();
		for( MobclixFullScreenAdViewListener listener : listeners )
			listener.onPresentAd( this );
	}

	public void requestAndDisplayAd()
	{
		requestAd();
		displayRequestedAd();
	}

	// 0 when an ad can load, else the service's -503: no ad is available.
	static int loadError( Context context )
	{
		NetworkInfo network = ( (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
		return network != null && network.isConnected() ? 0 : -503;
	}
}
