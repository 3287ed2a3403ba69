/*
 * Validates stalled-method tracer parameters in two steps. It first turns a valid resource name
 * into a metric name, then runs the superclass's name-and-threshold checks.
 */
package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.validate.ValidationException;

public final class StalledMethodTracerValidator extends MetricNameAndThresholdValidator {

	private static final String kStalledMethodCountMetricName = "Stalled Method Count";

	public final void IMethodTracerValidator_validateParameters(AttributeListing aAttributes)
			throws ValidationException {

		String resourceName = aAttributes.get("name");

		// An absent or invalid resource name is left unchanged, so the superclass then judges it
		// as a metric name.
		if (resourceName != null && isValidResource(resourceName)) {
			String metricName = new StringBuilder(String.valueOf(resourceName)).append(":")
					.append(kStalledMethodCountMetricName).toString();

			// If "Backend" passes the resource check, it becomes "Backend:Stalled Method Count".
			// The passed listing itself is rewritten, so callers see the new name afterwards.
			aAttributes.put("name", metricName);
		}

		super.IMethodTracerValidator_validateParameters(aAttributes);
	}

	/**
	 * Turns the resource check's exception into a false result.
	 */
	private boolean isValidResource(String aResourceName) {
		try {
			AgentMetricPrefix.verifyValidResource(aResourceName);

			return true;
		} catch (BadlyFormedNameException bfne) {
		}
		return false;
	}
}
