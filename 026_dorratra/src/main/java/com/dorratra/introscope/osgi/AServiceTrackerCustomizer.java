package com.dorratra.introscope.osgi;

import com.dorratra.introscope.client.internal.ClientActivator;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.ICloseable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * To use extend this class, override addingServiceInternal.
 */
abstract public class AServiceTrackerCustomizer<S> implements ServiceTrackerCustomizer, ICloseable
{
    private final BundleContext fBundleContext;
    /**
     * Closes any tracked service references that have not already been closed.
     */
    private final CloseableTracker fCloseableTracker;

    /**
     * Constructs an <code>AServiceTrackerCustomizer</code>.
     * 
     * @param bundleContext the <code>BundleContext</code> to use to get the services, cannot be null
     */
    public AServiceTrackerCustomizer(BundleContext bundleContext)
    {
        fBundleContext = bundleContext;
        fCloseableTracker = new CloseableTracker(ClientActivator.getDefault().getModuleFeedback());
    }

    /**
     * Called by the system when a service is added.
     * 
     * @param serviceReference as passed by the system, cannot be null
     * @return the service specified by the service reference
     */
    @SuppressWarnings("all")
    public Object addingService(ServiceReference serviceReference)
    {
        // Getting the service raises this bundle's use count. The ServiceReferenceCloseable
        // tracked below is what releases it on close.
        S service = getService(serviceReference);
        addingServiceInternal(serviceReference, service);
        // If addingServiceInternal throws an exception, the following code doesn't get executed, which is a good thing.
        fCloseableTracker.addCloseable(new ServiceReferenceCloseable(fBundleContext, serviceReference));
        return service;
    }

    @SuppressWarnings("unused")
    public void modifiedService(ServiceReference serviceReference, Object service)
    {
    }

    /**
     * Does nothing, so a removed service stays in use by this bundle until close ungets it.
     */
    @SuppressWarnings("unused")
    public void removedService(ServiceReference serviceReference, Object service)
    {
    }

    /**
     * Obtains the service for the specified reference from the bundle context.
     */
    @SuppressWarnings("all")
    protected final S getService(ServiceReference serviceReference)
    {
        // Unchecked cast: a wrong type shows up as a ClassCastException where the caller uses it
        // as S. The result is null if the service was unregistered meanwhile.
        return (S)fBundleContext.getService(serviceReference);
    }

    /**
     * Called when the specified service is added.
     * 
     * @param serviceReference
     * @param service
     */
    @SuppressWarnings("all")
    abstract protected void addingServiceInternal(ServiceReference serviceReference, S service);

    /**
     * Closes all tracked service references.
     */
    public void close()
    {
        fCloseableTracker.closeAll();
    }
}
