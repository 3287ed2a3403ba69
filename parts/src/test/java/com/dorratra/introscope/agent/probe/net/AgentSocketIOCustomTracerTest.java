/*
 * Calls AgentSocketIOCustomTracer.write twice and checks that the static ioContextCache is
 * non-null at the end. The first write runs with the shared shim switched by
 * debug_forceAgentNotAvailable(true). The second runs with a proxy IAgent swapped into the shim's
 * fDelegate field.
 */
package com.dorratra.introscope.agent.probe.net;

import static org.junit.Assert.assertNotNull;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class AgentSocketIOCustomTracerTest {

	@Test
	public void aWriteBeforeTheAgentIsUpLeavesTheCachesToALaterWrite() throws Exception {
		AgentShim shim = (AgentShim) AgentShim.getAgentShim();
		// The flag is reset in finally, so a failing write cannot leave the shim forced off for
		// the tests that run after this one.
		shim.debug_forceAgentNotAvailable(true);
		try {
			AgentSocketIOCustomTracer.write(new Object(), 1);
		} finally {
			shim.debug_forceAgentNotAvailable(false);
		}
		ConcurrentMapFactory factory = new ConcurrentMapFactory(null, new IndexedProperties());
		// The proxy answers only IAgent_getConcurrentMapFactory, returning a real factory built
		// over empty IndexedProperties; every other call on it gets null.
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> method.getName().equals("IAgent_getConcurrentMapFactory") ? factory : null);
		// fDelegate is replaced by reflection and the previous value is put back in finally,
		// because the shim from getAgentShim outlives this test.
		Field delegate = AgentShim.class.getDeclaredField("fDelegate");
		delegate.setAccessible(true);
		Object previous = delegate.get(shim);
		delegate.set(shim, agent);
		try {
			AgentSocketIOCustomTracer.write(new Object(), 1);
		} finally {
			delegate.set(shim, previous);
		}
		assertNotNull(AgentSocketIOCustomTracer.ioContextCache);
	}
}
