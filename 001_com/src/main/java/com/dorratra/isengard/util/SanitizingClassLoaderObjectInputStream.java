package com.dorratra.isengard.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * SanitizingClassLoaderObjectInputStream extends from the
 * {@link ObjectInputStream} and overrides the resolveClass and resolveProxyClass to resolve
 * classes through a given {@link ClassLoader}, blocking classes by allowed and denied name lists.
 *
 */
public class SanitizingClassLoaderObjectInputStream extends ObjectInputStream
{
	private final ClassLoader classLoader;
	String[] allowedClasses = new String[0];
	String[] deniedClasses = new String[0];

	/**
	 * Constructs a new instance of this class.
	 *
	 * @param classLoader
	 *            {@link ClassLoader} to use
	 * @param inputStream
	 *            {@link InputStream} being read
	 * @param newAllowed
	 *            the array of class names allowed to be deserialized, may be null
	 * @param newDenied
	 *            the array of class names denied from being deserialized, may be null
	 * @throws IOException
	 *             if an I/O error occurs while reading stream header
	 */
	public SanitizingClassLoaderObjectInputStream(ClassLoader classLoader, InputStream inputStream,
		String[] newAllowed, String[] newDenied) throws IOException
	{
		this(classLoader, inputStream);
		this.allowedClasses = newAllowed == null || newAllowed.length == 0 ? new String[0]
			: newAllowed;
		this.deniedClasses = newDenied == null || newDenied.length == 0 ? new String[0] : newDenied;

	}

	/**
	 * Constructs a new instance of this class.
	 *
	 * @param classLoader
	 *            {@link ClassLoader} to use
	 * @param inputStream
	 *            {@link InputStream} being read
	 * @throws IOException
	 *             if an I/O error occurs while reading stream header
	 */
	public SanitizingClassLoaderObjectInputStream(ClassLoader classLoader, InputStream inputStream)
		throws IOException
	{
		super(inputStream);
		this.classLoader = classLoader;
	}

	/**
	 * Load the local class corresponding to a specified {@link ObjectStreamClass}.
	 *
	 * @param objectStreamClass
	 *            {@link ObjectStreamClass} that we're looking for
	 * @return {@link Class} with that name if we have the class
	 * @throws ClassNotFoundException
	 *             thrown if the class cannot be found
	 * @see java.io.ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
	 * @exception SecurityException
	 *                Thrown when deserializing a class that is denied
	 */
	protected Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException,
		ClassNotFoundException
	{
		// get the name of the input stream class
		String className = objectStreamClass.getName();

		// check if (and how) it is filtered by the denied/allowed classes
		checkFilters(className);

		try
		{
			// attempt to locate that class
			return Class.forName(className, false, this.classLoader);
		}
		catch (ClassNotFoundException cnfe)
		{
			// cannot locate class - try to load from super class
			return super.resolveClass(objectStreamClass);
		}
	}

	/**
	 * Load the local proxy class specified by the stream class descriptor if possible.
	 *
	 * @param interfaces
	 *            {@link String}[] of interfaces that the proxy implements
	 * @return proxy {@link Class} implementing specified interfaces
	 * @throws IOException
	 *             exception for I/O errors
	 * @throws ClassNotFoundException
	 *             thrown if local proxy class could not be located
	 * @see java.io.ObjectInputStream#resolveProxyClass(java.lang.String[])
	 */
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
		ClassNotFoundException
	{
		// get array of interface classes
		final Class[] interfaceAry = new Class[interfaces.length];

		// populate the array
		for (int a = 0; a < interfaces.length; a++)
		{
			// check if (and how) it is filtered by the denied/allowed classes
			checkFilters(interfaces[a]);

			// attempt to load the interface class
			interfaceAry[a] = Class.forName(interfaces[a], false, this.classLoader);
		}

		// attempt to build the proxy class
		try
		{
			return Proxy.getProxyClass(this.classLoader, interfaceAry);
		}
		catch (IllegalArgumentException exception)
		{
			return super.resolveProxyClass(interfaces);
		}
	}

	/**
	 * Throws a SecurityException if the given class name is denied or not allowed.
	 *
	 * @param className
	 *            the class name
	 */
	private void checkFilters(String className)
	{
		if (deniedClasses.length != 0 && isFiltered(className, deniedClasses))
		{
			throw new SecurityException("Deserialization is blocked for security reasons for class: "
					+ className);
		}
		else if (allowedClasses.length != 0 && !isFiltered(className, allowedClasses))
		{
			throw new SecurityException("Deserialization is blocked for security reasons for class: "
					+ className);
		}
	}

	/**
	 * Indicates if the given class name exists in the filters.
	 * 
	 * @param className
	 *            the class name
	 * @param filters
	 *            the filters
	 * @return true if the class is filtered
	 */
	boolean isFiltered(String className, String[] filters)
	{
		for (String filteredClass : filters)
		{
			if (className.equals(filteredClass))
			{
				return true;
			}
		}
		return false;
	}
}
