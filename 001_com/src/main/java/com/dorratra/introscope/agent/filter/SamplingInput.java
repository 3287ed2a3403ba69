/*
 * Adapts a stack element or transaction component data to ISamplingInput, exposing only a
 * duration. Each duration() call reads the wrapped object's wall-clock elapsed time or millisecond
 * duration afresh, rather than a value captured at wrap time.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public class SamplingInput {
	public static ISamplingInput wrap(final IStackElement stackElement) {
		return new ISamplingInput() {
			public long duration() {
				return stackElement.getWallClockElapsedTime();
			}
		};
	}

	public static ISamplingInput wrap(TransactionComponentData tcd) {
		final TransactionComponentData tcdLocal = tcd;
		return new ISamplingInput() {
			public long duration() {
				return tcdLocal.getDurationInMillisecs();
			}
		};
	}
}
