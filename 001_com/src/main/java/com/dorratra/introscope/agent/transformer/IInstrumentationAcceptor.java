package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.IAgent;

/**
 * A transformer that can use the JVM's instrumentation object (java.lang.instrument), to redefine
 * classes for example.
 */
public interface IInstrumentationAcceptor
{
	/**
	 * @return the agent of the transformer
	 */
	public IAgent getAgent();

	/**
	 * @param agentClassLoader the loader of the agent's own classes, which are not transformed
	 */
	public void setAgentClassLoader(ClassLoader agentClassLoader);

	/**
	 * @param instrumentation the JVM's instrumentation object
	 * @param callback called once the transformer has taken it, may be null
	 */
	public void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback);
}
