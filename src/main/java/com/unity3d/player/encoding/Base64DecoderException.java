package com.unity3d.player.encoding;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecoderException extends Exception
{
	/**
	 * Keeps the decoder's IllegalArgumentException as the cause.
	 */
	public Base64DecoderException( Throwable cause )
	{
		super( cause );
	}
}
