/*
 * Stand-in for Tom Sawyer Visualization's TSLicenseManager (com.tomsawyer, not served by any registry): the licence check of the library. This stand-in holds no licence and makes none: registering only records that it was asked, and every licence check refuses.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.licensing;

public final class TSLicenseManager
{
	private static String userName;
	private static int registrations;

	private TSLicenseManager()
	{
	}

	/** Records the user name the licence would be held by. */
	public static void setUserName(String name)
	{
		userName = name;
	}

	public static String getUserName()
	{
		return userName;
	}

	/** The registration call of the product's licence: recorded, it unlocks nothing. */
	public static void axSuzszgQomlyiri()
	{
		registrations++;
	}

	public static int getRegistrationCount()
	{
		return registrations;
	}

	/** No licence key is held, so no feature is licensed. */
	public static boolean checkLicense(TSFeatureID featureID)
	{
		return false;
	}
}
