/*
 * Adapts two kinds of transaction data, a stack element and transaction component data, to
 * ISamplingInput so that samplers can read a duration and a resource name. Both adapters always
 * report themselves valid. The stack-element adapter resolves the resource through a fallback
 * chain: first its own component name, then the start element's blame component name, then its
 * resource name, and null if none is set.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public class SamplingInput {
	
	public static ISamplingInput wrap(final IStackElement stackElement) {		
		return new ISamplingInput() {
			@Override
			public boolean valid() {
				return true;
			}

			@Override
			public long duration() {
				// Duration here is wall-clock elapsed time, while the component-data adapter uses
				// its millisecond duration.
				return stackElement.getWallClockElapsedTime();
			}

			@Override
			public String resource() {
				String resource = stackElement.getComponentName();
				if (resource != null) {
					return resource;
				}
				// The start element is used only when it is a blame element. Any other kind yields
				// null.
				ITransactionElement start = stackElement.getStartTransactionElement();
				if (start != null && start instanceof IBlameTransactionElement) {
					IBlameTransactionElement blameElement = (IBlameTransactionElement)start;
					resource = blameElement.getComponentName();
					if (resource != null) {
						return resource;
					}
					resource = blameElement.getResourceName();
					if (resource != null) {
						return resource;
					}
				}				
				return null;
			}
		};
	}

	public static ISamplingInput wrap(final TransactionComponentData tcd) {		
		return new ISamplingInput() {
			@Override
			public boolean valid() {
				return true;
			}

			@Override
			public long duration() {
				return tcd.getDurationInMillisecs();
			}

			@Override
			public String resource() {
				return tcd.getResource();
			}
		};
	}
}
