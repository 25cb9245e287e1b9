package com.unity3d.player.license;

import com.unity3d.player.encoding.Base64Decoder;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks a licensing answer: signature is the Base64 of a SHA1withRSA signature of signedData,
 * "responseCode|nonce|packageName|versionCode|userId|timestamp" with optional ":extras", whose
 * fields must match the request.
 */
final class ResponseValidator
{
	boolean isValid( PublicKey key, int responseCode, String signedData, String signature, int nonce, String packageName, String versionCode )
	{
		try
		{
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( key );
			verifier.update( signedData.getBytes( "UTF-8" ) );
			if( !verifier.verify( Base64Decoder.decode( signature ) ) )
				return false;
			// Drop ":extras", then split on a literal '|': "1|42|a.game|7|u|t:x" gives six fields.
			String[] fields = signedData.split( ":", 2 )[0].split( "\\|" );
			// userId and timestamp must be present but are not compared.
			return fields.length == 6 && Integer.parseInt( fields[0] ) == responseCode && Long.parseLong( fields[1] ) == nonce
				&& fields[2].equals( packageName ) && fields[3].equals( versionCode );
		}
		catch( Exception e )
		{
			// No answer, a bad signature or a malformed field: not valid.
			return false;
		}
	}
}
