package com.dorratra.introscope.agent.blame;

/**
 * A blame stack that remembers whether tracer sampling skipped the current transaction.
 */
public interface ISamplingStack {

	boolean getSetSamplingSkipFlag();

	void setSetSamplingSkipFlag(boolean flag);
}
