package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Decides whether the classes of a class loader may be instrumented.
 */
public interface IClassLoaderVerifier
{
	/**
	 * @param classLoader the loader, null for the bootstrap loader
	 * @return true if its classes may be instrumented
	 */
	public boolean verify(ClassLoader classLoader);
}
