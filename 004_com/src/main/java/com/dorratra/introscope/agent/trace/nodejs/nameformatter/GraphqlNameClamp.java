/*
 * Limits how many distinct GraphQL query names each operation may report as separate metrics. A
 * static map keyed by operation remembers the queries already seen; once an operation holds as
 * many queries as the hot-property clamp allows, further new queries are renamed to Default and
 * the original path is saved in the invocation data. init registers the property; the clamp value
 * is 0 until its set callback runs, which limits each operation to its first query.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphqlNameClamp {
	/**
	 * Operation key to its recorded query names; a plain HashMap, so it is read and changed only
	 * inside the synchronized buildFlowNameClampValidation.
	 */
	private static final Map<String, CopyOnWriteArrayList<String>> graphqlNames = new HashMap<>();
	public static final String METRIC_SPLITTER = "\\|";
	public static final String ACTUAL_PATH = "Actual Path";
	public static final String DEFAULT_NAME = "Default";
	public static final String RESOURCE_SEPARATOR = "|";
	public static final String GRAPHQL_CLAMP_HOTPROPERTY_KEY = "introscope.agent.graphql.clamp";
	public static final int GRAPHQL_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 20;
	public static final Module MODULE = new Module("GraphQL");

	private static IAgent fAgent;
	private static boolean initialized = false;
	private static int graphqlClampValue;

	private GraphqlNameClamp() {
	}

	/**
	 * Registers the hot property on the first call only; later calls just replace fAgent.
	 */
	public static void init(IAgent agent) {
		fAgent = agent;
		if (!initialized) {
			initialize();
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty flowNameClampProperty = new IntegerConfigurationProperty(
				GRAPHQL_CLAMP_HOTPROPERTY_KEY, GRAPHQL_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
				"Metric clamp for number of queries in each operation for GraphQL", "", true, true,
				fAgent.IAgent_getModuleFeedback(), MODULE, fAgent.IAgent_getStringLocalizer()) {
			// Hot-property callback: the new value is cast to Integer and becomes the clamp read
			// by graphqlClampingRequired.
			@Override
			public void set(Object newIndexClampValue) {
				graphqlClampValue = (Integer) newIndexClampValue;
			}
		};
		configManager.add(flowNameClampProperty, true);
		initialized = true;
	}

	public static synchronized String buildFlowNameClampValidation(String flowMetric, IModuleFeedbackChannel feedback,
			InvocationData data) {

		// The flow metric needs at least four '|'-separated parts or indexing throws. Parts 0 and
		// 2 are joined with no separator to form the operation key and part 3 is the query, so
		// "A|B|C|D" gives key "AC" and query "D".
		String operationName = flowMetric.split(METRIC_SPLITTER)[0] + flowMetric.split(METRIC_SPLITTER)[2];
		String queryName = flowMetric.split(METRIC_SPLITTER)[3];
		// A query already recorded passes through unchanged; the first query of an unseen
		// operation is always recorded, with no clamp check.
		if (graphqlNames.containsKey(operationName) && graphqlNames.get(operationName).contains(queryName))
			return flowMetric;
		else if (graphqlNames.containsKey(operationName)) {
			if (graphqlClampingRequired(feedback, operationName)) {
				// Only the first clamped path is kept as Actual Path, so a later rename in the
				// same invocation does not overwrite it.
				if (null == data.get(ACTUAL_PATH)) {
					data.put(ACTUAL_PATH, flowMetric);
				}
				return NodeExtensionUtils.replaceNthElement(flowMetric, 3, DEFAULT_NAME);
			} else {
				graphqlNames.get(operationName).add(queryName);
			}
		} else {
			graphqlNames.put(operationName, (new CopyOnWriteArrayList<>(Arrays.asList(queryName))));
		}
		return flowMetric;
	}

	/**
	 * A negative clamp disables clamping. With the default 20, clampValue is 19: when 19 queries
	 * are stored the warning is logged and the 20th is still added; from 20 stored queries on,
	 * every new query is clamped.
	 */
	private static boolean graphqlClampingRequired(IModuleFeedbackChannel feedback, String operationName) {
		if (graphqlClampValue >= 0) {
			int operationCount = graphqlNames.get(operationName).size();
			int clampValue = graphqlClampValue - 1;
			if (operationCount == clampValue) {
				feedback.warn("FlowName metric clamp of " + graphqlClampValue
						+ " reached, metrics for new queues will not be created. All new queues will be reported under default node. If you wish to increase the clamp value, change the property -"
						+ GRAPHQL_CLAMP_HOTPROPERTY_KEY);
			} else if (operationCount > clampValue) {
				return true;
			}

		}
		return false;
	}

}
