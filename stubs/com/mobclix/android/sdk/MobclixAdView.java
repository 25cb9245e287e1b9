// Stand-in for the ad service's banner view, which is not rebuilt here: a solid placeholder that
// loads when the device has a connected network and fails with -503 otherwise, reloads every
// refresh time while not paused, and tells its listeners of a click.
package com.mobclix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends View
{
	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private long refreshTime;
	private boolean paused;
	private final Runnable refresh = new Runnable()
	{
		public void run()
		{
			getAd();
		}
	};

	MobclixAdView( Context context, int color )
	{
		super( context );
		setBackgroundColor( color );
		setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{
				for( MobclixAdViewListener listener : listeners )
					listener.onAdClick( MobclixAdView.this );
			}
		} );
	}

	public void addMobclixAdViewListener( MobclixAdViewListener listener )
	{
		listeners.add( listener );
	}

	public void getAd()
	{
		int errorCode = MobclixFullScreenAdView.loadError( getContext() );
		for( MobclixAdViewListener listener : listeners )
		{
			if( errorCode == 0 )
				listener.onSuccessfulLoad( this );
			else
				listener.onFailedLoad( this, errorCode );
		}
		scheduleRefresh();
	}

	public void setRefreshTime( long time )
	{
		refreshTime = time;
		scheduleRefresh();
	}

	public void pause()
	{
		paused = true;
		handler.removeCallbacks( refresh );
	}

	public void resume()
	{
		paused = false;
		scheduleRefresh();
	}

	private void scheduleRefresh()
	{
		handler.removeCallbacks( refresh );
		if( refreshTime > 0 && !paused )
			handler.postDelayed( refresh, refreshTime );
	}

	// These concern rich-media ads, which a placeholder never is: accepted, and nothing changes.
	public void setAllowAutoplay( boolean allowAutoPlay )
	{
	}

	public void setRichMediaRequiresUserInteraction( boolean requiresUserInteraction )
	{
	}
}
