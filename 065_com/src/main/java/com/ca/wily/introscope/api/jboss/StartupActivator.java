/*
 * This JBoss MSC activator creates a fresh IntroscopeCustomService on each activate call. It
 * installs that service under the two-part service name IntroscopeCustomService.IntroscopeService.
 */
package com.ca.wily.introscope.api.jboss;

import org.jboss.msc.service.ServiceActivator;
import org.jboss.msc.service.ServiceActivatorContext;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ServiceRegistryException;

public class StartupActivator implements ServiceActivator {
   private static final ServiceName SERVICE_NAME = ServiceName.of("IntroscopeCustomService", "IntroscopeService");
   public void activate(ServiceActivatorContext sac) throws ServiceRegistryException {
         IntroscopeCustomService service = new IntroscopeCustomService();
         sac.getServiceTarget().addService(SERVICE_NAME, service).install();
   }
}
