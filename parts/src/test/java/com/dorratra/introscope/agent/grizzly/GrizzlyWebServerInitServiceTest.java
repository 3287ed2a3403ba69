/*
 * Installs a proxy memory grid instance, stops the service and checks that the instance was shut
 * down.
 */
package com.dorratra.introscope.agent.grizzly;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Stopping the data collector's service stops what it started.
 */
public class GrizzlyWebServerInitServiceTest {

	@Test
	public void stoppingShutsTheMemoryGridDown() throws Exception {
		AtomicBoolean shutdown = new AtomicBoolean();
		HazelcastServerInstance.getInstance().setHazelcastInstance((HazelcastInstance) Proxy.newProxyInstance(
				HazelcastInstance.class.getClassLoader(), new Class<?>[] { HazelcastInstance.class }, (proxy, method, args) -> {
					// compareAndSet only moves the flag from false to true, so once shutdown is
					// seen, later calls cannot clear it; the calls getName, shutdown, getName
					// leave it true.
					shutdown.compareAndSet(false, method.getName().equals("shutdown"));
					return null;
				}));
		try {
			new GrizzlyWebServerInitService().IAgentService_stopService(null);
		} finally {
			// Clears the singleton so that no later test sees the proxy.
			HazelcastServerInstance.getInstance().setHazelcastInstance(null);
		}

		assertTrue(shutdown.get());
	}
}
