package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/***
 * 
 * Factory class for wrapper objects used to extract servlet attributes for reporting.
 */
public class ServletObjectFactory
{
	/**
	 * Maps an interface name to the MethodCache for that class as loaded through fClassLoader.
	 */
	private Map fInterfaceCache = new ConcurrentHashMap();
	private ClassLoader fClassLoader;
	
	/**
	 * One factory per request class loader, so interface lookups resolve against the loader that
	 * owns the request.
	 */
	private static IWeakIdentityMap sInterfaceCaches = getCache("ServletObjects");
	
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
	
	public ServletObjectFactory(ClassLoader classloader)
	{
		Assertion.wilyAssert(fInterfaceCache != null);
		fClassLoader = classloader;
	}
	
	/**
	 * Static factory method that returns the ServletObjectFactory for the class loader associated with the request 
	 * object specified by request.
	 *  
	 * @param request the request object used to obtain the associated class loader. 
	 * @return ServletObjectFactory the object factory that corresponds to the request's class loader.
	 */
	public static ServletObjectFactory getServletObjectFactory(Object request)
	{
		// Keyed by the loader of the request's concrete class.
		ClassLoader classLoader = request.getClass().getClassLoader();
		ServletObjectFactory cache = null;
			cache = (ServletObjectFactory)sInterfaceCaches.getWeak(classLoader);
			// Threads racing on a miss each create a factory. The one created here is returned
			// whatever putWeak stores, so callers may briefly hold different caches for one
			// loader.
			if (null == cache) 
			{
				cache = new ServletObjectFactory(classLoader);
				sInterfaceCaches.putWeak(classLoader, cache);
			}
		return cache;
	}
	
	/**
	 * Creates the ServletWrapper for the specified servlet.
	 *  
	 * @param servlet the servlet to wrap
	 * @return ServletWrapper wrapper for extracting servlet information from the servlet object.
	 */
	public ServletWrapper getServletWrapper(Object servlet) throws ClassNotFoundException
	{
		return new ServletWrapper(this, servlet);
	}
	
	/**
	 * Creates the ServletConfigWrapper for the specified servlet configuration.
	 *  
	 * @param servletConfig the servlet config object to wrap 
	 * @return configuration wrapper for extracting servlet config information from the servlet config object.
	 */
	public ServletConfigWrapper getServletConfigWrapper(Object servletConfig) throws ClassNotFoundException
	{
		return new ServletConfigWrapper(this, servletConfig);
	}

	/**
	 * Creates the RequestWrapper for the specified servlet request.
	 *  
	 * @param request the request object to wrap 
	 * @return request wrapper for extracting servlet object information from the servlet request object.
	 */
	public RequestWrapper getRequestWrapper(Object request) throws ClassNotFoundException
	{
		return new RequestWrapper(this, request);
	}

	/**
	 * Gets or creates the Class from the ServletObjectFactory's fClassLoader for the given interface name.
	 * 
	 * @param interfaceName name of the interface to obtain.
	 * @return the interface loaded from the ServletObjectFactory's class loader referred to by the interfaceName.
	 */
	Class getInterface(String interfaceName) throws ClassNotFoundException
	{
		MethodCache cache = getInterfaceMethodCache(interfaceName);
		if (cache == null)
			throw new ClassNotFoundException();
		return cache.fClazz;
	}
	
	/***
	 * Gets or creates the MethodCache for the given interface name.
	 * @param interfaceName the name of the class to cache.
	 * @return the MethodCache for the interfaceName 
	 * @throws ClassNotFoundException
	 */
	private MethodCache getInterfaceMethodCache(String interfaceName) throws ClassNotFoundException
	{
		MethodCache result = null;
		
		// Racing threads may both load and store. The later put wins, and the other MethodCache
		// only loses its cached methods.
		result = (MethodCache) fInterfaceCache.get(interfaceName);
		
		if (result == null)
		{
			try
			{
				// Initialization runs static initializers. A missing class is not cached, so each
				// call retries and logs again at debug level.
				Class clazz = Class.forName(interfaceName, true, fClassLoader);
				result = new MethodCache(clazz);
			}
			catch (java.lang.ClassNotFoundException ex)
			{
				AgentShim.handleDebug(fClassLoader + " cannot find " + interfaceName, ex);
				throw ex;
			}
			
			fInterfaceCache.put(interfaceName, result);
		}
		
		return result;
	}
	
