package com.unity3d.player.license;

/**
 * A strict policy: access is allowed only after the last answer said the app is licensed.
 */
public class LicensePolicy
{
	static final int LICENSED = 0x0;
	static final int NOT_LICENSED = 0x1;
	static final int LICENSED_OLD_KEY = 0x2;
	/**
	 * -1 matches no code, so access is refused until an answer arrives.
	 */
	private int lastResponse = -1;

	public void processResponse( int responseCode, String data )
	{
		lastResponse = responseCode;
	}

	public boolean allowAccess()
	{
		return lastResponse == LICENSED || lastResponse == LICENSED_OLD_KEY;
	}
}
