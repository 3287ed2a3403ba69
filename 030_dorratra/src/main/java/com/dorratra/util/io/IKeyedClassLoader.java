package com.dorratra.util.io;

/**
 * Loads classes by a class loader key and a class name, and gives the key under which a
 * class's loader is known, so serialized objects can name the loader their classes come from.
 */
public interface IKeyedClassLoader
{
	/**
	 * @return the class of that name loaded through the class loader known by the key, or
	 *         <code>null</code> where this map does not know the key (another map may)
	 */
	public Class forName(String classLoaderKey, String className) throws ClassNotFoundException;

	/**
	 * @return the key of the loader of the class, or <code>null</code> where this map does not
	 *         know it
	 */
	public String getClassLoaderKey(Class clazz);
}
