/*
 * Checks a tracer's parameter listing. The only keys allowed are name, dynamic, temporary,
 * groupName, tracerName and label, so callingClass and callingMethod are rejected here. The name
 * must be a non-empty, well-formed resource name, and the keys are checked before the name.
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

public class DynamicResourceNameValidator implements IMethodTracerValidator {

	public void IMethodTracerValidator_validateParameters(AttributeListing aParameters) throws ValidationException {

		String mResourceName = null;

		for (Iterator i = aParameters.getKeys(); i.hasNext();) {
			String key = (String) i.next();

			if (key.equals("name")) {
				mResourceName = aParameters.get(key);
			} else if (key.equals("dynamic")) {
				aParameters.get(key);
			} else if (key.equals("temporary") || key.equals("groupName") || key.equals("tracerName")
					|| key.equals("label")) {
				// skip
			} else {
				// Any other key ends validation at once, and the message names that key.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
			}
		}

		// A null name and an empty name both give the missing-name message.
		if ((mResourceName != null) && (mResourceName.length() != 0)) {
			try {
				AgentMetricPrefix.verifyValidResource(mResourceName);
			} catch (BadlyFormedNameException bfne) {
				// The failure message from the resource check is nested as the argument of the
				// invalid-name message.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error",
						bfne.ILocalizableException_getLocalizableMessage()));
			}
		} else {
			throw new ValidationException(
					new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		}
	}
}
