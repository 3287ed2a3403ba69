/*
 * Processes collector payloads for instances whose connections live in this process. The public
 * processMessage parses the payload into ARF messages, sorts them by operation name and hands each
 * one to the private overload. That overload resolves a GrizzlyConnection and either processes the
 * message at once or defers a function-return message to TransactionMessageTaskExecutor. Elapsed
 * time is reported to ReportMetrics for the whole request and, for connect messages, per message.
 * One shared instance serves all requests, keeping per-call state in locals and MessageResponse
 * objects.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyConnection;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyConnectionFactory;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyDataConnection;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.parser.ArfMessageParser;
import com.dorratra.introscope.agent.grizzly.processor.TransactionMessageData;
import com.dorratra.introscope.agent.grizzly.processor.TransactionMessageTaskExecutor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Local HTTP Data Collector
 */
public class HttpCollectorTransport implements CollectorTransport {
    
    private static final HttpCollectorTransport INSTANCE = new HttpCollectorTransport();
    
    /**
     * JSON bodies returned to the caller; processed "false" marks a parse or processing exception,
     * or a message with no connection.
     */
    public static final String RESPONSE_SUCCESS = "{\"cmd\":\"data\", \"processed\":\"true\"}";
    public static final String RESPONSE_FAILED = "{\"cmd\":\"data\", \"processed\":\"false\"}";
    
    private static final ArfMessageComparator MSG_COMPARATOR = new ArfMessageComparator();
    public static final String GRIZZLY_DATA_COLLECTOR_THREAD = "Grizzly Data Collector Thread [";
    public static final String INSTANCE_ID = "], Instance ID [";
    
    /**
     * Read once when the singleton is built, so later changes to isTransactionTaskEnabled do not
     * affect deferral.
     */
    private final boolean isTransactionEnabled = CollectorAgentData.getInstance().isTransactionTaskEnabled();
    
    public static HttpCollectorTransport getInstance() {
        return INSTANCE;
    }
    
    /**
     * Process the incoming ARF Message
     * @param message Collector Data / Connection data
     * @param apiHeadersData
     * @return 
     */
    @Override
    public String processMessage( String message, ConnRestApiHeadersData apiHeadersData ) {
        ArfMessage[] arfMessages = null;
        MessageResponse messageResponse = null;
        String reconnectMessage = null;
        boolean failed = false;
        
        long startTime = System.currentTimeMillis();
        ConnectionHolder connectionHolder = ConnectionHolder.getInstance();
        try {
            arfMessages = getArfMessageParser().parseMessage(message);
            
            if(arfMessages==null || arfMessages.length == 0) {
                // A payload that parses to nothing returns an empty string, before the probe
                // request metric is reported.
                return "";
            }
            
            arfMessages = arrangePriority( arfMessages );

            // Messages are handled in sorted order on this thread; messageResponse ends up with
            // the last message's result, and reconnectMessage with the response of the last
            // message that reported a reconnect.
            for(ArfMessage arfMessage : arfMessages) {
                messageResponse = processMessage( arfMessage, message, apiHeadersData);
                if(messageResponse.isReconnected()) {
                    reconnectMessage = messageResponse.getResponse();
                }
            }            
        } catch (Exception ex) {
            // Any exception, even after some messages were already processed, makes the whole
            // request return RESPONSE_FAILED.
            failed = true;
            connectionHolder.logTrace(GRIZZLY_DATA_COLLECTOR_THREAD + Thread.currentThread().getName()  + INSTANCE_ID + apiHeadersData.getInstaId() + "Message Processing failed " + ex.getMessage() );
        }
        
        // Covers parsing plus all messages, in milliseconds, and is reported for failed requests
        // too.
        ReportMetrics.getInstance().reportProbeRequestMetric(System.currentTimeMillis()-startTime);
        
        if(failed) {
            return responseFailed();
        }
        
        // A message-specific response is returned only when the payload held exactly one message.
        // A failure yields RESPONSE_FAILED; any other count yields RESPONSE_SUCCESS.
        if(arfMessages != null && arfMessages.length == 1 && messageResponse != null) {
            // With one message, a reconnect response replaces the response that message produced.
            if(reconnectMessage != null) {
                messageResponse.setResponse(reconnectMessage);
            }
            
            return messageResponse.getResponse();
        }
        return  response();
    }
    
    //Sorts the messages by operation name
    protected ArfMessage[] arrangePriority( ArfMessage[] arfMessages ) {
        // Sorts in place, so the parser's array is reordered too; String.compareTo orders by
        // UTF-16 code values, so for example op "B" sorts before "a".
        Arrays.sort(arfMessages, MSG_COMPARATOR);
        return arfMessages;
    }
    
