// Stand-in for the ad service's banner listener: the methods that the plug-in's listener implements.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
	String query();
	String keywords();
	void onAdClick( MobclixAdView view );
	void onCustomAdTouchThrough( MobclixAdView view, String str );
	void onFailedLoad( MobclixAdView view, int errorCode );
	boolean onOpenAllocationLoad( MobclixAdView view, int openAllocationCode );
	void onSuccessfulLoad( MobclixAdView view );
}
