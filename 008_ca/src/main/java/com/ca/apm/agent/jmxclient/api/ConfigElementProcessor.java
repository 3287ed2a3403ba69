/*
 * Keeps a class-wide set of supported attribute type names: java.lang.String, long and int. Every
 * instance shares this one set.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ConfigElementProcessor {

	private static final Set<String> SUPPORTED_TYPES = new HashSet<String>();

	/**
	 * Each construction adds the same three names to the static set. Because it is a HashSet,
	 * repeated construction adds no duplicates.
	 */
	public ConfigElementProcessor() {
		SUPPORTED_TYPES.add("java.lang.String");
		SUPPORTED_TYPES.add("long");
		SUPPORTED_TYPES.add("int");
	}

	public List<JmxAttributeOperationSubscriber> getAttributeSubscribers(
			MBeanServerConnection mbeanServer, Set<ObjectName> objectNames,
			String jmxRootNodeName, BeanConfigElement element) throws Exception {
		List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<JmxAttributeOperationSubscriber>();

		return subscribers;
	}

	private static String getMetricName(String jmxRootNodeName,
			ObjectName name, MBeanInfo beanInfo, String attribute) {
		return jmxRootNodeName + "|" + name.getDomain() + ":" + attribute;
	}

}
