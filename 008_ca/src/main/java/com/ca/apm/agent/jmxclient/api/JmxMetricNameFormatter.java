package com.ca.apm.agent.jmxclient.api;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

/**
 * Turns a metric name pattern ("{rootNode}|{domain}|{properties}:{attribute}" ...) into the name
 * of an MBean attribute's or operation's metric.
 */
public interface JmxMetricNameFormatter {

    String format(String metricNamePattern, String objectNamePattern, ObjectName objectName, MBeanInfo beanInfo,
        MBeanAttributeInfo atInfo, MBeanOperationInfo opInfo);
}
