package com.dorratra.introscope.extension;

import java.lang.reflect.Method;

/**
 * Tells whether the agent runs inside a running OSGi platform (Eclipse runtime). The platform is
 * looked up by reflection, so the agent does not need it on its class path.
 */
public final class PlatformCheckUtil
{
	static final String kPlatformClassName = "org.eclipse.core.runtime.Platform";

	private static final PlatformCheckUtil kInstance = new PlatformCheckUtil();

	private PlatformCheckUtil()
	{
	}

	public static PlatformCheckUtil getInstance()
	{
		return kInstance;
	}

	/**
	 * @return true if the OSGi platform classes are visible to the agent and the platform runs
	 */
	public boolean isOsgiEnvironment()
	{
		try
		{
			Class<?> platform = Class.forName(kPlatformClassName, false, PlatformCheckUtil.class.getClassLoader());
			Method isRunning = platform.getMethod("isRunning");
			return Boolean.TRUE.equals(isRunning.invoke(null));
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
}
