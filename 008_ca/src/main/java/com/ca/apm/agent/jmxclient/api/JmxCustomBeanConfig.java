package com.ca.apm.agent.jmxclient.api;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Builds the configuration of an MBean that needs its own rules (Spring Boot's metrics endpoint,
 * WebSphere's endpoint control): adds its elements, by attribute or operation name, to the map.
 */
public interface JmxCustomBeanConfig {

    void getCustomConfig(ObjectName name, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo beanInfo);
}
