/*
 * Runs the application-server startup hooks IntroscopeStartupClassHelper.startup and
 * IntroscopeCustomService.initialize against an agent built from dynamic proxies, and counts what
 * they put on the agent's shared asynchronous queue. The set-up swaps that agent into the
 * AgentShim singleton's fDelegate field by reflection and clears the startup-service flag in
 * AInstrumentationHelper. The tear-down puts the earlier delegate back and clears the flag again,
 * so each test starts from the same state. Each test asserts exactly two queued items.
 */
package com.dorratra.introscope.api;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.api.weblogic.IntroscopeStartupClassHelper;
import com.dorratra.introscope.api.websphere.IntroscopeCustomService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The application servers' startup hooks start the agent's services once, with the agent's log at its usual level.
 */
public class AppServerStartupTest {

	/**
	 * Holds the string form of each item passed to IExecutionQueue_addExecutableItem, in call
	 * order. The asserts print the list on failure.
	 */
	private final List<String> fQueued = new ArrayList<>();
	/**
	 * Slot 0 holds the service administrator and slot 1 the environment administrator. Both are
	 * filled after the agent proxy exists because their constructors take the agent; the proxy
	 * reads the slots on every call.
	 */
	private final Object[] fAdministrators = new Object[2];
	private IAgent fAgent;
	private Field fDelegate;
	private Object fOldDelegate;

	@Before
	public void agentAtInfoLevel() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("Startup", SeverityLevel.INFO);
		// The localizer returns its first argument as text, so every lookup yields the key it was
		// given.
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> String.valueOf(args[0]));
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("Startup", feedback, localizer);
		IndexedProperties profile = new IndexedProperties();
		profile.setProperty("introscope.agent.hostName", "shop");
		ConfigurationManager configuration = new ConfigurationManager(feedback, localizer, profile);
		IExecutionQueue queue = (IExecutionQueue) Proxy.newProxyInstance(IExecutionQueue.class.getClassLoader(),
				new Class<?>[] { IExecutionQueue.class }, (proxy, method, args) -> {
					// Only additions are recorded. Other queue methods answer false when they
					// return boolean and null otherwise.
					if (method.getName().equals("IExecutionQueue_addExecutableItem")) fQueued.add(String.valueOf(args[0]));
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		fAgent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "IAgent_getModuleFeedback": return feedback;
					case "IAgent_getStringLocalizer": return localizer;
					case "IAgent_getConfigurationManager": return configuration;
					case "IAgent_getIndexedProperties": return profile;
					case "IAgent_getModule": return new Module("Agent");
					case "IAgent_getSharedAsyncQueue": return queue;
					case "IAgent_getServiceAdministrator": return fAdministrators[0];
					case "IAgent_getEnvironmentAdministrator": return fAdministrators[1];
					// Methods not listed above return the heartbeat when their type is
					// IntervalHeartbeat, false when it is boolean, and null otherwise.
					default: return method.getReturnType() == IntervalHeartbeat.class ? heartbeat
							: method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		fAdministrators[0] = new ServiceAdministrator(fAgent);
		fAdministrators[1] = new EnvironmentAdministrator(fAgent);
		fDelegate = AgentShim.class.getDeclaredField("fDelegate");
		fDelegate.setAccessible(true);
		// Saves the current delegate so that restoreAgent can put it back.
		fOldDelegate = fDelegate.get(AgentShim.getAgentShim());
		fDelegate.set(AgentShim.getAgentShim(), fAgent);
		// Clears the flag so the first startup call in each test runs as a first start.
		AInstrumentationHelper.setAndGetStartupServiceCalled(false);
	}

	@After
	public void restoreAgent() throws Exception {
		fDelegate.set(AgentShim.getAgentShim(), fOldDelegate);
		AInstrumentationHelper.setAndGetStartupServiceCalled(false);
	}

	@Test
	public void aSecondWebLogicStartupRegistersNoServicesAgain() throws Exception {
		new IntroscopeStartupClassHelper().startup("IntroscopeStartup", new Hashtable());
		// The second call, under another name, must queue nothing more, so the count stays at the
		// two items from the first call.
		new IntroscopeStartupClassHelper().startup("Weblogic Startup", new Hashtable());
		assertEquals(fQueued.toString(), 2, fQueued.size());
	}

	@Test
	public void webSphereStartsJmxAndPmiWhenNoListenerCanBeRegistered() throws Exception {
		new IntroscopeCustomService().initialize(new Properties());
		assertEquals(fQueued.toString(), 2, fQueued.size());
	}
}
