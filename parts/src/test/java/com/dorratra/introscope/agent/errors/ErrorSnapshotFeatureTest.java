/*
 * Swaps the agent shim's delegate for a proxy that tracks added and removed configuration
 * listeners. It then builds and tears down an ErrorSnapshotFeature and checks that no listener is
 * left.
 */
package com.dorratra.introscope.agent.errors;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ErrorSnapshotFeatureTest {

	@Test
	public void tearDownRemovesTheConfigurationListener() throws Exception {
		Set<Object> listeners = new HashSet<Object>();
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("addConfigurationListener")) listeners.add(args[0]);
					if (method.getName().equals("removeConfigurationListener")) listeners.remove(args[0]);
					return null;
				});
		Object shim = AgentShim.getAgentShim();
		Field delegate = AgentShim.class.getDeclaredField("fDelegate");
		delegate.setAccessible(true);
		Object previous = delegate.get(shim);
		delegate.set(shim, agent);
		try {
			new ErrorSnapshotFeature(null, null, null).tearDown();
		} finally {
			// Restored in finally so that later tests see the original delegate even when tearDown
			// throws; the assertion runs after the restore.
			delegate.set(shim, previous);
		}
		assertEquals(0, listeners.size());
	}
}
