// Stand-in for the ad service's 300x250 rectangle: an orange placeholder.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;

public class MobclixIABRectangleMAdView extends MobclixAdView
{
	public MobclixIABRectangleMAdView( Activity activity )
	{
		super( activity, Color.rgb( 230, 120, 20 ) );
	}
}
