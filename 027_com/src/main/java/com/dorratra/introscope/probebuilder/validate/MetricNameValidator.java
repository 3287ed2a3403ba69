/*
 * Accepts a listing whose only key is name, and requires its value to be a non-empty, well-formed
 * metric name. Each failure becomes a localized ValidationException.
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

public class MetricNameValidator implements IMethodTracerValidator {

	public void IMethodTracerValidator_validateParameters(AttributeListing aParameters) throws ValidationException {

		String mMetricName = null;

		for (Iterator i = aParameters.getKeys(); i.hasNext();) {
			String key = (String) i.next();

			if (key.equals("name")) {
				mMetricName = aParameters.get(key);
			} else {
				// Any other key fails at once, before the name is inspected.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
			}

		}

		// A null name and an empty name both give the missing-name message.
		if ((mMetricName != null) && (mMetricName.length() != 0)) {
			try {
				AgentMetric.verifyValidMetricName(mMetricName);
			} catch (BadlyFormedNameException bfne) {
				// The metric-name check's own message is nested as the argument of the
				// invalid-name message.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Invalid_Metric_Name_Error",
						bfne.ILocalizableException_getLocalizableMessage()));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Metric_Name_Error"));
		}
	}
}
