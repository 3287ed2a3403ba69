package com.dorratra.introscope.agent.async;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One invocation of an asynchronous component, from its push until its pop.
 */
public class AsyncComponentInstance {

	public AsyncComponent component;

	public AsyncTransactionContext.AsyncComponentInvocation info;

	public IAsyncMetricProvider metricProvider;

	public long startTime;

	public long finishTime;

	public volatile boolean stallReported;

	public volatile String errorMessage;

	/**
	 * The trace parameters the component was decorated with.
	 */
	public final Map<String, String> parameters = new ConcurrentHashMap<String, String>();

	/**
	 * @return the previous value of the parameter, or null
	 */
	public Object putParameter(String name, String value) {
		return parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}
}
