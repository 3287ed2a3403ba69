package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertFalse;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.classfile.java.ClassName;

import org.junit.Test;

/**
 * A loaded class seen through reflection, as the retransformer and the compiler settings model it.
 */
public class DGRuntimeClassTest {

	/** Without an agent, a type name that no loader resolves is not one the class is an instance of. */
	@Test
	public void anUnresolvableTypeIsNotImplementedWithoutAnAgent() throws Exception {
		AgentShim shim = (AgentShim) AgentShim.getAgentShim();
		shim.debug_forceAgentNotAvailable(true);
		try {
			assertFalse(new DGRuntimeClass(String.class).isInstanceOf(ClassName.getClassName("example.NoSuchType")));
		} finally {
			shim.debug_forceAgentNotAvailable(false);
		}
	}
}
