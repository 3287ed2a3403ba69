package com.dorratra.introscope.agent.transformer;

/**
 * Called by a transformer once it has taken the JVM's instrumentation object.
 */
public interface OnInstrumentationAcceptedCallback
{
	/**
	 * @param accepter the transformer that took the instrumentation
	 */
	public void onInstrumentationAccepted(IInstrumentationAcceptor accepter);
}
