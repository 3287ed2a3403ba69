/*
 * Asynchronous feedback channel with the module name IntroscopeAgent; the no-argument constructor
 * sends output to DefaultSystemError.
 */
package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.AsynchFeedbackChannel;

public class AgentShimFeedbackChannel extends AsynchFeedbackChannel
{
	public AgentShimFeedbackChannel () { this ("DefaultSystemError"); }
	
	public AgentShimFeedbackChannel (final String defaultOutputTarget)
	{ super ("IntroscopeAgent", defaultOutputTarget); }
}
