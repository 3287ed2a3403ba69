package com.dorratra.reporting.workstation.internal;

import com.dorratra.introscope.osgi.ABundleActivator;

/**
 * The reporting workstation bundle's activator (its feedback and localization services).
 */
public class Activator extends ABundleActivator
{
	//The plug-in ID
	public static final String PLUGIN_ID = "com.dorratra.reporting.workstation"; //$NON-NLS-1$

	/** set by the constructor and cleared in teardown, so getDefault is null outside the bundle's run */
	private static Activator fInstance;

	public Activator()
	{
		super("ReportingWorkstation"); //$NON-NLS-1$
		fInstance = this;
	}

	/**
	 * @return the running bundle's activator, or null when the bundle is not started
	 */
	public static Activator getDefault()
	{
		return fInstance;
	}

	protected void teardown()
	{
		fInstance = null;
	}
}
