/*
 * Declares two agent hooks: running a premain transform through a dynamic transformer, and
 * registering with an agent.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;

public interface IBootstrapTransformer {
	public void executePremainTransform(IAgent agent, IDynamicInstrumentationTransformer instrumentationTransformer);
	public void registerBootstrapTransformer(IAgent agent);
}
