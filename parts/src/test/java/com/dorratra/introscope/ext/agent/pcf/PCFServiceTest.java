/*
 * Drives the trace listener with a three-level trace, then with a second trace while the static
 * enabled switch is off. The agent proxy answers only the module feedback lookup and throws
 * UnsupportedOperationException for any other method, so any other call the listener made to the
 * agent would fail the test. The switch is restored in a finally block because it is static and
 * would otherwise stay off for later tests in the same JVM.
 */
package com.dorratra.introscope.ext.agent.pcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The Cloud Foundry trace listener tags a trace's root, and the component that holds the trace's URL, with the
 * container id; with the extension turned off it leaves the trace as it is.
 */
public class PCFServiceTest {

	@Test
	public void theComponentWithTheUrlIsTaggedUnlessTheExtensionIsOff() {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("PCF", SeverityLevel.WARN);
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					throw new UnsupportedOperationException(method.getName());
				});
		// The tag expected below, id:shop:0, is the last three arguments joined by colons.
		PCFService.CloudFoundryTraceEventListerner listener = new PCFService.CloudFoundryTraceEventListerner(agent, "id", "shop", 0);
		TransactionComponentData root = TransactionComponentData.createMilliSecTransactionComponentData("Servlet", 0L, 0L);
		TransactionComponentData page = TransactionComponentData.createMilliSecTransactionComponentData("Page", 0L, 0L);
		TransactionComponentData call = TransactionComponentData.createMilliSecTransactionComponentData("Call", 0L, 0L);
		// Only the middle node carries the URL parameter, so the call beneath it must stay
		// untagged.
		page.setParameterValue("URL", "/shop/checkout");
		page.addSubNode(call);
		root.addSubNode(page);
		listener.noticeEvent(root);
		assertEquals("id:shop:0", root.getParameterValue("ATTR_cf_container_index"));
		assertEquals("id:shop:0", page.getParameterValue("ATTR_cf_container_index"));
		assertNull(call.getParameterValue("ATTR_cf_container_index"));

		TransactionComponentData other = TransactionComponentData.createMilliSecTransactionComponentData("Servlet", 0L, 0L);
		PCFService.fEnabled = false;
		try {
			listener.noticeEvent(other);
		} finally {
			PCFService.fEnabled = true;
		}
		assertNull(other.getParameterValue("ATTR_cf_container_index"));
	}
}
