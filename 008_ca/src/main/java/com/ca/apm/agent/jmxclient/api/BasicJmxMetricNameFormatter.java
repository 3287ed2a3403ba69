/*
 * Builds a metric name by filling a pattern's brace placeholders with values from the node, the
 * MBean and an optional attribute or operation. It first collects every placeholder value into one
 * map and then replaces each placeholder that occurs in the pattern. Most values pass through the
 * metric-separator substitution before use. Placeholders with no value, such as {attribute} when
 * no attribute info is given, stay in the result as literal text.
 */
package com.ca.apm.agent.jmxclient.api;

import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public class BasicJmxMetricNameFormatter implements JmxMetricNameFormatter {

	private static final String KEY_FORMAT = "{%s}";
	private final JmxNodeInfo nodeInfo;

	public BasicJmxMetricNameFormatter(JmxNodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	@Override
	public String format(String metricNamePattern, String objectNamePattern,
			ObjectName objectName, MBeanInfo beanInfo,
			MBeanAttributeInfo atInfo, MBeanOperationInfo opInfo) {

		// The built-in placeholders go in first. {rootNode} is the only one that is not passed
		// through replaceForbiddenChars.
		Map<String, String> values = new HashMap<String, String>();
		values.put("{rootNode}", nodeInfo.getMetricRoot());
		values.put("{componentName}",
				replaceForbiddenChars(nodeInfo.getSystemName()));
		values.put("{host}", replaceForbiddenChars(nodeInfo.getHost()));
		values.put("{port}",
				replaceForbiddenChars(String.valueOf(nodeInfo.getPort())));
		values.put("{domain}", replaceForbiddenChars(objectName.getDomain()));
		values.put("{className}", replaceForbiddenChars(beanInfo.getClassName()));

		if (atInfo != null) {
			values.put("{attribute}", replaceForbiddenChars(atInfo.getName()));
			values.put("{attributeType}",
					replaceForbiddenChars(atInfo.getType()));
		}

		if (opInfo != null) {
			values.put("{operation}", replaceForbiddenChars(opInfo.getName()));
			values.put("{operationReturnType}",
					replaceForbiddenChars(opInfo.getReturnType()));
		}

		// Support for replacing MBean object properties in the metric name.
		StringBuilder propBuilder = new StringBuilder();
		// Properties are sorted by key so that {properties} is the same for equal ObjectNames. For
		// example, java.lang:type=Memory,name=Heap gives name=Heap|type=Memory.
		TreeSet<Map.Entry<String, String>> tree = new TreeSet<Map.Entry<String, String>>(
				new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> o1,
							Map.Entry<String, String> o2) {
						return o1.getKey().compareTo(o2.getKey());
					}
				});
		tree.addAll(objectName.getKeyPropertyList().entrySet());
		for (Iterator<Map.Entry<String, String>> it = tree.iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			String formattedKey = String.format(KEY_FORMAT, entry.getKey());
			// There is a chance that formattedKey could be already present in
			// the values so we should not overwrite it
			if (!values.containsKey(formattedKey)) {
				values.put(formattedKey, entry.getValue());
			}
			propBuilder.append(replaceForbiddenChars(entry.getKey()) + "="
					+ replaceForbiddenChars(entry.getValue()));
			if (it.hasNext()) {
				propBuilder.append("|");
			}
		}
		values.put("{properties}", propBuilder.toString());

		// The map is a HashMap, so placeholders are replaced in no fixed order. A placeholder that
		// never appears in the pattern causes no string copy.
		for (Map.Entry<String, String> entry : values.entrySet()) {

			String key = entry.getKey();
			int index = metricNamePattern.indexOf(key);
			// to prevent unnecessary allocations.
			if (index != -1) {
				metricNamePattern = StringUtils.replace(metricNamePattern, key,
						entry.getValue());
			}
		}
		return metricNamePattern;
	}

	/**
	 * Null is returned unchanged. This allows getters such as getType or getClassName that return
	 * null.
	 */
	private String replaceForbiddenChars(String value) {
		return value != null ? MetricNameUtils
				.substituteMetricSeparatorChars(value) : value;
	}

}
