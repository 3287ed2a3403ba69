/*
 * Base OSGi activator that subclasses extend to get shared lifecycle handling. start stores the
 * bundle context, opens trackers for the feedback and localization services and takes one snapshot
 * of each, then publishes the instance through the static default. stop runs the subclass teardown
 * hook, closes every object registered through addCloseable, closes both trackers and clears the
 * static default. The local-service helpers pass the stored context to BundleUtilities, so they
 * only work between start and stop.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.localizationservice.ILocalizationService;
import com.dorratra.osgi.service.log.IModuleFeedbackService;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

abstract public class ABundleActivator implements BundleActivator
{

    private BundleContext fBundleContext;
    /**
     * Closed in insertion order during stop and then emptied; access is guarded by the instance
     * lock through addCloseable and closeCloseables.
     */
    private final Collection<ICloseable> fCloseables = new ArrayList<ICloseable>();
    private ServiceTracker fLogServiceTracker;
    private IModuleFeedbackChannel fModuleFeedback;
    private ILocalizationService fLocalizationService;
    private ServiceTracker fLocalizationServiceTracker;
    private String fApplicationName;

    /**
     * One field shared by every subclass: it holds whichever activator finished start last, and
     * any activator's stop sets it back to null.
     */
    protected static ABundleActivator fActivator;
    public ABundleActivator()
    {
    }

    /**
     * Use only one of the two constructors
     * @param applicationName
     */
    public ABundleActivator(String applicationName)
    {
        // With the no-argument constructor this stays null, and null is what start passes to
        // setGlobalApplicationName.
        fApplicationName = applicationName;
    }

    public static ABundleActivator getDefault()
    {
        return fActivator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        fBundleContext = context;

        // create ModuleFeedback object
        fLogServiceTracker = new ServiceTracker(getBundleContext(), IModuleFeedbackService.class.getName(), null);
        // The tracker must be opened before getService, otherwise it tracks nothing and the lookup
        // cannot find a service.
        fLogServiceTracker.open();
        // getService returns null when no feedback service is registered at this moment, and
        // getModuleFeedback then keeps returning null.
        IModuleFeedbackService moduleFeedbackService = (IModuleFeedbackService)fLogServiceTracker.getService();
        if (moduleFeedbackService != null)
        {
            moduleFeedbackService.setGlobalApplicationName(fApplicationName);
            fModuleFeedback = (IModuleFeedbackChannel)moduleFeedbackService;
        }

        fLocalizationServiceTracker = new ServiceTracker(getBundleContext(), ILocalizationService.class.getName(), null);
        fLocalizationServiceTracker.open();
        // A one-time snapshot: a localization service registered after start is never picked up,
        // and getLocalizationService returns null if none existed at that point.
        fLocalizationService = (ILocalizationService)fLocalizationServiceTracker.getService();

        // Assigned last, so getDefault returns null until both trackers are set up.
        fActivator = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        // teardown runs first so overrides can still reach getBundleContext and the services
        // before anything is released.
        teardown();
        fBundleContext = null;
        // If one close throws, the exception leaves stop early, so later closeables, both trackers
        // and the static default stay as they were.
        closeCloseables();
        if (fLogServiceTracker != null)
        {
            fLogServiceTracker.close();
            fLogServiceTracker = null;
        }
        if (fLocalizationServiceTracker != null)
        {
            fLocalizationServiceTracker.close();
            fLocalizationServiceTracker = null;
        }

        fActivator = null;
    }

    /**
     * Adds closeable to list of objects to close when activator is stopped
     * 
     * @param <C>
     * @param closeable
     * @return closable
     */
    protected synchronized <C extends ICloseable> C addCloseable(C closeable)
    {
        fCloseables.add(closeable);
        return closeable;
    }

    /**
     * Closes all objects in fCloseables and clears the collection.
     */
    private synchronized void closeCloseables()
    {
        // Iteration follows ArrayList order, so objects are closed in the order they were added.
        for (ICloseable c : fCloseables)
        {
            c.close();
        }
        fCloseables.clear();
    }

    /**
     * Called from stop(BundleContext) before BundleActivator context is set to null Subclasses may override
     */
    protected void teardown()
    {
    };

    public final BundleContext getBundleContext()
    {
        return fBundleContext;
    }

    public final IModuleFeedbackChannel getModuleFeedback()
    {
        return fModuleFeedback;
    }

    public final ILocalizationService getLocalizationService()
    {
        return fLocalizationService;
    }

    public <T> T getLocalServiceSafe(PostOffice po, Class<T> clazz)
    {
        // Delegates with the context captured in start; called before start or after stop it
        // passes null.
        return BundleUtilities.getLocalServiceSafe(fBundleContext, po, clazz);
    }

    public <T> T getLocalService(PostOffice po, Class<T> clazz) throws LocalServiceNotFoundException
    {
        return BundleUtilities.getLocalService(fBundleContext, po, clazz);
    }

    public <T> ServiceRegistration createLocalServiceSafe(PostOffice postOffice, Class<T> clazz, T service)
    {
        try
        {
            return createLocalService(postOffice, clazz, service);
        }
        catch (Exception e)
        {
            // Any failure, including LocalServiceAlreadyExistsException, is rethrown wrapped in
            // UnexpectedExceptionError, which callers need not declare.
            throw new UnexpectedExceptionError(e);
        }
    }

    public <T> ServiceRegistration createLocalService(PostOffice postOffice, Class<T> clazz, T service)
        throws LocalServiceAlreadyExistsException
    {
        return BundleUtilities.createLocalService(fBundleContext, postOffice, clazz, service);
    }
}
