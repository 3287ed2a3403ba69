package com.dorratra.introscope.ui.feedbackui;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the active feedback bundle: the framework starts it with the bundle, and its
 * screens reach the bundle (and the services registered in the framework) through getDefault.
 */
public class Activator extends Plugin
{
	private static Activator sPlugin;

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		sPlugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		sPlugin = null;
		super.stop(context);
	}

	/**
	 * @return the activator while the bundle is started, else null
	 */
	public static Activator getDefault()
	{
		return sPlugin;
	}
}
