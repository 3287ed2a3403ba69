/*
 * Forwards a data message as a GrizzlyCollectorTransportTask to the cluster member that manages
 * the probe, and acknowledges at once.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.GrizzlyCollectorTransportTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RemoteHttpCollectorTransport implements CollectorTransport{

	private static final RemoteHttpCollectorTransport INSTANCE = new RemoteHttpCollectorTransport();	
	
	public static RemoteHttpCollectorTransport getInstance() {
		return INSTANCE;
	}
	
	private RemoteExecuteTask remoteTask = RemoteExecuteTask.getInstance();
	
	
	@Override
	public String processMessage(String message, ConnRestApiHeadersData apiHeadersData) {
		GrizzlyCollectorTransportTask task = new GrizzlyCollectorTransportTask(message, apiHeadersData);
		remoteTask.submitRemoteTask(apiHeadersData, task);
		// The reply is fixed and does not depend on the task's outcome.
		return "{\"cmd\":\"data\", \"processed\":\"true\"}";
	}
	
	/**
	 * Blocks until the task finishes, and turns an interrupt or a task failure into a
	 * processed-false reply.
	 */
	private String getMessage(Future<String> taskResultFuture) {
		try {
			return taskResultFuture.get();
		} catch (InterruptedException|ExecutionException ex) {
			return "{\"cmd\":\"data\", \"processed\":\"false\"}";
		}
	}	
	
}
