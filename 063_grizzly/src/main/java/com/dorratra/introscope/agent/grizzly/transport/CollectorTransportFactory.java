/*
 * Chooses which CollectorTransport handles an incoming data, speak or disconnect request. All
 * three methods apply the same test: an instance counts as local only when ConnectionHolder has
 * both a command and a data connection for its instaId. A non-local instance goes to a remote
 * transport when isImdgEnabled is true; otherwise the local transport is used.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;

/**
 * Transport Factory 
 */
public class CollectorTransportFactory {
    
    /**
     * Eagerly created singleton with no other fields; every caller shares it.
     */
    private static final CollectorTransportFactory INSTANCE = new CollectorTransportFactory();
    
    private CollectorTransportFactory() {
    }
    
    public static CollectorTransportFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Get the appropriate transport for Data connection
     * @param apiHeadersData
     * @return 
     */
    public CollectorTransport getTransport( ConnRestApiHeadersData apiHeadersData ) {
        String instaId = apiHeadersData.getInstaId();
        // Both lookups are needed, because an instance with only one of the two connections
        // registered is treated as non-local. Example: command connection present, data connection
        // absent, isImdgEnabled true gives RemoteHttpCollectorTransport, or
        // RemoteConnectionTransport for a connection message.
        boolean isLocalConnection = 
                ( ConnectionHolder.getInstance().getCommandConnection(instaId) != null && 
                ConnectionHolder.getInstance().getDataConnection(instaId) != null );
        
        if( !isLocalConnection && CollectorAgentData.getInstance().isImdgEnabled() ) {
            if(apiHeadersData.isConnectionMessage()) {
                return RemoteConnectionTransport.getInstance();
            }
            return RemoteHttpCollectorTransport.getInstance();
        }
        // Also reached when isImdgEnabled is false, even if ConnectionHolder has no connection for
        // the instance.
        return HttpCollectorTransport.getInstance();
    }
    
    /**
     * Get the appropriate transport for Speak connection
     * @param apiHeadersData
     * @return 
     */
    public CollectorTransport getSpeakTransport( ConnRestApiHeadersData apiHeadersData ) {
        String instaId = apiHeadersData.getInstaId();
        boolean isLocalConnection = 
                ( ConnectionHolder.getInstance().getCommandConnection(instaId) != null && 
                ConnectionHolder.getInstance().getDataConnection(instaId) != null );
        
        if( !isLocalConnection && CollectorAgentData.getInstance().isImdgEnabled() ) {
            // On the speak path, connection messages go to the reconnection transport instead of
            // RemoteConnectionTransport.
            if(apiHeadersData.isConnectionMessage()) {
                return RemoteReconnectionTransport.getInstance(); 
            }
            return RemoteSpeakCollectorTransport.getInstance();
        }
        return SpeakCollectorTransport.getInstance();
    }
    
    /**
     * Get the appropriate transport for Disconnect connection
     * @param apiHeadersData
     * @return 
     */
    public CollectorTransport getDisconnectTransport( ConnRestApiHeadersData apiHeadersData ) {
        String instaId = apiHeadersData.getInstaId();
        boolean isLocalConnection = 
                ( ConnectionHolder.getInstance().getCommandConnection(instaId) != null && 
                ConnectionHolder.getInstance().getDataConnection(instaId) != null );
        
        if( !isLocalConnection && CollectorAgentData.getInstance().isImdgEnabled() ) {
            // Disconnects are not split by message type; every non-local disconnect uses the
            // remote disconnect transport.
            return RemoteDisconnectCollectorTransport.getInstance();
        }
        return DisconnectCollectorTransport.getInstance();
    }
}
