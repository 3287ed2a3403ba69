/*
 * Accepts only the keys name and threshold. Name must be a non-empty, well-formed resource name,
 * and threshold must be a non-negative integer string. Keys are checked first, then the name, then
 * the threshold, and the first failure ends validation with a localized ValidationException.
 */
package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Iterator;

public class ResourceNameAndThresholdValidator implements IMethodTracerValidator {

	public void IMethodTracerValidator_validateParameters(AttributeListing aParameters) throws ValidationException {

		String mResourceName = null;
		String mThreshold = null;

		for (Iterator i = aParameters.getKeys(); i.hasNext();) {
			String key = (String) i.next();

			if (key.equals("name")) {
				mResourceName = aParameters.get(key);
			} else if (key.equals("threshold")) {
				mThreshold = aParameters.get(key);
			} else {
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
			}
		}

		if ((mResourceName != null) && (mResourceName.length() != 0)) {
			try {
				AgentMetricPrefix.verifyValidResource(mResourceName);
			} catch (BadlyFormedNameException bfne) {
				// Here the argument of the message is the rejected resource name itself, not the
				// nested failure message.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error", mResourceName));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		}

		// Threshold examples: "0" and "20" pass, "-1" fails as negative, "2.5" and the
		// out-of-int-range "5000000000" fail as not an integer, and an empty string counts as
		// missing.
		if ((mThreshold != null) && (mThreshold.length() != 0)) {
			try {
				int threshold = Integer.parseInt(mThreshold);

				if (0 > threshold) {
					throw new ValidationException(new FormattedLocalizableMessage(
							"Probe_Builder_Validation_Exception_Negative_Threshold_Error", String.valueOf(threshold)));
				}
			} catch (NumberFormatException nfe) {
				// Parse failures report the raw text because no number was produced.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Threshold_Not_An_Integer_Error", mThreshold));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Threshold_Error"));
		}
	}
}
