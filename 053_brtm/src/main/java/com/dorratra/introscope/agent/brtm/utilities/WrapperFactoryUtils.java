package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.brtm.trace.common.SimpleMethodCache;

/**
 * The wrapper factory loaded for one web application's class loader, with the cache of its
 * methods (see {@link KBRTMConstants}) that the tracers invoke on it.
 */
public class WrapperFactoryUtils
{
	private final ClassLoader fWrapperClassLoader;

	private final Object fFactoryObject;

	private final SimpleMethodCache fMethodCache;

	/**
	 * @param wrapperClassLoader the class loader that loaded the factory
	 * @param factoryObject the factory
	 */
	public WrapperFactoryUtils(ClassLoader wrapperClassLoader, Object factoryObject)
	{
		fWrapperClassLoader = wrapperClassLoader;
		fFactoryObject = factoryObject;
		fMethodCache = new SimpleMethodCache(KBRTMConstants.methodNames.length, KBRTMConstants.methodNames,
				KBRTMConstants.overrideClassName);
	}

	public Object getFactoryObject()
	{
		return fFactoryObject;
	}

	public SimpleMethodCache getMethodCache()
	{
		return fMethodCache;
	}
}
