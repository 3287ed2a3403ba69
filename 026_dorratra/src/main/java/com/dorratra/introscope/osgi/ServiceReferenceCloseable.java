/*
 * Wraps one service reference so a tracker of closeables can release it: close releases the
 * service on the same context that handed it out.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.util.ICloseable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ServiceReferenceCloseable implements ICloseable
{
    private final BundleContext fBundleContext;
    private final ServiceReference fServiceReference;

    public ServiceReferenceCloseable(BundleContext bundleContext, ServiceReference serviceReference)
    {
        fBundleContext = bundleContext;
        fServiceReference = serviceReference;
    }

    /**
     * Releases one use per call, so it should be closed once for each getService call it stands
     * for.
     */
    public void close()
    {
        fBundleContext.ungetService(fServiceReference);
    }
}
