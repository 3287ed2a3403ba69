package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Marks the current thread while it opens a selector, which on some platforms connects and
 * accepts sockets of its own; the NIO tracers leave those untraced. Mapped to the methods that
 * open a selector.
 */
public final class SelectorOpenWatcher extends ASingleInstanceTracerFactory {

	/**
	 * How deep the current thread is in selector opens; 0 when it is in none.
	 */
	private static final ThreadLocal<int[]> sOpenDepth = new ThreadLocal<int[]>() {
		protected int[] initialValue() {
			return new int[1];
		}
	};

	public SelectorOpenWatcher(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * @return true while the current thread opens a selector.
	 */
	public static boolean isInSelectorOpen() {
		return sOpenDepth.get()[0] > 0;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		sOpenDepth.get()[0]++;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		int[] depth = sOpenDepth.get();
		if (depth[0] > 0) {
			depth[0]--;
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
