/*
 * Fills the {entryPoint} placeholder of a fragment metric name from the invocation's
 * fragmentEntryPoint value, using Default when that value is absent.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

/**
 * The NameFormatter for Nodejs Fragment Tracers
 *
 */
public class NodejsFragmentNameFormatter implements INameFormatter {

	private static final String ENTRY_POINT = "{entryPoint}";
	private static final String DEFAULT = "Default";

	public NodejsFragmentNameFormatter(IAgent agent) {
	}

	/**
	 * A name without the placeholder is returned as given; the stored value is cast to String, so
	 * anything kept under fragmentEntryPoint must be a String.
	 */
	public String INameFormatter_format(String name, InvocationData invocationData) {

		String fragmentEntryPoint = (String) invocationData.get("fragmentEntryPoint");
		fragmentEntryPoint = fragmentEntryPoint != null ? fragmentEntryPoint : DEFAULT;

		String formatted = name;
		if (formatted.indexOf(ENTRY_POINT, 0) >= 0) {
			formatted = StringUtils.replace(formatted, ENTRY_POINT, fragmentEntryPoint);
		}

		return formatted;
	}

}
