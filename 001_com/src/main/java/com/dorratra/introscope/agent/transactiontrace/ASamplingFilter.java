package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the filters that sample transactions in the agent: a trace that passes only such a
 * filter is typed as sampled. Sampling filters live in the agent only; their state comes from the
 * agent's properties, not from a stream.
 */
public abstract class ASamplingFilter extends ATransactionTraceFilter implements ISamplingTransactionTraceFilter {

	public void writeExternal(ObjectOutput out) throws IOException {
		ITransactionTraceFilter_write(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}
}
