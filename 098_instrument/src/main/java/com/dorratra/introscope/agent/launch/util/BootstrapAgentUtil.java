package com.dorratra.introscope.agent.launch.util;

import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Makes the classes of a jar visible to the JVM's class loaders, for the agent that the bootstrap
 * launcher starts.
 */
public final class BootstrapAgentUtil
{
	private BootstrapAgentUtil()
	{
	}

	/**
	 * @param instrumentation the JVM's instrumentation object
	 * @param jarFile a jar whose classes the bootstrap class loader finds from now on
	 */
	public static void appendToBootstrapClassLoaderSearch(Instrumentation instrumentation, JarFile jarFile)
	{
		instrumentation.appendToBootstrapClassLoaderSearch(jarFile);
	}

	/**
	 * @param instrumentation the JVM's instrumentation object
	 * @param jarFile a jar whose classes the system class loader finds from now on
	 */
	public static void appendToSystemClassLoaderSearch(Instrumentation instrumentation, JarFile jarFile)
	{
		instrumentation.appendToSystemClassLoaderSearch(jarFile);
	}
}
