/*
 * Builds boolean metrics that poll isPaused for each endpoint an MBean reports. getCustomConfig
 * invokes listEndpoints, then makes one element per endpoint that calls isPaused with that
 * endpoint as its only parameter. Each metric name comes from the configured prefix format, with
 * {operationParameter} replaced by the endpoint. All elements go into one set stored under
 * isPaused, and failures are logged as errors naming the MBean.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class WebsphereBeanConfig implements JmxCustomBeanConfig {

	private static final String OP_LISTENDPOINTS = "listEndpoints";
	private static final String OP_IS_PAUSED = "isPaused";
	private static final String OPERATION_PARAMETER_KEY = "{operationParameter}";

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;

	public WebsphereBeanConfig(MBeanServerConnection server) {
		this.server = server;
	}

	@Override
	public void getCustomConfig(ObjectName name, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo beanInfo) {
		try {
			MBeanOperationInfo[] opInfos = beanInfo.getOperations();
			List<String> endPoints = new ArrayList<String>();
			for (MBeanOperationInfo opInfo : opInfos) {
				if (opInfo.getName().equalsIgnoreCase(OP_LISTENDPOINTS)) {
					// Invoked with no arguments, and only a List reply is used.
					Object listNames = server.invoke(name, opInfo.getName(), new Object[] {}, new String[] {});
					if (listNames instanceof List) {
						endPoints = (List<String>) listNames;
					}
				}
				// Runs for every operation after listEndpoints is seen, so each later operation
				// rebuilds the same set and replaces the entry under isPaused. Before that point
				// the list is empty and nothing is added.
				if (opInfo != null && endPoints.size() > 0) {
					Set<BeanConfigElement> dataElementSet = new HashSet<BeanConfigElement>();
					for (String endPoint : endPoints) {
						// Elements start with no parameters; the endpoint is set as the single
						// parameter just below.
						BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), OP_IS_PAUSED,
								Collections.EMPTY_LIST);
						String metricName = Configuration.getDefaultWebsphereMetricPrefixFormat();	
						
						element.setMetricType(MetricType.BOOLEAN.name());
						element.setSingleValueTransfomer(true);
						
						element.setOperationParameters(Arrays.asList(endPoint));
						
						dataElementSet.add(element);
						
						// For example, a format ending |{operationParameter}|Paused with endpoint
						// orders gives ...|orders|Paused. A format without the placeholder gives
						// every endpoint the same name.
						int index = metricName.indexOf(OPERATION_PARAMETER_KEY);
						if(index != -1) {
							metricName = StringUtils.replace(metricName, OPERATION_PARAMETER_KEY, endPoint);
						}
						
						element.setMetricName(metricName);
						
					}
					configMap.put(OP_IS_PAUSED, dataElementSet);
					
				}
			}

		} catch (Exception e) {
			// Only the MBean name is logged; the stack trace goes to standard error, and configMap
			// keeps whatever was put before the failure.
			LOGGER.logError("Error retrieveing data for Object - " + name.getCanonicalName());
			e.printStackTrace();
		}

	}

}
