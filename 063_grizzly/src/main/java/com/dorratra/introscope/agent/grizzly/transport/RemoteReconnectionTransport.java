/*
 * Handles a probe's connection message synchronously through the cluster. It sends a
 * SpeakCollectorTransportTask to the member that already holds the probe's connection record. When
 * there is no such member, it sends it to the member picked for a new connection instead. It then
 * blocks for the task's reply and logs the elapsed time and the target. A missing member, an
 * interrupt or a task failure becomes a processed-false reply.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.hazelcast.cluster.Member;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.SpeakCollectorTransportTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RemoteReconnectionTransport implements CollectorTransport{

	private static final RemoteReconnectionTransport INSTANCE = new RemoteReconnectionTransport();	
	
	public static RemoteReconnectionTransport getInstance() {
		return INSTANCE;
	}
	
	private RemoteExecuteTask remoteTask = RemoteExecuteTask.getInstance();
	
	
	@Override
	public String processMessage(String message, ConnRestApiHeadersData apiHeadersData) {
		
		long nanoStartTime = System.nanoTime();
		
		SpeakCollectorTransportTask task = new SpeakCollectorTransportTask(message, apiHeadersData);
		
		Member member = null;
		member = remoteTask.getMember(apiHeadersData);		
		if(member == null){
			// Picking a new member also raises that node's cached probe count, so each unmatched
			// message counts as one more probe on it.
			member = remoteTask.getMemberForConnection();
		}
		
		
		String key = "";
		if(member != null) {
			// The host:port text only labels the log line, and stays empty when no member was
			// found.
			key = member.getAddress().getHost() + ":" + member.getAddress().getPort();
		}
		
		Future<String> taskResultFuture = remoteTask.submitRemoteTask(apiHeadersData, task, member);
		
		String response = getMessage(taskResultFuture, apiHeadersData);
		
		
		long nanoEndTime = System.nanoTime();
	    // Conversion truncates to whole milliseconds, so 1,999,999 ns is logged as 1.
	    long nanoDiffTime = TimeUnit.NANOSECONDS.toMillis(nanoEndTime - nanoStartTime);
		
		ConnectionHolder.getInstance().logInfo(ConnectionHolder.HTTP_LB, "RemoteReconnectionTransport "
	            + "Thread [" + Thread.currentThread().getName() + "], Instance ID [" + apiHeadersData.getInstaId()
	            + "], Time Taken [" + nanoDiffTime
	            + "], Executed on [" + key
	            + "], Response [" + response + "]");
		
		
		return response;
	}
	
	
	private String getMessage(Future<String> taskResultFuture, ConnRestApiHeadersData apiHeadersData) {
		// A null future means submitRemoteTask found no member to run the task.
		if(taskResultFuture == null) {
			ConnectionHolder.getInstance().logWarn("RemoteReconnectionTransport - Unable to get response for connection message for probe " + apiHeadersData.getInstaId());
			return "{\"cmd\":\"data\", \"processed\":\"false\"}";
		}
		
		try {
			return taskResultFuture.get();
		} catch (InterruptedException|ExecutionException ex) {
			ConnectionHolder.getInstance().logWarn("RemoteReconnectionTransport - Unable to get response for connection message for probe " + apiHeadersData.getInstaId() + " . Error: " + ex.getMessage());
			return "{\"cmd\":\"data\", \"processed\":\"false\"}";
		}
	}	
	
}
