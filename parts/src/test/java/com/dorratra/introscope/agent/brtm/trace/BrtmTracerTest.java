/*
 * Builds a BrtmTracer on a proxy agent that answers only the feedback, localizer and configuration
 * getters. It then feeds 1500 distinct User-Agent headers through the tracer's private lookup and
 * checks that the cache holds 1000 entries.
 */
package com.dorratra.introscope.agent.brtm.trace;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;

/**
 * The browser agent's tracer keeps the browser it found for a User-Agent header, up to a fixed number of headers.
 */
public class BrtmTracerTest {

	@Test
	public void userAgentCacheStopsGrowingAtItsLimit() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("BRTM", SeverityLevel.ERROR);
		// Returns each message key unchanged, as the message itself.
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> args[0]);
		ConfigurationManager configuration = new ConfigurationManager(feedback, localizer, new IndexedProperties());
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					if (method.getName().equals("IAgent_getStringLocalizer")) return localizer;
					if (method.getName().equals("IAgent_getConfigurationManager")) return configuration;
					// Every other boolean method answers false and the rest answer null; a method
					// returning any other primitive type would throw when the proxy returns null.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		BrtmTracer tracer = new BrtmTracer(agent, new AttributeListing("name=Browser"),
				new ProbeIdentification("shop.Page", "service", "()V", "shop.Page"), null);
		Method setBrowserProps = BrtmTracer.class.getDeclaredMethod("setBrowserPropsByUserAgentHeader", String.class);
		setBrowserProps.setAccessible(true);
		// The counter makes every header distinct, so each call adds a new key; 1500 is 500 past
		// the size the assertion expects.
		for (int i = 0; i < 1500; i++) {
			setBrowserProps.invoke(tracer, "Mozilla/5.0 Chrome/120.0 client " + i);
		}
		// Read by reflection because the cache field is private.
		Field userAgents = BrtmTracer.class.getDeclaredField("fUserAgentMap");
		userAgents.setAccessible(true);
		assertEquals(1000, ((Map<?, ?>) userAgents.get(tracer)).size());
	}
}
