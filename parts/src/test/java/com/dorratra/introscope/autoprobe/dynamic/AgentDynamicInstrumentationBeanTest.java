/*
 * Checks that a status query which throws still leaves the bean's per-thread busy marker at zero.
 * A dynamic proxy stands in for the agent and answers only the properties and feedback lookups.
 * The agent is put into the inherited field by reflection, and the query is expected to throw
 * NullPointerException. The static ThreadLocal is then read back on the same thread.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class AgentDynamicInstrumentationBeanTest {

	@Test
	public void aFailingStatusQueryLeavesNoBusyCheckOpenOnTheThread() throws Exception {
		IndexedProperties properties = new IndexedProperties();
		// The proxy hands back this same properties object, so the flag set here is the one the
		// bean reads.
		properties.put("introscope.agent.remoteagentdynamicinstrumentation.enabled", "true", "test");
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.OFF);
		// Every other agent method returns null, which is why the status query below ends in
		// NullPointerException.
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> method.getName().equals("IAgent_getIndexedProperties") ? properties
						: method.getName().equals("IAgent_getModuleFeedback") ? feedback : null);
		AgentDynamicInstrumentationBean bean = new AgentDynamicInstrumentationBean();
		// fAgent is declared on the base class, so getDeclaredField has to be called on
		// AAgentRemoteBean rather than on the bean's own class.
		Field agentField = AAgentRemoteBean.class.getDeclaredField("fAgent");
		agentField.setAccessible(true);
		agentField.set(bean, agent);
		try {
			bean.getDynamicInstrumentationStatus();
			fail("the agent has no transformer administrator");
		} catch (NullPointerException expected) {
		}
		// The field is static, so get(null) reads it, and ThreadLocal.get gives this thread's
		// value. Because 0 is boxed to an Integer for the comparison, a null value fails just as a
		// non-zero one does.
		Field busy = AgentDynamicInstrumentationBean.class.getDeclaredField("kBusyReentrancy");
		busy.setAccessible(true);
		assertEquals(0, ((ThreadLocal<?>) busy.get(null)).get());
	}
}
