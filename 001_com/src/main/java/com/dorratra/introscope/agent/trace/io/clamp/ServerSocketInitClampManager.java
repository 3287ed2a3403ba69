/*
 * Marks a server-socket invocation as socket-clamped when its local port is not yet in the
 * TracedSockets table and cannot be added, because the table already holds more entries than the
 * clamp level.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;

public class ServerSocketInitClampManager extends ASocketClampManager {

	public ServerSocketInitClampManager(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void decideOnClamp(InvocationData data) {
		boolean traced = false;
		try {
			// If the invocation object is not a ServerSocket, this cast throws ClassCastException,
			// which is reported as a tracer-mapping error and leaves the invocation unclamped.
			ServerSocket srvSocket = (ServerSocket) data.getInvocationObject();
			traced = TracedSockets.isTraced(srvSocket.getLocalPort());
			// Clamp only when the port could not be added to the traced list
			if (!traced) {
				traced = TracedSockets.add(srvSocket.getLocalPort());
			}
			if (!traced) {
				data.setSocketClamp (!traced);
			}
		} catch (ClassCastException cce) {
			getModuleFeedback().error(kIncorrectTracerMappingErrorMsg);
		} catch (Exception e){
			getModuleFeedback().error(e);
		}
	}
}
