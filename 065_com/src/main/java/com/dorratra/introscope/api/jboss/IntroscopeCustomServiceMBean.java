package com.dorratra.introscope.api.jboss;

import org.jboss.system.ServiceMBean;

/**
 * (INSTRUMENTATION APIs WARNING: Do not change this API class or it may be overwritten).
 * JMX MBean interface for IntroscopeCustomService.
 */
public interface IntroscopeCustomServiceMBean
  extends ServiceMBean
{
}
