/*
 * Hands the bundle's subclass the registered IUserInterfaceServices. start installs a service
 * listener filtered to that interface, then replays each reference already registered as a
 * synthetic REGISTERED event. Each registration stores the service, calls the abstract hook, and
 * queues a ServiceReferenceCloseable through addCloseable. stop only delegates to the base
 * activator.
 */
package com.dorratra.introscope.console.thornhill.extension;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.osgi.ABundleActivator;
import com.dorratra.introscope.osgi.BundleUtilities;
import com.dorratra.introscope.osgi.ServiceReferenceCloseable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This class has been deprecated.
 */
@Deprecated
public abstract class AConsoleBundleActivator extends ABundleActivator
{
   /**
    * Holds the service from the most recent registration event. It is overwritten if several
    * arrive and is not cleared when a service goes away, because non-REGISTERED events are
    * ignored.
    */
   private IUserInterfaceServices fUserInterfaceServices;

   public void start(BundleContext context) throws Exception
   {
      super.start(context);
      
      // Once the user interface services are registered, hand them to the subclass
      ServiceListener listener = new ServiceListener()
      {
         @Override
         public void serviceChanged(ServiceEvent event)
         {
            if (event.getType() == ServiceEvent.REGISTERED)
            {
                ServiceReference uiServiceReference = event.getServiceReference();
                fUserInterfaceServices = (IUserInterfaceServices) context.getService(uiServiceReference);
                // The field is assigned before the hook runs, so a subclass calling
                // getUserInterfaceServices from inside the hook sees the new service.
                noticeUserInterfaceServicesStarted(context, fUserInterfaceServices);
                // The reference obtained by getService is wrapped so that the base activator's
                // closeable list can release it later.
                addCloseable(new ServiceReferenceCloseable(context, uiServiceReference));
            }
         }
      };
      
      // Services registered before this call raise no event, so those already present are
      // looked up and handed to the listener as registrations.
      context.addServiceListener(listener, BundleUtilities.getServiceFilter(IUserInterfaceServices.class));
      ServiceReference[] existing = context.getServiceReferences((String) null, BundleUtilities.getServiceFilter(IUserInterfaceServices.class));
      // getServiceReferences returns null, not an empty array, when nothing matches.
      if (existing != null)
      {
         for (ServiceReference reference : existing)
         {
            listener.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, reference));
         }
      }
   }

   public void stop(BundleContext context) throws Exception
   {
      super.stop(context);
   }
   
   /**
    * Called once per registration seen, including replayed ones, so it may run more than once per
    * bundle start.
    */
   protected abstract void noticeUserInterfaceServicesStarted(BundleContext context, IUserInterfaceServices services);
   
   public IUserInterfaceServices getUserInterfaceServices()
   {
      return fUserInterfaceServices;
   }
}
