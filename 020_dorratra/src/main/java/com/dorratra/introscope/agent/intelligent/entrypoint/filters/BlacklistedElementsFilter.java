/*
 * Truncates an index-aware stack trace at the first frame that the intelligent instrumentation
 * service reports in the rejected frontend-candidate state. The constructor fetches that service
 * from the agent once. With no agent or no service, nothing counts as rejected and the whole trace
 * comes back as a copy.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.filters;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;

import java.util.Arrays;

public class BlacklistedElementsFilter extends AbstractStackTraceFilter implements StackTraceFilter {

	/**
	 * Stays null when the constructor gets a null agent, which turns off all rejection checks.
	 */
	private IIntelligentInstrumentationTracerHelper insHelper;

	public BlacklistedElementsFilter(IAgent agent) {
		if (agent != null) {
			insHelper = agent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
		}
	}

	@Override
	public IndexAwareTraceElement[] filter(IndexAwareTraceElement[] traceElements) {
		IndexAwareTraceElement[] includedElements = null;
		IndexAwareTraceElement element = null;
		// Expects a non-null array; an empty one yields an empty copy.
		int size = traceElements.length;
		int fromIndex = 0, toIndex = size;
		for (int i = 0; i < size; i++) {
			element = traceElements[i];
			boolean isBlacklisted = isBlacklisted(element);
			if (isBlacklisted) {
				if (Logger.isTraceEnabled()) {
					Logger.logTraceMessage("Found blacklisted trace element: " + element);
				}
				// The first rejected frame and everything after it are dropped; for example, with
				// 6 elements and a rejection at index 2, only indices 0 and 1 are returned.
				toIndex = i;
				break;
			}
		}

		// toIndex is the index of the first blacklisted element, or the size if none
		includedElements = Arrays.copyOfRange(traceElements, fromIndex, toIndex);
		return includedElements;
	}

	private boolean isBlacklisted(IndexAwareTraceElement element) {
		// The rejected state is passed as the enum constant's name string.
		if (insHelper != null) {
			return insHelper.isMethodInState(element.getClassName(), element.getMethodName(),
					FrontendCandidate.FrontEndCandidateState.REJECTED.toString());
		}
		return false;
	}
}
