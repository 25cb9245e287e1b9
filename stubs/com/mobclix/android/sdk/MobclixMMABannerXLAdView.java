// Stand-in for the ad service's 320x50 banner: a blue placeholder.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;

public class MobclixMMABannerXLAdView extends MobclixAdView
{
	public MobclixMMABannerXLAdView( Activity activity )
	{
		super( activity, Color.rgb( 30, 90, 200 ) );
	}
}
