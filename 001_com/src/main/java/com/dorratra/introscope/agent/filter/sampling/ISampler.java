/*
 * Contract for a transaction-trace sampling strategy: configured from the agent, switched on or
 * off, named, and asked for a sampling result per transaction.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.util.feedback.Module;

public interface ISampler
	{
	public static final Module kSamplingModule = ISamplingResult.kSamplingModule;
	public void configure(IAgent agent);
	ISamplingResult shouldSample();
	String name();
	public void enable(boolean value);
	}
