/*
 * Registers a standard MBean whose Status value is a string and builds a
 * CustomOperationJMXDataView over it with a proxy agent. It then runs one update and checks that
 * the accumulator made is a string accumulator.
 */
package com.dorratra.introscope.agent.jmx;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Proxy;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * A view fed by an MBean operation reports the value as the kind it is.
 */
public class CustomOperationJMXDataViewTest {

	/**
	 * The interface name must be the class name plus MBean for the server to accept Queue as a
	 * standard MBean with the attribute Status, read through getStatus.
	 */
	public interface QueueMBean {
		String getStatus();
	}

	public static class Queue implements QueueMBean {
		public String getStatus() {
			// A value that is not numeric, so the string case is the one under test.
			return "RUNNING";
		}
	}

	@Test
	public void aStatusStringIsReportedAsAString() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("JMX", SeverityLevel.ERROR);
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> args[0]);
		ConfigurationManager configuration = new ConfigurationManager(feedback, localizer, new IndexedProperties());
		// The tracker ignores both calls; the test inspects the accumulator directly rather than
		// its tracking.
		DataAccumulatorFactory accumulators = new DataAccumulatorFactory(new IDataAccumulatorTracker() {
			public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator) {}
			public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator) {}
		}, feedback, localizer);
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					if (method.getName().equals("IAgent_getStringLocalizer")) return localizer;
					if (method.getName().equals("IAgent_getConfigurationManager")) return configuration;
					if (method.getName().equals("IAgent_getDataAccumulatorFactory")) return accumulators;
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		// A new server rather than the platform one, so the registration stays local to this test.
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("shop:name=pool");
		server.registerMBean(new Queue(), name);
		CustomOperationJMXDataView view = new CustomOperationJMXDataView(agent, name, server, "Status",
				"JMX|pool|queue=q1:Status", new CustomOperationJMXDataView.OperationActionOnItem("Status", "q1"));

		view.IJMXDataView_update();

		IDataAccumulator accumulator = view.getAccumulator(false);
		// The message shows the accumulator found, so a failure names the kind that was actually
		// made.
		assertTrue(String.valueOf(accumulator), accumulator instanceof IStringEveryEventDataAccumulator);
	}
}
