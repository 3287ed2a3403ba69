package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * Marks the blame stack of the current thread with the socket backend that a managed socket
 * stream reads from or writes to, as the NIO backend tracers do for channels.
 */
public final class SocketBackendTracer {

	private static final IAgent sAgent = findAgent();
	/**
	 * When no agent is found, report-in-TT defaults to false. Otherwise the property defaults to
	 * true.
	 */
	private static final boolean shouldAnnotateTT = (sAgent == null) ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.reportInTT", true);
	private static final ComponentTracer sComponentTracer = (sAgent == null) ? null : sAgent.IAgent_getComponentTracer();
	private static final boolean runsOnOldConfig = (sComponentTracer == null) ? false : sComponentTracer.isAgentOldMode();

	private SocketBackendTracer() {
	}

	private static IAgent findAgent() {
		try {
			return AgentShim.getAgent();
		} catch (AgentNotAvailableException anae) {
			return null;
		}
	}

	/**
	 * In the old mode only the first backend in a blame frame is kept: it becomes an extra
	 * parameter under the title (e.g. "Socket Read") and the default backend. In the new mode the
	 * current transaction element is annotated through the default backend annotator. Without a
	 * metric name, a current element or an annotator nothing is done.
	 *
	 * @param formattedMetricName the backend metric name of the socket.
	 * @param title the name of the socket operation.
	 * @param cache the socket's host, address and port.
	 */
	public static void annotateBlameStack(String formattedMetricName, String title, SocketFormatMetricsCache cache) {
		if (!shouldAnnotateTT || formattedMetricName == null || cache == null) {
			return;
		}
		if (runsOnOldConfig) {
			if (DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame()) {
				return;
			}
			sComponentTracer.addExtraParameter(title, formattedMetricName);
			DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(formattedMetricName, cache.getHostName(), cache.getPort());
			return;
		}

		IStackElement currentData = VirtualStack.peek();
		if (currentData == null) {
			return;
		}
		ITransactionElement currentCursor = currentData.getCursor();
		if (currentCursor == null) {
			return;
		}
		IBlameStackAnnotator annotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
		if (annotator != null) {
			annotator.annotateBlameStack(formattedMetricName, cache.getLocalAddress(), cache.getHostName(), cache.getHostAddress(),
					cache.getPort(), currentCursor, currentData, true);
		}
	}
}
