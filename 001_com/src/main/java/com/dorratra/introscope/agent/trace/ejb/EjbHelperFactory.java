/*
 * Supplies an EJB helper per class loader by loading the configured helper class through a
 * BytecodeClassLoader that joins the target loader with the helper's own loader and class names. A
 * null loader means the system loader, whose helper is kept in a volatile field; other loaders'
 * helpers go in a weak identity map obtained from the agent. setHelperClass must be called before
 * getEjbHelper; otherwise the lookup throws, the error is printed, and null is returned unless a
 * helper is already stored.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.servlet.BytecodeClassLoader;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class EjbHelperFactory
{

	/**
	 * This is null when no agent is available, and getEjbHelper then skips caching for non-null
	 * loaders.
	 */
	static final IWeakIdentityMap repository = getCache("EJBHelpers");

	static volatile Class helperClass;

	static volatile ClassLoader helperClassLoader;

	static volatile String[] helperClasses;

	static volatile IEjbHelper helperForSystemLoader;

	private static final IWeakIdentityMap getCache(final String policyName)
	{
		try
		{
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
			return mapFactory.getConcurrentCappedWeakIdentityMap(policyName);
		}
		catch (AgentNotAvailableException e)
		{
			return null;
		}
	}

	public static IEjbHelper getEjbHelper(final ClassLoader loader, final IModuleFeedbackChannel feedback)
	{
		boolean useSystemLoader = loader == null;
		IEjbHelper result = null;
		if (useSystemLoader)
		{
			result = helperForSystemLoader;
		} else if (repository != null)
		{
			result = (IEjbHelper) repository.getWeak(loader);
		}
		if (result == null)
		{
			Object helper = null;

			try
			{
				BytecodeClassLoader newClassLoader = new BytecodeClassLoader(
						useSystemLoader ? ClassLoader.getSystemClassLoader() : loader, helperClassLoader, helperClasses,
						feedback);
				final Class cachedClassLoaderClass = Class.forName(helperClass.getName(), true, newClassLoader);
				helper = cachedClassLoaderClass.getConstructor().newInstance();
			} catch (final Throwable t)
			{
				// Failures are only printed; helper then stays null, and that null is what gets
				// stored below.
				t.printStackTrace();
			}

			if (helper != null)
				result = (IEjbHelper) helper;
			if (useSystemLoader)
				helperForSystemLoader = result;
			else if (repository != null)
			{
				// A non-null return from putWeak replaces the new helper, so the one stored
				// earlier is used.
				IEjbHelper existingHelper = (IEjbHelper) repository.putWeak(loader, result);
				if (existingHelper != null)
					result = existingHelper;
			}
		}
		return result;

	}

	public static void setHelperClass(final Class clazz)
	{
		helperClass = clazz;
		helperClassLoader = clazz.getClassLoader();
	}

	public static void setHelperClasses(final String[] classes)
	{
		helperClasses = classes;
	}

}
