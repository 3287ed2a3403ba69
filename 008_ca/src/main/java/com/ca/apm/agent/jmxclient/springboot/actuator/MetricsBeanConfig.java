/*
 * Builds the polling setup for an MBean with metric-listing and metric-lookup operations.
 * getCustomConfig invokes the listing operation once to get metric names, then calls the metric
 * operation for each name with an empty tag list. Each reply becomes BeanConfigElement entries
 * stored in configMap under the operation name. Replies are parsed with Gson into MetricValue, or
 * walked as raw Maps when that fails, and both paths feed createTopConfig and createTagConfig.
 * Metrics, statistics and tags matched by the ActuatorProperties filters are dropped.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MetricsBeanConfig implements JmxCustomBeanConfig {
	private static final String TAG_KEY = "tag";
	private static final String VALUES_KEY = "values";
	private static final String AVAILABLE_TAGS_KEY = "availableTags";
	private static final String OP_METRIC = "metric";
	private static final String OP_LISTNAMES = "listNames";
	private static final String OP_LISTNAMES_KEY = "names";
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	/**
	 * When true, each tag value in a reply also gets its own elements; it starts true and the
	 * shown code never changes it.
	 */
	private boolean needTagMetrics = true;
	private static final boolean initialized = false;
	/**
	 * Handed to every value transformer, which may zero its beanCount during later polls.
	 */
	private BeanConfiguration config;

	public MetricsBeanConfig(MBeanServerConnection server, JmxNodeInfo nodeInfo, BeanConfiguration beanConfiguration) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.config = beanConfiguration;
		// Runs before any getCustomConfig call, so the skip filters consulted below are already
		// loaded.
		ActuatorProperties.initProperties();
	}

	/**
	 * Makes one pass over the operations. listNames is invoked on the spot, metric is remembered
	 * for the second stage, and getData gets a single interval-counter element with no parameters.
	 * Any exception ends the whole build and is only logged at debug level, so configMap may be
	 * left partly filled.
	 */
	@Override
	public void getCustomConfig(ObjectName name, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo beanInfo) {
		try {
			MBeanOperationInfo[] opInfos = beanInfo.getOperations();
			MBeanOperationInfo opMetric = null;
			List<String> metricNames = new ArrayList<String>();
			for (MBeanOperationInfo opInfo : opInfos) {
				if (opInfo.getName().equalsIgnoreCase(OP_LISTNAMES)) {
					// The reply is used only if it is a Map whose names entry is a List; otherwise
					// metricNames stays empty and the second stage is skipped.
					Object listNames = server.invoke(name, opInfo.getName(), new Object[] {}, new String[] {});
					if (listNames instanceof Map) {
						Object metricKeys = ((Map) listNames).get(OP_LISTNAMES_KEY);
						if (metricKeys instanceof List) {
							metricNames = (List<String>) metricKeys;
						}
					}
				}
				if (opInfo.getName().equalsIgnoreCase(OP_METRIC)) {
					opMetric = opInfo;
				}
				Set<BeanConfigElement> dataElementSet = new HashSet<BeanConfigElement>();
				if (opInfo.getName().equalsIgnoreCase("getData")) {
					BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), opInfo.getName(),
							Collections.EMPTY_LIST);
					element.setMetricName(Configuration.getDefaultSpringActuatorMetricPrefixFormat());
					element.setMetricType(MetricType.INTERVAL_COUNTER.name());
					element.setSingleValueTransfomer(false);
					dataElementSet.add(element);
					configMap.put(opInfo.getName(), dataElementSet);
				}
			}
			// Both the metric operation and at least one name are needed, and only its
			// two-parameter form (name plus tag list) is handled.
			if (opMetric != null && metricNames.size() > 0) {
				int paramsCount = opMetric.getSignature().length;
				if (paramsCount == 2) { // requiresName + tags
					Set<BeanConfigElement> metricsConfigElement = new HashSet<BeanConfigElement>();
					// Signature types are copied from the MBean info so that invoke targets the
					// declared overload.
					String[] opSig = new String[paramsCount];
					// Reused for every name; both slots are overwritten before each invoke.
					Object[] opParams = new Object[paramsCount];
					for (int i = 0; i < paramsCount; i++) {
						opSig[i] = opMetric.getSignature()[i].getType();
					}
					for (String metricName : metricNames) {
						if (ActuatorProperties.shouldSkipMetrics(metricName)) {
							continue;
						}
						opParams[0] = metricName;
						// An empty list is passed as the tags argument, so no tag filter is sent.
						opParams[1] = new ArrayList<>();// tags
						Object result = server.invoke(name, opMetric.getName(), opParams, opSig);
						String resultString = result.toString();
						// Length of the reply text from the first availableTags onwards. For
						// example, a 300-character reply whose availableTags starts at index 120
						// gives 180. If the key is missing, substring(-1) throws and the outer
						// catch ends the build.
						int tagContentLength = resultString.substring(resultString.indexOf(AVAILABLE_TAGS_KEY))
								.length();
						if (LOGGER.isTraceEnabled()) {
							LOGGER.logTraceMessage("Operation " + opMetric.getName() + "/" + metricName + " return: "
									+ resultString);
						}
						try {
							// Gson reads the reply's toString text; when that text is not valid
							// JSON, the raw object is walked instead.
							MetricValue mResult = new Gson().fromJson(resultString, MetricValue.class);
							createConfigFromJson(name, opMetric, metricsConfigElement, metricName, mResult,
									tagContentLength);
						} catch (JsonSyntaxException ex) {
							LOGGER.logDebugMessage("Can not parse using gson for : " + resultString);
							createConfigFromRawData(name, opMetric, metricsConfigElement, metricName, result,
									tagContentLength);
						}
					}
					LOGGER.logDebugMessage("Spring boot actuator custom configuration: " + metricsConfigElement);
					// Elements for all names share one set, stored under the metric operation's
					// name.
					configMap.put(opMetric.getName(), metricsConfigElement);
				}
			}
		} catch (Exception e) {
			LOGGER.logDebugMessage(
					"Got exception while creating spring boot actuator configuration for jmx server: " + nodeInfo.getHost(), e);
		}
	}

	/**
	 * Keeps the statistics that pass the filter, in reply order. It then makes one untagged
	 * element per statistic, plus one element per statistic for each tag value that passes the
	 * filter. For example, two statistics and one tag with three values give 2 + 6 = 8 elements.
	 */
	protected void createConfigFromJson(ObjectName name, MBeanOperationInfo opMetric,
			Set<BeanConfigElement> metricsConfigElement, String metricName, MetricValue result, int tagContentLength) {
		List<String> statistics = new ArrayList<String>();
		for (StatisticValue measurement : result.getMeasurements()) {
			String statistic = measurement.getStatistic();

			if (ActuatorProperties.shouldSkipStatistics(statistic)) {
				continue;
			}
			
			statistics.add(statistic);
		}
		// create top entry counters
		createTopConfig(name, opMetric, metricsConfigElement, metricName, statistics, tagContentLength);
		// create counters for tags
		if (needTagMetrics) {
			for (TagValue tag : result.getAvailableTags()) {
				String tagName = tag.getTag();
				for (String tagValue : tag.getValues()) {
					
					if (ActuatorProperties.shouldSkipTags(tagValue)) {
						continue;
					}
					
					
					createTagConfig(name, opMetric, metricsConfigElement, metricName, tagName, tagValue, statistics);
				}
			}
		}
	}

	/**
	 * Does the same on the raw reply, read as a Map with a measurements list of Maps holding
	 * statistic strings and an availableTags list of Maps holding tag and values. Entries of any
	 * other shape are skipped, and a reply that is not a Map yields nothing. Here a whole tag is
	 * dropped when its name matches the tag filter, and each value is filtered by its toString.
	 */
	protected void createConfigFromRawData(ObjectName name, MBeanOperationInfo opMetric,
			Set<BeanConfigElement> metricsConfigElement, String metricName, Object result, int tagContentLength) {
		List<String> statistics = new ArrayList<String>();
		if (result instanceof Map) {
			Object measurements = ((Map) result).get("measurements");
			if (measurements instanceof List && !((List) measurements).isEmpty()) {
				for (Object measurement : (List<Object>) measurements) {
					if (measurement instanceof Map) {
						Object statistic = ((Map) measurement).get("statistic");
						if (statistic instanceof String) {
							if(ActuatorProperties.shouldSkipStatistics((String)statistic)) {
								continue;
							}
							statistics.add((String) statistic);
						}
					}
				}
			}
			// create top entry counters
			createTopConfig(name, opMetric, metricsConfigElement, metricName, statistics, tagContentLength);
			// create counters for tags
			if (needTagMetrics) {
				Object availableTags = ((Map) result).get(AVAILABLE_TAGS_KEY);
				if (availableTags instanceof List && !((List) availableTags).isEmpty()) {
					for (Object tagItem : (List<Object>) availableTags) {
						if (tagItem instanceof Map) {
							Object tagValues = ((Map) tagItem).get(VALUES_KEY);
							String tagName = (String) ((Map) tagItem).get(TAG_KEY);
							if (tagValues instanceof List && !((List) tagValues).isEmpty()) {
								
								if(ActuatorProperties.shouldSkipTags(tagName)) {
									continue;
								}
								
								for (Object tagValue : (List<Object>) tagValues) {
									
									if(ActuatorProperties.shouldSkipTags(tagValue.toString())) {
										continue;
									}
									
									createTagConfig(name, opMetric, metricsConfigElement, metricName, tagName,
											tagValue, statistics);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each element calls the metric operation with the metric name and a single tag written as
	 * name:value. With metric jvm.memory.used, tag area, value heap and statistic VALUE, the path
	 * is prefix|jvm.memory.used|area.<heap after convertToValidMetricPath>:VALUE. All elements
	 * from one call share the same parameter list instance.
	 */
	protected void createTagConfig(ObjectName name, MBeanOperationInfo opMetric,
			Set<BeanConfigElement> metricsConfigElement, String metricName, String tagName, Object tagValue,
			List<String> statistics) {
		List<String> operationParameters;
		operationParameters = new ArrayList<String>();
		operationParameters.add(metricName); // mandatory metricName
		operationParameters.add(tagName + ":" + tagValue); // single tag with
															// tag name and
															// single value
		for (String statistic : statistics) {
			BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), opMetric.getName(),
					operationParameters);
			element.setMetricName(Configuration.getDefaultSpringActuatorMetricPrefixFormat() + "|" + metricName + "|"
					+ tagName + "." + MetricPathUtils.convertToValidMetricPath(tagValue.toString()) + ":" + statistic);
			element.setMetricType(MetricType.COUNTER.name());
			element.setStatisticType(statistic);
			// A length of -1 turns off the transformer's beanCount reset check, so tagged elements
			// never reset it.
			element.setValueSpecialTransformer(
					new MetricsBeanValueTransformer<Object>(statistic, -1, config));
			metricsConfigElement.add(element);
		}
	}

	/**
	 * Makes one untagged element per statistic, with the literal N/A as the second operation
	 * argument and a path such as prefix|http.server.requests:COUNT. Only these elements carry
	 * tagContentLength, so only they can reset beanCount.
	 */
	protected void createTopConfig(ObjectName name, MBeanOperationInfo opMetric,
			Set<BeanConfigElement> metricsConfigElement, String metricName, List<String> statistics,
			int tagContentLength) {
		List<String> operationParameters;
		operationParameters = new ArrayList<String>();
		operationParameters.add(metricName); // mandatory metricName
		operationParameters.add("N/A"); // tags are optional - skip them
		for (String statistic : statistics) {
			BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), opMetric.getName(),
					operationParameters);
			element.setMetricName(
					Configuration.getDefaultSpringActuatorMetricPrefixFormat() + "|" + metricName + ":" + statistic);
			element.setMetricType(MetricType.COUNTER.name());
			element.setStatisticType(statistic);
			element.setValueSpecialTransformer(new MetricsBeanValueTransformer<Object>(statistic, tagContentLength, config));
			metricsConfigElement.add(element);
		}
	}
}
