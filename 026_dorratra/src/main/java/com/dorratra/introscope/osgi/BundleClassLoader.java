package com.dorratra.introscope.osgi;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * A <code>ClassLoader</code> that loads class and resources from the <code>Bundle</code>.
 */
public class BundleClassLoader extends URLClassLoader
{

    /**
     * One shared collection granting AllPermission, handed out for every code source.
     */
    private static final Permissions sPermissions;
    static
    {
        sPermissions = new Permissions();
        sPermissions.add(new AllPermission());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.SecureClassLoader#getPermissions(java.security.CodeSource)
     */
    protected PermissionCollection getPermissions(CodeSource codeSource)
    {
        // codeSource is ignored; every code source gets the same AllPermission collection.
        return sPermissions;
    }

    private final Bundle fBundle;

    /**
     * Creates a ClassLoader that loads classes and resources from the specified bundle.
     * 
     * @param bundle the bundle to load classes and resources from
     */
    public BundleClassLoader(Bundle bundle)
    {
        // With an empty URL array there are no URL search locations, only the parent and the
        // bundle.
        this(bundle, new URL[0]);
    }

    /**
     * Creates a ClassLoader that loads classes and resources from the specified bundle, search URLs for resources, and uses the system
     * ClassLoader as it's parent.
     * 
     * @param bundle the bundle to load classes and resources from
     * @param urls the urls to use as the parent resource search locations
     */
    public BundleClassLoader(Bundle bundle, URL[] urls)
    {
        // URLClassLoader(URL[]) makes the system class loader the parent.
        super(urls);
        fBundle = bundle;
    }

    /**
     * Creates a ClassLoader that loads classes and resources from the specified bundle, search URLs for resources, and uses the specified
     * ClassLoader as it's parent.
     * 
     * @param bundle the bundle to load classes and resources from
     * @param urls the urls to use as the parent resource search locations
     * @param parent the ClassLoader to use as the parent for defining classes and loading additional resources
     */
    public BundleClassLoader(Bundle bundle, URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        fBundle = bundle;
    }

    protected final Bundle getBundle()
    {
        return fBundle;
    }

    /**
     * Loads the class with the specified name from the bundle.
     * 
     * @param name the binary name of a class
     * @throws ClassNotFoundException when this <code>ClassLoader</code> is unable to load class
     */
    protected Class findClass(String name) throws ClassNotFoundException
    {
        try
        {
            // findClass is reached only after parent delegation fails, so a parent class wins over
            // a bundle class with the same name.
            return fBundle.loadClass(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Rethrown with the bundle symbolic name appended, e.g. "a.B (my.bundle)", keeping the
            // original exception as the cause.
            throw new ClassNotFoundException(MessageFormat.format("{0} ({1})", new Object[]
            { cnfe.getMessage(), fBundle.getSymbolicName() }), cnfe);
        }
    }

    /**
     * Obtains the resources for the specified name from the bundle.
     */
    public Enumeration<URL> getResources(String name) throws IOException
    {
        // Replaces the inherited search, so the parent and URLs are not consulted. The result is
        // empty when the bundle has no match.
        Enumeration<URL> resources = fBundle.getResources(name);
        return resources != null ? resources : Collections.<URL> emptyEnumeration();
    }

    /**
     * Find the resource with the specified name in the bundle.
     */
    public URL findResource(String name)
    {
        // getResource reaches this only after the parent lookup fails, and the constructor URLs
        // are not searched here.
        return fBundle.getResource(name);
    }

    public String toString()
    {
        StringBuilder rc = new StringBuilder("Bundle Classloader ");
        rc.append(fBundle.getSymbolicName());
        return rc.toString();
    }
}
