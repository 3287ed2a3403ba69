/*
 * Starts the GC monitor service on a proxy agent whose profile sets the monitor frequency to
 * 30000. It then reads that frequency out of the service's private monitor by reflection. The
 * agent proxy answers four getters with the feedback channel, localizer, configuration manager and
 * heartbeat built here. Every other method gets false or null, so starting must need nothing
 * beyond those four.
 */
package com.dorratra.introscope.gcmonitor.agent;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

/**
 * The GC monitor service builds its monitor from the profile's settings.
 */
public class GCMonitorAgentServiceTest {

	@Test
	public void theMonitorStartsWithTheConfiguredFrequency() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("GC", SeverityLevel.ERROR);
		// The localizer returns its first argument, so each lookup yields its own key.
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> args[0]);
		IndexedProperties profile = new IndexedProperties();
		profile.setProperty(GCMonitorAgentService.kGCMonitorFrequencyKey, "30000");
		ConfigurationManager configuration = new ConfigurationManager(feedback, localizer, profile);
		// Never started, so the monitor is only registered, not run.
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("GC", feedback, localizer);
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					if (method.getName().equals("IAgent_getStringLocalizer")) return localizer;
					if (method.getName().equals("IAgent_getConfigurationManager")) return configuration;
					if (method.getName().equals("IAgent_getCommonHeartbeat")) return heartbeat;
					// Boolean methods answer false rather than null, because a proxy that returns
					// null for a primitive return type throws.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		GCMonitorAgentService service = new GCMonitorAgentService();

		service.IAgentService_startService(agent, new HashMap());

		Field monitor = GCMonitorAgentService.class.getDeclaredField("fGCMonitor");
		monitor.setAccessible(true);
		// Both fields are private and are looked up by name, so renaming either breaks the test at
		// run time.
		Field frequency = GCMonitor.class.getDeclaredField("fFrequency");
		frequency.setAccessible(true);
		// The text 30000 put in the profile must arrive as the int 30000 in the monitor.
		assertEquals(30000, frequency.getInt(monitor.get(service)));
	}
}
