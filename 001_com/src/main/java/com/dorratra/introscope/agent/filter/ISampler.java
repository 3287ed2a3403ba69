package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.util.feedback.Module;

/**
 * A MAYBE answer is settled later through the result's callback rather than at the call.
 */
public interface ISampler {
	/**
	 * Same module as ISamplingResult, so sampler and result trace output share one module and its
	 * enablement checks.
	 */
	public static final Module kSamplingModule = ISamplingResult.kSamplingModule;
	
	
	/**
	 * Sampler is asked to check whether given transaction should be sampled or not.
	 * 
	 * Answer may be yes or no, but more likely it will be "may be".
	 * @return the sampling result
	 */
	public ISamplingResult shouldSample();


	/**
	 * Applies configurable properties.
	 * 
	 * Also configure call usually precedes actual usage through shouldSample().
	 * @param agent
	 */
	public void configure(IAgent agent);

	/**
	 * A simple convenience for filters Printout purposes.  
	 * @return short name the implementation, never null
	 */
	public String name();
	
	/**
	 * @param value whether sampling is enabled or not
	 */
	public void enable(boolean value);
}
