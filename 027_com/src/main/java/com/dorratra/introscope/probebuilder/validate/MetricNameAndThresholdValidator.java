/*
 * Accepts only the keys name and threshold. Name must be a non-empty, well-formed metric name, and
 * threshold must be a non-negative integer string. Keys are checked first, then the name, then the
 * threshold, so the first failure in that order is the one reported.
 */
package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Iterator;

public class MetricNameAndThresholdValidator implements IMethodTracerValidator {

	public void IMethodTracerValidator_validateParameters(AttributeListing aParameters) throws ValidationException {

		String mMetricName = null;
		String mThreshold = null;

		for (Iterator i = aParameters.getKeys(); i.hasNext();) {
			String key = (String) i.next();

			if (key.equals("name")) {
				mMetricName = aParameters.get(key);
			} else if (key.equals("threshold")) {
				mThreshold = aParameters.get(key);
			} else {
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
			}
		}

		// A null or empty name gives the missing-name message; otherwise the metric-name rules
		// decide.
		if ((mMetricName != null) && (mMetricName.length() != 0)) {
			try {
				AgentMetric.verifyValidMetricName(mMetricName);
			} catch (BadlyFormedNameException bfne) {
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Invalid_Metric_Name_Error",
						bfne.ILocalizableException_getLocalizableMessage()));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Metric_Name_Error"));
		}

		// Threshold examples: "0" and "15" pass, "-3" fails as negative, and "1.5", "abc" and the
		// out-of-int-range "3000000000" fail as not an integer.
		if ((mThreshold != null) && (mThreshold.length() != 0)) {
			try {
				int threshold = Integer.parseInt(mThreshold);

				if (0 > threshold) {
					throw new ValidationException(new FormattedLocalizableMessage(
							"Probe_Builder_Validation_Exception_Negative_Threshold_Error", String.valueOf(threshold)));
				}
			} catch (NumberFormatException nfe) {
				// Integer.parseInt failures, overflow among them, report the raw threshold text
				// because no number was produced.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Threshold_Not_An_Integer_Error", mThreshold));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Threshold_Error"));
		}
	}
}
