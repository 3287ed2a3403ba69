/*
 * Relays a speak message for a probe to the cluster member that manages its instance id, and waits
 * for that member's reply. Unlike the reconnection transport, it never falls back to another
 * member. When there is no owner, or when the wait fails, it builds a speak reply itself with
 * processed false, the current time and an error text. Elapsed time is logged only when debug
 * logging is on.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.SpeakCollectorTransportTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RemoteSpeakCollectorTransport implements CollectorTransport{

	private static final RemoteSpeakCollectorTransport INSTANCE = new RemoteSpeakCollectorTransport();	
	
	public static RemoteSpeakCollectorTransport getInstance() {
		return INSTANCE;
	}
	
	private RemoteExecuteTask remoteTask = RemoteExecuteTask.getInstance();
	
	
	@Override
	public String processMessage(String message, ConnRestApiHeadersData apiHeadersData) {
		
		long nanoStartTime = System.nanoTime();
		
		SpeakCollectorTransportTask task = new SpeakCollectorTransportTask(message, apiHeadersData);
		Future<String> taskResultFuture = remoteTask.submitRemoteTask(apiHeadersData, task);
		
		String response = getMessage(taskResultFuture, apiHeadersData);
		
		
		long nanoEndTime = System.nanoTime();
	    long nanoDiffTime = TimeUnit.NANOSECONDS.toMillis(nanoEndTime - nanoStartTime);
		
	    // The check avoids building the long log string when debug is off.
	    if(ConnectionHolder.getInstance().isDebugEnabled()) {
	    	ConnectionHolder.getInstance().logDebug(ConnectionHolder.HTTP_LB, "RemoteSpeakCollectorTransport "
	    			+ "Thread [" + Thread.currentThread().getName() + "], Instance ID [" + apiHeadersData.getInstaId()
	    			+ "], Time Taken [" + nanoDiffTime
	    			+ "], Response [" + response + "]");
	    }
		
		return response;
	}
	
	
	private String getMessage(Future<String> taskResultFuture, ConnRestApiHeadersData apiHeadersData) {
		if(taskResultFuture == null) {
			ConnectionHolder.getInstance().logWarn("RemoteSpeakCollectorTransport - Unable to process task for probe [" + apiHeadersData.getInstaId() + "]");
			// The time in this reply is when the failure reply was built, not when a ping was
			// answered; the fixed error text marks a missing member.
			return "{\"op\":\"speak\", \"lastPingResponseTime\":\"" + System.currentTimeMillis() + "\", \"processed\":\"" + false + "\", \"instaId\":\"" + apiHeadersData.getInstaId() + "\", \"error\":\"no response\"}";
		}
		
		try {
			return taskResultFuture.get();
		} catch (InterruptedException|ExecutionException ex) {
			// The exception's message becomes the error field, which tells a failed task apart
			// from the "no response" case above.
			ConnectionHolder.getInstance().logWarn("RemoteSpeakCollectorTransport - Error process task for probe [" + apiHeadersData.getInstaId() + "], error: " + ex.getMessage());
			return "{\"op\":\"speak\", \"lastPingResponseTime\":\"" + System.currentTimeMillis() + "\", \"processed\":\"" + false + "\", \"instaId\":\"" + apiHeadersData.getInstaId() + "\", \"error\":\"" + ex.getMessage() + "\"}";
		}
	}	
}
