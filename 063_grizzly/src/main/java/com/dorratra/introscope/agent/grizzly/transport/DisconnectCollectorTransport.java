/*
 * Handles a local disconnect by calling ConnectHandler.disconnect for the request's instaId and
 * ignores the message body.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.collector.ConnectHandler;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;

/**
 * Local Disconnect Transport
 */
public class DisconnectCollectorTransport implements CollectorTransport {
    
    private static final DisconnectCollectorTransport INSTANCE = new DisconnectCollectorTransport();
    
    public static DisconnectCollectorTransport getInstance() {
        return INSTANCE;
    }
    
    @Override
    public String processMessage( String message, ConnRestApiHeadersData apiHeadersData ) {
        boolean disconnected = ConnectHandler.disconnect( apiHeadersData.getInstaId() ); 
        // The boolean is embedded as text, giving a status of "true" or "false" in a one-field
        // JSON object.
        return "{\"status\":\"" + disconnected + "\"}";
    }
}
