/*
 * Lazily created singleton that runs the library's license setup once, optionally after passing a
 * user name to the license manager, and forwards feature license checks to it.
 */
package com.dorratra.introscope.ui.tomsawyer;

import com.tomsawyer.licensing.TSFeatureID;
import com.tomsawyer.licensing.TSLicenseManager;

public class WilyTSLicensingManager
{
	/**
	 * Shared instance, set by whichever getTSLicensingManager call runs first; it is public and
	 * other code can write it.
	 */
	public static WilyTSLicensingManager _instance = null;
	private String userName = null;
	
	private WilyTSLicensingManager()
	{
		initLicensing();
	}
	
	private WilyTSLicensingManager(String userName)
	{
		this.userName = userName;
		TSLicenseManager.setUserName(userName);
		initLicensing();
	}

	/**
	 * Both constructors call this, so license setup runs when the single instance is built.
	 */
	private void initLicensing()
	{
		// Registers the Tom Sawyer license
		TSLicenseManager.axSuzszgQomlyiri();
	}

	public static WilyTSLicensingManager getTSLicensingManager()
	{
		if(_instance == null)
		{
			synchronized(WilyTSLicensingManager.class)
			{
				if(_instance == null)
				{
					_instance = new WilyTSLicensingManager();
				}
			}
		}
		return _instance;
	}

	/**
	 * The user name takes effect only if this call creates the instance. If either variant already
	 * ran, the name is ignored and the existing instance is returned, which may hold a null user
	 * name.
	 */
	public static WilyTSLicensingManager getTSLicensingManager(String userName)
	{
		if(_instance == null)
		{
			synchronized(WilyTSLicensingManager.class)
			{
				if(_instance == null)
				{
					_instance = new WilyTSLicensingManager(userName);
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Static, so it works without creating the singleton; license setup has happened only if a
	 * getTSLicensingManager call came first.
	 */
	public static boolean checkLicense(TSFeatureID featureID)
	{
		return TSLicenseManager.checkLicense(featureID);
	}

	public String getUserName()
	{
		return userName;
	}
}
