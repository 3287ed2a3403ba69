package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The helper factory class for specifying and creating information for obtaining servlet information.
 */
public class ServletHelperFactory
{
	/**
	 * Helpers are cached per request class loader, each loader compared by identity and held
	 * weakly.
	 */
	private static final IWeakIdentityMap repository = getCache("ServletHelpers");

	/**
	 * Volatile so the values stored by the setters are seen by request threads without locking. A
	 * class and its loader are written as a pair but read one at a time.
	 */
	static volatile Class helperClass;
	static volatile ClassLoader helperClassLoader;
	/** Helper class for Servlet 3 and above */
	static volatile Class helperClassforServlet3;
	static volatile ClassLoader helperClassLoaderforServlet3;
	static volatile String[] helperClasses;
	static volatile String[] helperClassesForServlet3;
	/**
	 * Used in place of the map when the caller passes a null loader.
	 */
	static volatile IServletRequestHelper helperForSystemLoader;

	/**
	 * Obtains the specified WeakIdentityMap from the map factory.
	 * 
	 * @param policyName the name of the policy (map type) to obtain.
	 * @return the IWeakIdentityMap supporting the policy requested by policyName, or null if the agent
	 * is not available.
	 */
	private static final IWeakIdentityMap getCache(String policyName)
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
	

/**
 * Any failure counts as Servlet 2, including a null request, whose NullPointerException is caught
 * here.
 */
private static boolean isServlet3(Object request)
{
	try
	{
		Class clazz = request.getClass();
		clazz.getMethod("getServletContext");
		
		// if class has getServletContext method -> Servlet 3 spec
		
		return true;
	}
	catch(Exception m)
	{
		return false;
	}
}
			
	/**
	 * Creates the specific helper for the specific request type.
	 * @param request the request object that will be passed to the helper as the target.
	 * @param loader the ClassLoader of the request object.
	 * @param feedback the IModuleFeedbackChannel to use for any debug, warning, or error messages.
	 * @return the appropriate server specific helper for the request type.
	 */
	public static IServletRequestHelper getServletHelper(Object request, ClassLoader loader, IModuleFeedbackChannel feedback)
	{
		boolean useSystemLoader = loader == null;
		IServletRequestHelper result = null;
		if (useSystemLoader)
			result = helperForSystemLoader;
		else if (repository != null)
			result = (IServletRequestHelper) repository.getWeak(loader);
		
		if (result == null)
		{
			Object helper = null;
			
			// The level is checked only on a cache miss, so the first request seen for a loader
			// decides which helper variant is cached for that loader.
			boolean isServlet3 = isServlet3(request);

			ClassLoader helperClazzloader;
			Class helperClazz;
			String[] helperClazzes;
			
			if (isServlet3)
			{
				helperClazzloader = helperClassLoaderforServlet3; 
				helperClazz = helperClassforServlet3;
				helperClazzes = helperClassesForServlet3;
			}
			else
			{
				helperClazzloader = helperClassLoader; 
				helperClazz = helperClass;
				helperClazzes = helperClasses;
			}
			
			try
			{
				// The helper class is loaded by name through a new loader built on the request's
				// loader, or the system loader when none was given, rather than used directly.
				BytecodeClassLoader newClassLoader = new BytecodeClassLoader(
					useSystemLoader ? ClassLoader.getSystemClassLoader() : loader, 
					helperClazzloader,
					helperClazzes,
					feedback);
				// If the setter for this servlet level has not run yet, helperClazz is null. The
				// resulting exception is logged below and no helper is returned.
				Class cachedClassLoaderClass = Class.forName(helperClazz.getName(), true, newClassLoader);
				helper = cachedClassLoaderClass.getConstructor().newInstance();
			}
			catch (Throwable t)
			{
				// Any Throwable, including linkage errors, is reported as a full stack trace and
				// leaves result null.
				StringWriter stack = new StringWriter();
				t.printStackTrace(new PrintWriter(stack));
				feedback.error(stack.toString());
			}
			
			if (helper != null)
			{
				result = (IServletRequestHelper) helper;
				result.setFeedback(feedback);
			}
		
			// A failed load stores null, so the next call for the system loader tries again.
			if (useSystemLoader)
				helperForSystemLoader = result;
			else if (repository != null)
			{
				// Two threads can both miss and build helpers. A non-null return means another
				// thread stored first, and that helper is used so callers share one per loader.
				IServletRequestHelper existingHelper = (IServletRequestHelper) repository.putWeak(loader, result);
				if (existingHelper != null)
					// lost the race, use the other helper
					result = existingHelper;
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the helper class and class loader to use for servlet 2 instrumentation.
	 * 
	 * @param clazz the class to use to extract servlet information of servlet 2 or less instrumented servers.
	 */
	public static void setHelperClass(Class clazz)
	{
		helperClass = clazz;
		// The loader is taken at call time, so this must run before the first Servlet 2 request is
		// served.
		helperClassLoader = clazz.getClassLoader();
	}
	
	/**
	 * Sets the helper class and class loader to use for servlet 3 instrumentation.
	 * 
	 * @param clazz the class to use to extract servlet information of servlet 3 and up instrumented servers.
	 */
	public static void setHelperClassforServlet3(Class clazz)
	{
		helperClassforServlet3 = clazz;
		// This must run before the first Servlet 3 request is served.
		helperClassLoaderforServlet3 = clazz.getClassLoader();
	}
	
	/**
	 * Sets the class names that the helper class needs to load in a special classloader, including the helper classname 
	 * itself, that will be used by servlets 2 and earlier.
	 * 
	 * @param names the string containing the name of the helper class and any class names the helper class itself
	 *  references.
	 */
	public static void setHelperClasses(String[] names)
	{
		helperClasses = names; 
	}
	
	/**
	 * Sets the class names that the helper class needs to load in a special classloader, including the helper classname 
	 * itself, that will be used by servlets 3 and above.
	 * 
	 * @param names the string containing the name of the helper class and any class names the helper class itself
	 *  references.
	 */
	public static void setHelperClassesForServlet3(String[] names)
	{
		helperClassesForServlet3 = names; 
	}
}
