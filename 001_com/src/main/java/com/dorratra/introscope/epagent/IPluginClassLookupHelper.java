package com.dorratra.introscope.epagent;

/**
 * Interface for helping plugins find classes using the classnames from the profile.
 * 
 * 
 */
public interface IPluginClassLookupHelper {
	/**
	 * Finds a class using the specified class name.
	 * 
	 * @param className The name of the class to find.
	 * @return A {@link Class} object for the found class.
	 */
	public Class findClass(String className);
}
