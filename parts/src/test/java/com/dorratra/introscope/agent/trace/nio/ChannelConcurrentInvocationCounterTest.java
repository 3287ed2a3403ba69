/*
 * Drives DatagramSendMethodConcurrentInvocationCounter through one start and one finish of a
 * DatagramChannel.send probe, with the overhead mode switched to ABSOLUTE_LOW between the two. The
 * counter it works on is a proxy backed by an AtomicInteger: any method ending in _increment
 * raises it and any ending in _decrement lowers it. The proxy is stored on an InvocationData built
 * through its non-public constructor. The test expects the count back at 0, so the finish must
 * still lower what the start raised.
 */
package com.dorratra.introscope.agent.trace.nio;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The count of DatagramChannel sends in progress, which each send's start raises and its finish lowers.
 */
public class ChannelConcurrentInvocationCounterTest {

	/** A send that starts in normal overhead and finishes after the overhead was set to none leaves no count behind. */
	@Test
	public void aSendFinishedAfterAnOverheadChangeIsNoLongerCounted() throws Exception {
		// Every call on this IAgent proxy returns null; the tracer, probe information and
		// invocation data only need an object of that type.
		IAgent agent = (IAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> null);
		ProbeIdentification probe = new ProbeIdentification("java.nio.channels.DatagramChannel", "send",
				"(Ljava/nio/ByteBuffer;Ljava/net/SocketAddress;)I", "java.nio.channels.DatagramChannel");
		DatagramSendMethodConcurrentInvocationCounter factory = new DatagramSendMethodConcurrentInvocationCounter(agent,
				new AttributeListing("name=Sends"), probe, null);
		AtomicInteger inProgress = new AtomicInteger();
		// Methods that match neither suffix return null, so the count changes only through
		// increment and decrement calls.
		IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IIntegerFluctuatingCounterDataAccumulator.class },
				(proxy, method, args) -> method.getName().endsWith("_increment") ? inProgress.incrementAndGet()
						: method.getName().endsWith("_decrement") ? inProgress.decrementAndGet() : null);
		// The four-argument constructor is reached by reflection with setAccessible; the probe
		// information names the counter factory as its only tracer factory.
		Constructor<InvocationData> invocation = InvocationData.class.getDeclaredConstructor(IAgent.class,
				ProbeInformation.class, Object.class, boolean.class);
		invocation.setAccessible(true);
		InvocationData data = invocation.newInstance(agent, new ProbeInformation(agent, probe, new ITracerFactory[] { factory }),
				null, false);
		// Storing the proxy on the invocation means the AtomicInteger records whatever the start
		// and the finish do to the stored counter.
		data.storeConcurrentInovocationCounter(counter);
		// The mode is a static setting, so the current one is saved here and restored in finally;
		// otherwise later tests would run in ABSOLUTE_LOW.
		OverheadMode mode = OverheadAdministrator.getOverheadMode();
		factory.ITracer_startTrace(0, data);
		// The change comes after the start on purpose: the start has raised the count to 1, and a
		// finish that skipped the decrement would leave 1 instead of the expected 0.
		OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW, null, false);
		try {
			factory.ITracer_finishTrace(0, data);
		} finally {
			OverheadAdministrator.setOverheadMode(mode, null, false);
		}
		assertEquals(0, inProgress.get());
	}
}
