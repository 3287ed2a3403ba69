/*
 * Static helpers that register and look up OSGi services scoped to one PostOffice hub and a
 * location string. Registrations carry properties built by getServiceRegistrationProperties: the
 * hub's identity hash, the hub name and the location. Lookups build a matching LDAP filter with
 * getServiceFilter, so a service is only found with the same hub object, interface and location.
 * getBundleContext resolves the context of the bundle that owns a class and falls back to the
 * client activator's context.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.introscope.client.internal.ClientActivator;
import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Provides utilities for dealing with Bundles
 * <p>
 * Service properties for Postoffice registrations
 * <ul>
 * <li>{@link #PO_HUB_ID}
 * <li>{@link #PO_HUB_NAME}
 * <li>{@link #LOCATION}
 * </ul>
 * </p>
 */
public class BundleUtilities
{
    /**
     * Property keys written at registration and read back by the filters below; the filter and
     * property code must use the same keys.
     */
    private final static String PO_HUB_NAME = "postOfficeHubName"; //$NON-NLS-1$
    private final static String PO_HUB_ID = "postOfficeHubId"; //$NON-NLS-1$
    private final static String LOCATION = "location"; //$NON-NLS-1$
    /**
     * Location used by every overload that does not take one explicitly.
     */
    public final static String DEFAULT_SERVICE_LOCATION_VALUE = "DEFAULT_LOCATION"; //$NON-NLS-1$

    private BundleUtilities()
    {
    }

    /**
     * @param clazz must be an interface supported by the service type.
     * @return filter matching services registered under this interface
     */
    public static String getServiceFilter(Class clazz)
    {
        // Example: for an interface com.x.IFoo this yields (objectClass=com.x.IFoo).
        String sName = org.osgi.framework.Constants.OBJECTCLASS;
        String filter = MessageFormat.format("({0}={1})", sName, clazz.getName()); //$NON-NLS-1$
        return filter;
    }

    public static String getServiceFilter(Class clazz, String location, PostOffice po)
    {
        String sName = org.osgi.framework.Constants.OBJECTCLASS;
        // The hub id is passed as a string so MessageFormat does not insert grouping separators;
        // for example, an identity hash of 123456789 must appear as 123456789, not 123,456,789, to
        // equal the registered property. Example result:
        // (&(objectClass=com.x.IFoo)(postOfficeHubId=123456789)(location=DEFAULT_LOCATION)).
        String filter = MessageFormat.format("(&({0}={1})({2}={3})({4}={5}))", //$NON-NLS-1$
            new Object[] { sName, clazz.getName(), PO_HUB_ID, Long.toString(System.identityHashCode(po.getPostOfficeHub())), LOCATION,
                    location });
        return filter;
    }

    public static String getAllPostOfficeServicesFilter(PostOffice po)
    {
        // A null PostOffice is allowed here: System.identityHashCode(null) is 0, so the filter
        // then matches registrations whose hub id property is 0.
        String filter = MessageFormat.format("({0}={1})", //$NON-NLS-1$
            new Object[] { PO_HUB_ID, Long.toString(System.identityHashCode(po != null ? po.getPostOfficeHub() : null)) });
        return filter;
    }

    /**
     * Logs service registrations still present for the supplied postoffice. Should always return 0.
     * 
     * @param bc the BundleContext to search
     * @param po the PostOffice whose registrations are checked
     * @return number of stale service registrations
     * @throws InvalidSyntaxException
     */
    public static int closeAllPostOfficeServices(BundleContext bc, PostOffice po) throws InvalidSyntaxException
    {
        // The method only logs the registrations that remain for the hub and returns their count;
        // it unregisters nothing.
        Filter filter = bc.createFilter(getAllPostOfficeServicesFilter(po));
        ServiceTracker st = new ServiceTracker(bc, filter, null);
        try
        {
            st.open();
            ServiceReference[] serviceReferences = st.getServiceReferences();
            // The tracker returns null rather than an empty array when nothing matches, which is
            // the 0 result below.
            if (serviceReferences != null)
            {
                for (ServiceReference serviceReference : serviceReferences)
                {
                    String msg = Messages.getString("BundleUtilities.POServiceRegistrationError_Log", serviceReference.toString()); //$NON-NLS-1$
                    po.getFeedbackChannel().debug(msg);
                }
                assert (serviceReferences.length == 0);
                return serviceReferences.length;
            }
            return 0;
        }
        finally
        {
            st.close();
        }
    }

    /**
     * Obtains the local service at the default location.
     */
    public static <T> T getLocalServiceSafe(BundleContext bc, PostOffice po, Class<T> clazz)
    {
        // Both safe overloads turn every checked failure into UnexpectedExceptionError.
        return getLocalServiceSafe(bc, po, clazz, DEFAULT_SERVICE_LOCATION_VALUE);
    }

    /**
     * Obtains the local service at the specified location.
     */
    public static <T> T getLocalServiceSafe(BundleContext bc, PostOffice po, Class<T> clazz, String location)
    {
        try
        {
            return getLocalService(bc, po, clazz, location);
        }
        catch (Exception e)
        {
            throw new UnexpectedExceptionError(e);
        }
    }

    public static <T> T getLocalService(BundleContext bc, PostOffice po, Class<T> clazz) throws LocalServiceNotFoundException
    {
        return getLocalService(bc, po, clazz, DEFAULT_SERVICE_LOCATION_VALUE);
    }

