/*
 * Serves helper classes from a byte cache shared by all instances, keyed by class name. The
 * constructor fills the cache through the helper loader, reading each name only once. findClass
 * defines a class from cached bytes, or passes the request to a weakly held parent. loadClass
 * tries findClass first, so a cached helper wins over the parent's class of the same name.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BytecodeClassLoader extends ClassLoader
{
	// helper class bytes shared by all loader instances, keyed by class name
	private final static Map<String, byte[]> repository = Collections.synchronizedMap(new HashMap<String, byte[]>());

	/**
	 * The parent is held weakly, so this loader does not keep it reachable. Once it is collected,
	 * any name not in the repository throws ClassNotFoundException.
	 */
	private final WeakReference<ClassLoader> parentReference;
	
	public BytecodeClassLoader(final ClassLoader parentClassLoader, final ClassLoader helperClassLoader, final String helperClassNames[], final IModuleFeedbackChannel feedback)
	{
		this.parentReference = new WeakReference<ClassLoader>(parentClassLoader);

		// With no names, no bytes are read, but the loader still delegates to the parent.
		if (helperClassNames == null)
		{
			return;
		}
		
		for (int i = 0; i < helperClassNames.length; i++)
		{
			feedback.debug("ByteCodeClassLoader looking for helper class: " + helperClassNames[i]);
						   
			try
			{
				// Because the map is static, a later constructor reuses the first bytes stored for
				// a name, even if it passes a different helper loader.
				if (!repository.containsKey(helperClassNames[i]))
				{
					feedback.debug("Loading helper class bytes for class: " + helperClassNames[i]);
					feedback.debug("Helper Classloader: " + helperClassLoader);
					
					final byte[] bytes = ByteClassUtil.getBytesForClass(helperClassLoader, helperClassNames[i], Integer.MAX_VALUE, feedback);
					
					repository.put(helperClassNames[i], bytes);
				}
			}
			catch (IOException e)
			{
				// After a failed read the name stays out of the repository, so findClass delegates
				// it to the parent.
				feedback.error("Failed to load helper class bytes for class: " + helperClassNames[i]);
				
				final StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				feedback.error(writer.toString());
			}
		}
	}
	
	@Override
	protected Class findClass(String className) throws ClassNotFoundException
	{
		if (repository.containsKey(className))
		{
			// Calling defineClass twice for one name in the same loader raises a LinkageError, so
			// an already defined class is returned instead.
			final Class loadedClass = findLoadedClass(className);
			if (loadedClass != null)
			{
				return loadedClass;
			}
			final byte[] bytes = repository.get(className);
			return defineClass(className, bytes, 0, bytes.length);
		}

		final ClassLoader parent = parentReference.get();
		
		if (parent != null)
		{
			return parent.loadClass(className);
		}
		
		throw new ClassNotFoundException(className);
	}

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException
	{
		// Calling findClass before the parent is what gives cached helper classes priority.
		final Class<?> loadedClass = findClass(className);
		
		if (loadedClass != null)
		{
			return loadedClass;
		}
		
		{
			final ClassLoader parent = parentReference.get();
			
			if (parent != null)
			{
				return parent.loadClass(className);
			}
		}
		
		throw new ClassNotFoundException(className);
	}
}
