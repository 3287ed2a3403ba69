/*
 * Wraps a service registration so it can be closed with other closeables; close unregisters the
 * service and ignores any failure.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.util.ICloseable;

import org.osgi.framework.ServiceRegistration;

public class ServiceRegistrationCloseable implements ICloseable
{
    private final ServiceRegistration fServiceRegistration;

    public ServiceRegistrationCloseable(ServiceRegistration serviceRegistration)
    {
        fServiceRegistration = serviceRegistration;
    }

    public void close()
    {
        try
        {
            fServiceRegistration.unregister();
        }
        catch (Throwable t)
        {
        }
    }
}
