// Stand-in for the ad service's full-screen listener: the methods that the plug-in's listener implements.
package com.mobclix.android.sdk;

public interface MobclixFullScreenAdViewListener
{
	String query();
	String keywords();
	void onPresentAd( MobclixFullScreenAdView view );
	void onDismissAd( MobclixFullScreenAdView view );
	void onFailedLoad( MobclixFullScreenAdView view, int errorCode );
	void onFinishLoad( MobclixFullScreenAdView view );
}
