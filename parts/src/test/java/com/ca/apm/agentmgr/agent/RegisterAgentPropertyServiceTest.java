/*
 * Starts the property service against a proxy agent and checks that it adds exactly one behavior
 * to the agent's common heartbeat.
 */
package com.ca.apm.agentmgr.agent;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

/**
 * The service waits on the agent's heartbeat for a server connection to register its bean.
 */
public class RegisterAgentPropertyServiceTest {

	@Test
	public void startingSchedulesTheWaitForAConnection() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("Property", SeverityLevel.ERROR);
		// The localizer proxy returns its first argument, so any message text is just its key.
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> args[0]);
		// Never started, so the wait is only registered, not run.
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("Property", feedback, localizer);
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					if (method.getName().equals("IAgent_getCommonHeartbeat")) return heartbeat;
					// Other agent calls answer false for a boolean and null otherwise, so no real
					// agent is needed; the log and the heartbeat are the only real collaborators.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});

		new RegisterAgentPropertyService().IAgentService_startService(agent, new HashMap());

		// One behavior: the service scheduled its wait and added nothing else to the heartbeat.
		assertEquals(1, heartbeat.getBehaviorCount());
	}
}
