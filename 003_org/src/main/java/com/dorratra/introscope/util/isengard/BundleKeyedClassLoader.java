/*
 * Maps a string key, read from a header in each OSGi bundle's manifest, to the bundle that
 * declares it, so that classes can be loaded by key and a class's key can be found from the bundle
 * that defined it. The constructor seeds the map from every bundle the context already knows, then
 * registers a listener that adds bundles as they resolve and drops them when they are uninstalled.
 * close detaches that listener, after which the map no longer follows bundle changes but lookups
 * still use the entries it holds.
 */
package com.dorratra.introscope.util.isengard;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.util.ICloseable;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * BundleKeyedClassLoader allows class loading by class loader key.
 */
public class BundleKeyedClassLoader implements IKeyedClassLoader, ICloseable
{

    /**
     * Resolved once in the constructor and used by getClassLoaderKey(Class) to find which bundle
     * defined a class.
     */
    private final PackageAdmin fPackageAdmin;

    /**
     * Key to bundle. A later bundle with the same key replaces the earlier one, and removing
     * either bundle's key drops the entry, whichever bundle it points to at the time.
     */
    private final Map<String, Bundle> fBundleKeyMap;

    /**
     * Set to null by close, so a second close does nothing.
     */
    private ICloseable fBundleListenerCloseable;

    private class ClassLoaderKeyBundleListener implements BundleListener
    {
        public void bundleChanged(BundleEvent event)
        {
            // Only UNINSTALLED and RESOLVED change the map; every other event type is ignored.
            switch (event.getType())
            {
                case BundleEvent.UNINSTALLED:
                    noticeBundleRemove(event.getBundle());
                    break;
                case BundleEvent.RESOLVED:
                    noticeBundleAdd(event.getBundle());
                    break;
            }
        }
    }

    public BundleKeyedClassLoader(final BundleContext context)
    {
        fBundleKeyMap = new HashMap<String, Bundle>();

        ServiceReference sRef = context.getServiceReference(PackageAdmin.class.getName());
        fPackageAdmin = (PackageAdmin)context.getService(sRef);

        // Bundles present before construction send no RESOLVED event to the listener registered
        // below, so they are added here.
        for (Bundle bundle : context.getBundles())
        {
            noticeBundleAdd(bundle);
        }

        final ClassLoaderKeyBundleListener listener = new ClassLoaderKeyBundleListener();
        context.addBundleListener(listener);
        // Captures the context and listener so that close can unregister without keeping either
        // one in a field.
        fBundleListenerCloseable = new ICloseable()
        {
            public void close()
            {
                try
                {
                    context.removeBundleListener(listener);
                }
                catch (IllegalStateException e)
                {
                    // the bundle context is no longer valid; nothing to remove
                }
            }
        };
    }

    public void noticeBundleRemove(Bundle bundle)
    {
        // A bundle without the header gives no key, and the map is left unchanged.
        String key = getClassLoaderKey(bundle);
        if (key != null)
        {
            fBundleKeyMap.remove(key);
        }
    }

    public void noticeBundleAdd(Bundle bundle)
    {
        String key = getClassLoaderKey(bundle);
        if (key != null)
        {
            fBundleKeyMap.put(key, bundle);
        }
    }

    /**
     * The header value is trimmed, so leading or trailing spaces in a manifest do not produce a
     * different key.
     */
    private String getClassLoaderKey(Bundle bundle)
    {
        Dictionary headerDictionary = bundle.getHeaders();
        final String key = "com-wily-Extension-Classloader-Key";
        String rawKey = (String)headerDictionary.get(key);
        return StringUtils.trim(rawKey);
    }

    /**
     * Returns null rather than throwing when no bundle holds the key; otherwise the bundle's own
     * loading decides the result.
     */
    public Class forName(String classLoaderKey, String className) throws ClassNotFoundException
    {
        Bundle bundle = fBundleKeyMap.get(classLoaderKey);

        if (bundle != null)
        {
            // For an object-array name such as "[Ljava.lang.String;", with the system property at
            // its default of true, a failed load is logged at debug level and null is returned.
            // With the property set to false, the name takes the plain path below and the
            // exception propagates.
            if (className.startsWith("[L") && 
                Boolean.valueOf(
                    System.getProperty("introscope.bundlekeyedclassloader.allowarraymodify",
                                       "true")))
            {
                Class cl = null;
                try
                {
                    cl = bundle.loadClass(className);
                }
                catch (ClassNotFoundException e)
                {
                    // A new feedback channel is created for each failure, and the message carries
                    // both the class name and the exception.
                    IModuleFeedbackChannel feedback =
                        new ApplicationFeedback("Manager", false);
                    feedback.debug(new Module("BundleKeyedClassLoader"),
                        Messages.getString("BundleKeyedClassLoader.OsgiBundleLoaderError_Log",
                                           className, e));
                }    
                return cl;
            }
            
            return bundle.loadClass(className);
        }
        else
        {
            return null;
        }
    }

    public String getClassLoaderKey(Class clazz)
    {
        // A class that no bundle defined yields a null key.
        Bundle bundle = fPackageAdmin.getBundle(clazz);
        if (bundle != null)
        {
            return getClassLoaderKey(bundle);
        }
        else
        {
            return null;
        }
    }

    /**
     * Only detaches the listener; the map keeps its entries.
     */
    public void close()
    {
        if (fBundleListenerCloseable != null)
        {
            fBundleListenerCloseable.close();
            fBundleListenerCloseable = null;
        }
    }
}
