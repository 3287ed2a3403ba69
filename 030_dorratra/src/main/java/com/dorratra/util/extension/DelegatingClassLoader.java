package com.dorratra.util.extension;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A class loader that defines nothing itself: after the bootstrap classes, it asks each of its
 * delegates in turn and answers with the first class or resource found.
 */
public class DelegatingClassLoader extends ClassLoader
{
    private final ClassLoader[] fDelegates;

    /**
     * @param delegates the loaders to ask, in order; null entries stand for the system class
     *        loader
     */
    public DelegatingClassLoader(ClassLoader[] delegates)
    {
        super(null);
        fDelegates = delegates.clone();
        for (int i = 0; i < fDelegates.length; i++)
        {
            if (fDelegates[i] == null)
            {
                fDelegates[i] = ClassLoader.getSystemClassLoader();
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        for (ClassLoader delegate : fDelegates)
        {
            try
            {
                return delegate.loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                // try the next delegate
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name)
    {
        for (ClassLoader delegate : fDelegates)
        {
            URL url = delegate.getResource(name);
            if (url != null)
            {
                return url;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException
    {
        Set<URL> urls = new LinkedHashSet<URL>();
        for (ClassLoader delegate : fDelegates)
        {
            urls.addAll(Collections.list(delegate.getResources(name)));
        }
        return Collections.enumeration(urls);
    }
}
