package com.unity3d.player.license;

/**
 * Told the outcome of a license check. The player hands it in.
 */
public interface LicenseCallback
{
	/**
	 * LicenseRequest.verify calls exactly one of these for each answer.
	 */
	void allow();
	void deny();
}
