/*
 * Resolves each class description through the class loader whose key the matching output stream
 * wrote with it. It falls back on the default resolution when the keyed loader does not know the
 * key or a class.
 */
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Reads what {@link ObjectOutputStreamWithLoader} wrote: each class is loaded through the class
 * loader whose key was written with its description.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream
{
	private final IKeyedClassLoader fKeyedClassLoader;

	public ObjectInputStreamWithLoader(InputStream in, IKeyedClassLoader keyedClassLoader) throws IOException
	{
		super(in);
		fKeyedClassLoader = keyedClassLoader;
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		// The key follows the description in the stream, so it is read even when the fallback is
		// used; leaving it unread would shift every later read.
		String key = (String) readObject();
		Class result = fKeyedClassLoader.forName(key, desc.getName());
		return result != null ? result : super.resolveClass(desc);
	}

	protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
	{
		String key = (String) readObject();
		Class[] classes = new Class[interfaces.length];
		ClassLoader loader = null;
		for (int i = 0; i < interfaces.length; i++)
		{
			Class c = fKeyedClassLoader.forName(key, interfaces[i]);
			if (c == null)
			{
				// One interface the keyed loader does not know sends all of them to the default
				// lookup. The key has already been read.
				return super.resolveProxyClass(interfaces);
			}
			classes[i] = c;
			// The proxy class is defined in the loader of the last interface.
			loader = c.getClassLoader();
		}
		return Proxy.getProxyClass(loader, classes);
	}
}
