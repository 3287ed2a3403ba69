package com.dorratra.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization that writes, with each class description, the key of the class loader
 * the class came from, so {@link ObjectInputStreamWithLoader} loads it through the same loader.
 */
public class ObjectOutputStreamWithLoader extends ObjectOutputStream
{
	private final IKeyedClassLoader fKeyedClassLoader;

	public ObjectOutputStreamWithLoader(OutputStream out, IKeyedClassLoader keyedClassLoader) throws IOException
	{
		super(out);
		fKeyedClassLoader = keyedClassLoader;
	}

	protected void annotateClass(Class cl) throws IOException
	{
		writeObject(fKeyedClassLoader.getClassLoaderKey(cl));
	}

	protected void annotateProxyClass(Class cl) throws IOException
	{
		writeObject(fKeyedClassLoader.getClassLoaderKey(cl));
	}
}
