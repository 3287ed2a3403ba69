package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the response wrappers in a web application: they extend the servlet API's response
 * wrapper, so they must be loaded by a class loader that sees the application's servlet API.
 */
public final class WrapperUtils
{
	private static final Module BRTM_MODULE = new Module("BrowserAgent");

	private WrapperUtils()
	{
	}

	/**
	 * A class loader over the Browser Agent extension's jar (the jar of the "BRTM Tracer" plugin,
	 * which holds the wrappers), whose parent is the web application's class loader; null when
	 * that jar is not known.
	 */
	public static ClassLoader getJARClassLoader(ClassLoader applicationLoader, IModuleFeedbackChannel feedback)
			throws MalformedURLException
	{
		String jarLocation = BTThreadLocalAdministrator.getInstance().getBAExtJarLocation();
		if (jarLocation == null)
		{
			feedback.error(BRTM_MODULE, "Cannot find the Browser Agent extension's jar to load the response wrappers from");
			return null;
		}
		URL location = new File(jarLocation).toURI().toURL();
		if (feedback.isDebugEnabled())
			feedback.debug(BRTM_MODULE, "Loading the response wrappers from " + location + " for " + applicationLoader);
		return new URLClassLoader(new URL[] { location }, applicationLoader);
	}
}