	/***
	 * Returns the Method object specified by the class name, method name, and param types.
	 * @param interfaceClassName the name of the interface class the method lookup is to be performed on.
	 * @param methodName the simple name of the method to lookup.
	 * @param parameterClasses the array of classes that represent the parameters of the method.
	 * @return the Method object specified by the class name, method name, and param types.
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Method getInterfaceMethod(String interfaceClassName, String methodName, Class[] parameterClasses) throws ClassNotFoundException, SecurityException, NoSuchMethodException
	{
		MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);
		return methodCache.getMethod(methodName, parameterClasses);
	}
	
	/***
	 *  MethodCache stores and caches Method objects and info from an interface it is associated with.
	 *
	 */
	private static class MethodCache
	{
		private final Class fClazz;
		private final Map fMethods;

		public MethodCache(Class clazz)
		{
			fClazz = clazz;
			fMethods = new ConcurrentHashMap();
		}

		/***
		 * Gets or creates the Method object for the specified method name and array of parameter classes.
		 * @param methodName the name of the method to obtain the Method object for.
		 * @param parameterClasses the Method parameter types.
		 * @return the Method object uniquely identified by a combination of the String methodName,
		 * and the Class array parameterClasses.
		 * @throws SecurityException
		 * @throws NoSuchMethodException
		 */
		public Method getMethod(String methodName, Class[] parameterClasses) throws SecurityException, NoSuchMethodException
		{
			// The key keeps the caller's array without copying, so callers must not change
			// parameterClasses afterwards or the cached entry can no longer be matched.
			MethodKey key = new MethodKey(methodName, parameterClasses);
			Method method = null;
			
			method = (Method) fMethods.get(key);
			if (method == null)
			{
				// Finds public methods, including inherited ones. NoSuchMethodException is not
				// cached, so a missing method is looked up on every call.
				method = fClazz.getMethod(methodName, parameterClasses);
				fMethods.put(key, method);
			}
			
			return method;
		}
	}
	
	/***
	 *  The methodKey object is the key used to uniquely identify a given Method method.
	 *  It is the unique combination of method and name, and parameters.
	 *  
	 */	
	private static class MethodKey
	{
		private final String fMethodName;
		private final Class[] fParameterClasses;
		
		public MethodKey(String name, Class[] classes)
		{
			fMethodName = name;
			fParameterClasses = classes;
		}
		
		/***
		 * MethodKey overrides equals so that two MethodKey objects with the same methodname and parameters
		 * are equal.
		 * @param obj another MethodKey object for comparison.
		 * @return true if the two MethodKeys are equal, false otherwise.
		 */
		public boolean equals(Object obj)
		{
			// Assumes obj is a MethodKey. Keys are only compared with other keys inside fMethods.
			MethodKey other = (MethodKey) obj;
			
			// Arrays.equals compares element by element, so two distinct arrays holding the same
			// classes match, and two null arrays match.
			if (fMethodName.equals(other.fMethodName) &&
			    Arrays.equals(fParameterClasses, other.fParameterClasses))
			{
				return true;    
			}
			
			return false;
		}
		
		/***
		 * The hash code is based on the method name only.
		 * @return the hashcode object for the MethodKey.
		 */
		public int hashCode()
		{
			// Overloads share a bucket and equals tells them apart. For example,
			// setAttribute(String, Object) and a one-argument setAttribute would land in the same
			// bucket and differ only by their parameter arrays.
			return fMethodName.hashCode();
		}
	}
}
