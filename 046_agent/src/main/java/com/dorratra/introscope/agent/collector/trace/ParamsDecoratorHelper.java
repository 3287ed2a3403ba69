package com.dorratra.introscope.agent.collector.trace;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.List;
import java.util.Map;

/**
 * Shared by both decorator tracers, so they turn keys into trace parameters the same way.
 */
public class ParamsDecoratorHelper {

	public static final String PARAM_KEYS_TRACER_PARAMTER_KEY = "paramKeys";
	public static final String PARAM_KEYS_DELIMITER = ",";

	/**
	 * This parameter callback method will decorate the trace represented by the
	 * incoming InvocationData parameter with <b>all</b> objects contained in
	 * the InvocationData that have keys from the incoming array of keys.
	 * 
	 * @param invocationData
	 *            the InvocationData containing the objects for the parameters
	 * @param componentParameters
	 *            the Map to which the parameters of this invocation step have
	 *            to be added.
	 * @param paramKeys
	 *            an array of String keys that are to be traced as parameters!
	 */
	public static void decorateWithParameters(InvocationData invocationData, Map componentParameters, String[] paramKeys) {

		// Keys that are missing from the data or map to null add nothing. An existing entry with
		// the same formatted key is overwritten.
		for (String paramKey : paramKeys) {
			Object value = invocationData.get(paramKey);
			if (value != null) {
				// The value is stored as a string, and the key gets an uppercase first letter,
				// e.g. "userId" becomes "UserId".
				componentParameters.put(formatKey(paramKey), String.valueOf(value));
			}
		}
	}

	/**
	 * wrapper for decorateWithParameters taking a List of Strings.
	 * @see ParamsDecoratorHelper#decorateWithParameters(InvocationData, Map, String[])
	 */
	public static void decorateWithParameters(InvocationData invocationData, Map componentParameters, List<String> paramKeys) {

		// toArray fills the presized array. A null list throws NullPointerException.
		final String[] keys = new String[paramKeys.size()];
		decorateWithParameters(invocationData, componentParameters, paramKeys.toArray(keys));
	}

	/**
	 * Upper-cases the first character of the key if it is lower case.
	 * @param key
	 * @return a formatted key
	 */
	private static String formatKey(String key) {

		final int len = key.length();
		// Empty keys come back unchanged. A single lowercase letter such as "x" becomes "X".
		if (len > 0) {
			char fc = key.charAt(0);
			if (Character.isLowerCase(fc)) {
				if (len > 1) {
					return Character.toUpperCase(fc) + key.substring(1);
				} else {
					return key.toUpperCase();
				}
			}
		}
		return key;
	}

}
