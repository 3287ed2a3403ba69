/*
 * Wraps a disconnect message and its headers in a cluster task and hands it to the shared
 * RemoteExecuteTask, which sends it to the member that manages the probe's instance id.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.DisconnectCollectorTransportTask;

public class RemoteDisconnectCollectorTransport implements CollectorTransport{

	private static final RemoteDisconnectCollectorTransport INSTANCE = new RemoteDisconnectCollectorTransport();	
	
	public static RemoteDisconnectCollectorTransport getInstance() {
		return INSTANCE;
	}
	
	private RemoteExecuteTask remoteTask = RemoteExecuteTask.getInstance();
	
	
	@Override
	public String processMessage(String message, ConnRestApiHeadersData apiHeadersData) {
		DisconnectCollectorTransportTask task = new DisconnectCollectorTransportTask(message, apiHeadersData);
		// The returned future is not kept, so the caller gets this fixed reply without waiting for
		// the task's result.
		remoteTask.submitRemoteTask(apiHeadersData, task);
		return "{\"status\":\"false\"}";
	}
}
