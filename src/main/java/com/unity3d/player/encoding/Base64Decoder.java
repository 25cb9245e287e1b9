/*
 * Decodes Base64 with Android's default flags, turning the platform's IllegalArgumentException on
 * bad input into a checked Base64DecoderException.
 */
package com.unity3d.player.encoding;

import android.util.Base64;

public class Base64Decoder
{
	public static byte[] decode( String encoded ) throws Base64DecoderException
	{
		try
		{
			return Base64.decode( encoded, Base64.DEFAULT );
		}
		catch( IllegalArgumentException e )
		{
			throw new Base64DecoderException( e );
		}
	}
}
