/*
 * Forwards a connection request to a chosen Hazelcast cluster member and returns that member's
 * reply. processMessage wraps the payload and headers in a GrizzlyCollectorTransportTask and asks
 * RemoteExecuteTask for a member. It submits the task there, blocks on the result, and logs the
 * elapsed time and target.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.hazelcast.cluster.Member;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.GrizzlyCollectorTransportTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Remote Connection Transport
 * Route the Connect requests to Specific server depends on the algorithm 
 */
public class RemoteConnectionTransport implements CollectorTransport {
    
    private static final RemoteConnectionTransport INSTANCE = new RemoteConnectionTransport();
    
    public static RemoteConnectionTransport getInstance() {
        return INSTANCE;
    }

    /**
     * Bound to the shared RemoteExecuteTask singleton when INSTANCE is constructed.
     */
    private RemoteExecuteTask remoteTask = RemoteExecuteTask.getInstance();
    
    @Override
    public String processMessage( String message, ConnRestApiHeadersData apiHeadersData ) {
        
        long nanoStartTime = System.nanoTime();
        GrizzlyCollectorTransportTask task = new GrizzlyCollectorTransportTask( message, apiHeadersData );
        
        Member member = remoteTask.getMemberForConnection();
        // Used only for logging; it stays empty when no member is chosen, and the task is still
        // submitted with a null member.
        String key = "";
        if(member != null) {
            key = member.getAddress().getHost() + ":" + member.getAddress().getPort(); 
        }
        
        // The request thread waits for the remote reply, because getMessage calls get without a
        // timeout.
        Future<String> taskResultFuture = remoteTask.submitRemoteTask( apiHeadersData, task, member );
        String response = getMessage( taskResultFuture );

        long nanoEndTime = System.nanoTime();
        long nanoDiffTime = TimeUnit.NANOSECONDS.toMillis( nanoEndTime - nanoStartTime );
        ConnectionHolder.getInstance().logInfo(ConnectionHolder.HTTP_LB, "RemoteConnectionTransport Thread [" + Thread.currentThread().getName() + "], Instance ID [" + apiHeadersData.getInstaId() + "], Time Taken [" + nanoDiffTime + "], Executed on [" + key + "], Response [" + response + "]" );
        return response;
    }
    
    private String getMessage(Future<String> taskResultFuture) {
        // A null future, a failed task or an interrupted wait all map to RESPONSE_FAILED, the same
        // body the local transport uses.
        if(taskResultFuture == null) {
            ConnectionHolder.getInstance().logInfo(ConnectionHolder.HTTP_LB, "RemoteConnectionTransport - Unable to get response for connection message");
            return HttpCollectorTransport.RESPONSE_FAILED;
        }
        
        try {
            return taskResultFuture.get();
        } catch (InterruptedException | ExecutionException ex) {
            ConnectionHolder.getInstance().logInfo(ConnectionHolder.HTTP_LB, "RemoteConnectionTransport - Unable to get response for connection message. Error: " + ex.getMessage());
            return HttpCollectorTransport.RESPONSE_FAILED;
        }
    }
}
