/*
 * Declares one check that rejects a tracer's parameter listing by throwing ValidationException.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.validate.ValidationException;

public interface IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) 
					throws ValidationException;

}