    public static <T> T getLocalService(BundleContext bc, PostOffice po, Class<T> clazz, String location) throws LocalServiceNotFoundException
    {
        assert location != "";

        String filterStr = getServiceFilter(clazz, location, po);
        Filter filter;
        try
        {
            filter = bc.createFilter(filterStr);
        }
        catch (InvalidSyntaxException e)
        {
            // should never happen, since the filter string is constructed internally.
            throw new UnexpectedExceptionError(e);
        }

        // Declared outside the try block so the finally block can close it, and null-checked there
        // because the constructor may throw before assignment.
        ServiceTracker st = null;
        try
        {
            st = new ServiceTracker(bc, filter, null);
            // The tracker exists only for this one lookup and is closed in finally after the
            // service is read.
            st.open();

            @SuppressWarnings("unchecked")
            T service = (T)st.getService();
            // A missing service becomes a checked LocalServiceNotFoundException instead of a null
            // return; createLocalService relies on this.
            if (service == null)
            {
                throw new LocalServiceNotFoundException(Messages.getString("BundleUtilities.ServiceNotFoundError_Log", clazz.getName())); //$NON-NLS-1$
            }
            return service;
        }
        finally
        {
            if (st != null)
            {
                st.close();
            }
        }
    }

    /**
     * @param po
     * @return properties for registering a Postoffice
     */
    public static Dictionary getServiceRegistrationProperties(PostOffice po, String location)
    {
        assert (location != null);
        @SuppressWarnings("unchecked")
        Dictionary props = new Hashtable();
        // Computed the same way as in the filters, so a registration made with one hub object is
        // found again only through that same hub object.
        props.put(PO_HUB_ID, Long.toString(System.identityHashCode(po.getPostOfficeHub())));
        props.put(PO_HUB_NAME, po.getPostOfficeHub().getHubName());
        props.put(LOCATION, location);
        // Sets the standard service vendor property to a fixed string.
        props.put(org.osgi.framework.Constants.SERVICE_VENDOR, "CA");
        return props;
    }

    public static <T> ServiceRegistration createLocalServiceSafe(BundleContext bc, PostOffice po, Class<T> clazz, T service)
    {
        return createLocalServiceSafe(bc, po, clazz, DEFAULT_SERVICE_LOCATION_VALUE, service);
    }

    public static <T> ServiceRegistration createLocalServiceSafe(BundleContext bc, PostOffice po, Class<T> clazz, String location,
            T service)
    {
        try
        {
            return createLocalService(bc, po, clazz, location, service);
        }
        catch (Exception e)
        {
            throw new UnexpectedExceptionError(e);
        }
    }

    public static <T> ServiceRegistration createLocalService(BundleContext bc, PostOffice postOffice, Class<T> clazz, T service)
            throws LocalServiceAlreadyExistsException
    {
        return createLocalService(bc, postOffice, clazz, DEFAULT_SERVICE_LOCATION_VALUE, service);
    }

    public static <T> ServiceRegistration createLocalService(BundleContext bc, PostOffice postOffice, Class<T> clazz, String location, T service)
            throws LocalServiceAlreadyExistsException
    {
        try
        {
            // Existence is tested by lookup: if a service is found, AlreadyExists is thrown and
            // bypasses the catch below, since only NotFound is caught.
            getLocalService(bc, postOffice, clazz, location);
            throw new LocalServiceAlreadyExistsException(Messages.getString("BundleUtilities.ServiceExistsMsg_Log", clazz.getName())); //$NON-NLS-1$
        }
        catch (LocalServiceNotFoundException lsnfe)
        {
            Dictionary props = getServiceRegistrationProperties(postOffice, location);
            String className = clazz.getName();
            // Registered under the class name, so the framework's objectClass property matches the
            // interface part of getServiceFilter.
            return bc.registerService(className, service, props);
        }
    }

    public static Bundle getBundle(Class clazz)
    {
        return ClientActivator.getDefault().getBundle(clazz);
    }

    public static BundleContext getBundleContext(Class clazz)
    {
        Bundle bundle = getBundle(clazz);

        // Each failure path below logs and returns the client activator's context, so callers
        // never receive null from this method.
        if (bundle == null)
        {
            // Rather than returning null, log the problem and fall back to the client bundle's context.
            {
                ClientActivator.getDefault().getModuleFeedback().debug(Messages.getString("BundleUtilities.OwningBundleError_Log")); //$NON-NLS-1$
            }

            return ClientActivator.getDefault().getBundleContext();
        }

        // A bundle's context is only available while it is starting, active or stopping, so a
        // bundle that is merely resolved is started first.
        if (bundle.getState() == Bundle.RESOLVED)
        {
            try
            {
                bundle.start();
            }
            catch (BundleException be)
            {
                {
                    ClientActivator.getDefault().getModuleFeedback().debug(Messages.getString("BundleUtilities.OwningBundleError_Log")); //$NON-NLS-1$
                    ClientActivator.getDefault().getModuleFeedback().debug(be);
                }

                return ClientActivator.getDefault().getBundleContext();
            }
        }
        // Can still be null, for example for a bundle in a state other than resolved that was
        // never started, which the next check covers.
        BundleContext containg = bundle.getBundleContext();

        if (containg == null)
        {
            {
                ClientActivator.getDefault().getModuleFeedback().debug(Messages.getString("BundleUtilities.OwningBundleError_Log"));
            }

            // Something that won't be null.
            return ClientActivator.getDefault().getBundleContext();
        }

        return containg;
    }
}
