package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 *         <P>
 *         The URINameFormatter is a specialization of {@link com.dorratra.introscope.agent.trace.INameFormatter} that will provide additional support for the derivation of the type component of a name.
 *         </P>
 */
public interface URINameFormatter extends INameFormatter {

	/**
	 * Return the type portion of the metric name that will be used to build a resource
	 * 
	 */
	public String getType( InvocationData invocationData );

}