    private MessageResponse processMessage( ArfMessage arfMessage, String message, ConnRestApiHeadersData apiHeadersData ) {
        MessageResponse messageResponse = new MessageResponse();
        
        // A null entry counts as success and touches no connection.
        if( arfMessage == null ) {
            messageResponse.setResponse(response());
            return messageResponse;
        }
        long nanoStartTime = System.nanoTime();
        ConnectionHolder connectionHolder = ConnectionHolder.getInstance();
        GrizzlyConnection grizzlyConnection = GrizzlyConnectionFactory.getConnection( arfMessage, message, apiHeadersData );
        
        if( grizzlyConnection != null ) {
            // Deferral applies only to function-return messages whose sequence id the data
            // connection has not yet seen; once the id exists, the message is processed
            // immediately below.
            if( isTransactionEnabled && connectionHolder.isFunctionReturn(arfMessage)) {
                // Assumes the connection for a function-return message is a GrizzlyDataConnection;
                // any other type throws ClassCastException, which the public processMessage turns
                // into RESPONSE_FAILED.
                GrizzlyDataConnection dataConnection = (GrizzlyDataConnection) grizzlyConnection; // Make sure to check the instance
                
                String sequenceId = dataConnection.getSequenceId(arfMessage);
                if(!dataConnection.isSequenceIdExists(sequenceId)) {
                    TransactionMessageTaskExecutor.getInstance().fireEvent( new TransactionMessageData( arfMessage, apiHeadersData.getInstaId(), sequenceId) );
                    connectionHolder.logDebug(HttpCollectorTransport.GRIZZLY_DATA_COLLECTOR_THREAD + Thread.currentThread().getName() + "], Operation [" + arfMessage.getOp() + "], Instance ID [" + apiHeadersData.getInstaId() + "], fnR Message submitted for processing later [" + sequenceId + "]");
                    messageResponse.setMessage(message);
                    messageResponse.setArfMessage(arfMessage);
                    // The success response is set on this path, and only the reprocess flag marks the
                    // message as deferred.
                    messageResponse.setResponse(response());
                    messageResponse.markReprocess();
                    return messageResponse;
                } 
            }
            
            grizzlyConnection.processGrizzlyMessage( arfMessage );
            
            long nanoEndTime = System.nanoTime();
            // Truncates to whole milliseconds: for example, 2,750,000 ns becomes 2 ms, so a very
            // fast message reports 0.
            long nanoDiffTime = TimeUnit.NANOSECONDS.toMillis( nanoEndTime - nanoStartTime );
            connectionHolder.logTrace(ConnectionHolder.HTTP_LB, GRIZZLY_DATA_COLLECTOR_THREAD + Thread.currentThread().getName() + "], Operation [" + arfMessage.getOp() + INSTANCE_ID + apiHeadersData.getInstaId() + "], Time Taken [" + nanoDiffTime + "]" );
            // The connection supplies its own response text and reconnect flag, read only after
            // processGrizzlyMessage has run.
            messageResponse.setResponse(grizzlyConnection.response());
            messageResponse.setReconnected(grizzlyConnection.isReconnect());
            
            // Both connection kinds feed the same connect metric; other operations are counted
            // only in the request total.
            if(ConnectionHolder.getInstance().isCommandDataConnection(arfMessage)){
                ReportMetrics.getInstance().reportConnectMetric(nanoDiffTime);
            }else if(ConnectionHolder.getInstance().isCommandConnection(arfMessage)) {
                ReportMetrics.getInstance().reportConnectMetric(nanoDiffTime);
            }
        } else {
            // A message with no connection yields RESPONSE_FAILED without throwing.
            messageResponse.setResponse(responseFailed());
        }
        
        return messageResponse;
    }
    
    private ArfMessageParser getArfMessageParser() {
        return ArfMessageParser.getInstance();   
    }
    
    public void init() {
    }
    
    public String response() {
        return RESPONSE_SUCCESS;
    }
    
    public String responseFailed() {
        return RESPONSE_FAILED;
    }
    
    //Comparator for Priority
    private static class ArfMessageComparator implements Comparator<ArfMessage> {
        @Override
        public int compare( ArfMessage msg1, ArfMessage msg2 ) {
            // A null message or operation makes this return -1 whichever argument it is.
            if(msg1 == null || msg2 == null ) {
                return -1;
            }
            if( msg1.getOp()==null || msg2.getOp()==null ) {
                return -1;
            }
            return msg1.getOp().compareTo( msg2.getOp() );
        }
    }
    
    /**
     * Per-message outcome: the response text and reconnect flag for a processed message, or the
     * original payload, parsed message and reprocess flag for a deferred one.
     */
    private static class MessageResponse {
        private ArfMessage arfMessage;
        private String message;
        private String response;
        private boolean reprocess = false;
        private boolean reconnected = false;

        public ArfMessage getArfMessage() {
            return arfMessage;
        }

        public void setArfMessage(ArfMessage arfMessage) {
            this.arfMessage = arfMessage;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public boolean isReprocess() {
            return reprocess;
        }

        public void markReprocess() {
            this.reprocess = true;
        }

        public boolean isReconnected() {
            return reconnected;
        }

        public void setReconnected(boolean reconnected) {
            this.reconnected = reconnected;
        }
    }
}
