/*
 * Checks a tracer's parameter listing. The only keys allowed are name, dynamic, temporary,
 * groupName, tracerName, label, callingClass and callingMethod, and name must hold a non-empty,
 * well-formed resource name. Every key is checked before the name is examined, so a stray key is
 * reported even when name is missing.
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

public class ConditionalDynamicResourceNameValidator implements IMethodTracerValidator {

	public void IMethodTracerValidator_validateParameters(AttributeListing aParameters) throws ValidationException {

		String mResourceName = null;

		for (Iterator i = aParameters.getKeys(); i.hasNext();) {
			String key = (String) i.next();

			if (key.equals("name")) {
				mResourceName = aParameters.get(key);
			} else if (key.equals("dynamic")) {
				aParameters.get(key);
			} else if (key.equals("temporary") || key.equals("groupName") || key.equals("tracerName")
					|| key.equals("label") || key.equals("callingClass") || key.equals("callingMethod")) {
				// skip
			} else {
				// Any key outside the accepted set ends validation at once, and the message names
				// that key.
				throw new ValidationException(new FormattedLocalizableMessage(
						"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
			}
		}

		// A null name and an empty name both give the missing-name message; any other value goes
		// to the resource-name check.
		if ((mResourceName != null) && (mResourceName.length() != 0)) {
			try {
				AgentMetricPrefix.verifyValidResource(mResourceName);
			} catch (BadlyFormedNameException bfne) {
				// The resource check's own localizable message is nested as the argument of the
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
