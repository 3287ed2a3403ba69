package com.dorratra.util.extension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * Loads classes and resources from an InMemoryJarFile, after asking its parent. Like the loaders
 * of extension jars, it grants its classes every permission.
 */
public class InMemoryJarClassLoader extends ClassLoader
{
    private static final String kProtocol = "inmemoryjar";

    private final InMemoryJarFile fJarFile;
    private final ProtectionDomain fProtectionDomain;
    private final URLStreamHandler fHandler = new URLStreamHandler() {
        protected URLConnection openConnection(URL url) throws IOException
        {
            final byte[] content = fJarFile.getEntry(url.getPath().substring(1));
            if (content == null)
            {
                throw new IOException("No in-memory jar entry " + url.getPath());
            }
            return new URLConnection(url) {
                public void connect()
                {
                }

                public InputStream getInputStream()
                {
                    return new ByteArrayInputStream(content);
                }
            };
        }
    };

    public InMemoryJarClassLoader(ClassLoader parent, InMemoryJarFile jarFile)
    {
        super(parent);
        fJarFile = jarFile;
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        fProtectionDomain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), permissions, this, null);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        byte[] content = fJarFile.getEntry(name.replace('.', '/') + ".class");
        if (content == null)
        {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, content, 0, content.length, fProtectionDomain);
    }

    @Override
    protected URL findResource(String name)
    {
        if (fJarFile.getEntry(name) == null)
        {
            return null;
        }
        try
        {
            return new URL(kProtocol, null, -1, "/" + name, fHandler);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
