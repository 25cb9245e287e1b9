package com.unity3d.player.license;

import java.security.PublicKey;

/**
 * One license check: settles the licensing service's answer through the validator and the policy.
 */
final class LicenseRequest
{
	private final LicensePolicy policy;
	private final ResponseValidator validator;
	private final LicenseCallback callback;
	private final int nonce;
	private final String packageName;
	private final String versionCode;

	LicenseRequest( LicensePolicy policy, ResponseValidator validator, LicenseCallback callback, int nonce, String packageName, String versionCode )
	{
		this.policy = policy;
		this.validator = validator;
		this.callback = callback;
		this.nonce = nonce;
		this.packageName = packageName;
		this.versionCode = versionCode;
	}

	int getNonce()
	{
		return nonce;
	}

	String getPackageName()
	{
		return packageName;
	}

	LicenseCallback getCallback()
	{
		return callback;
	}

	/**
	 * An answer that speaks of the license counts only when its signature and fields check out;
	 * else access is denied and the policy is not told.
	 */
	void verify( PublicKey key, int responseCode, String signedData, String signature )
	{
		// Only these three codes are checked. Any other, such as 0x4, reaches the policy
		// unverified, and LicensePolicy then denies it.
		if( responseCode == LicensePolicy.LICENSED || responseCode == LicensePolicy.NOT_LICENSED || responseCode == LicensePolicy.LICENSED_OLD_KEY )
		{
			if( !validator.isValid( key, responseCode, signedData, signature, nonce, packageName, versionCode ) )
			{
				callback.deny();
				return;
			}
		}
		// The policy keeps only the latest code, so this answer replaces any earlier one.
		policy.processResponse( responseCode, signedData );
		if( policy.allowAccess() )
			callback.allow();
		else
			callback.deny();
	}
}
