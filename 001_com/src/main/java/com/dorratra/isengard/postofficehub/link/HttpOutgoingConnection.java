/*
 * Opens an outgoing hub link tunneled over HTTP. It builds an HTTP transport adapter for the
 * locator, wraps it in a version-3 client transport, starts the tunneling client thread, runs the
 * client handshake and connects to the named hub agent. A failure or a null hub name makes the
 * finally block close the transport, stop the tunneling client and close the adapter. isConnected
 * and close work from the kept transport, and close also releases the tunneling client and
 * adapter.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.postofficehub.link.http.client.HttpTunnelingClientLifecycleManager;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;

public class HttpOutgoingConnection
    implements IOutgoingConnection
{
    private static Module sModule = new Module("HttpOutgoingConnection");

    private final TransportConfiguration fTransportConfig;
    private final ServerInstanceLocator fLocator;
    private final PostOfficeHub fHub;
    private final IModuleFeedbackChannel fFeedback;
    /**
     * Assigned only after connect returns; null means no connection attempt got that far.
     */
    private IRemoteClientTransport fTransport;
    private HttpTransportAdapter fTransportAdapter;
    private HttpTunnelingClientLifecycleManager fTunnelingClientMgr;

    public HttpOutgoingConnection(TransportConfiguration transportConfig, ServerInstanceLocator locator,
            PostOfficeHub hub)
    {
        this.fTransportConfig = transportConfig;
        this.fLocator = locator;
        this.fHub = hub;
        this.fFeedback = hub.getFeedbackChannel();
    }

    public String connect(String hubAgentDomain, String hubAgentName)
        throws IOException
    {
        String hubName = null;
        IRemoteClientTransport tempTransport = null;
        try
        {
            
            // The adapter and lifecycle manager go into fields before success is known, so both
            // the failure cleanup and close can reach them.
            fTransportAdapter = new HttpTransportAdapter(fLocator);
            TransportFactory factory = new TransportFactory();
            // Protocol version 3 is handed to the factory, which picks the transport class without
            // looking at the version.
            tempTransport = factory.newHttpTransportInstance(
                fTransportAdapter, 3 );
            tempTransport.setThreadFactory(this.fHub.getThreadFactory());
            tempTransport.setTransportConfiguration(fTransportConfig);
            
            IModuleFeedbackChannel fb = getFeedbackChannel();

            //lifecycle mgr really starts the client thread:
            fTunnelingClientMgr = new HttpTunnelingClientLifecycleManager(fTransportAdapter, fb);
            if (fb.isDebugEnabled(sModule))
            {
                    fb.debug(sModule, "Established client connection: host: " +
                    fLocator.getHostName() + ", port: " + fLocator.getPort() +
                    ", socket send buffer size [bytes]: " + fLocator.getSocketSendBufferSize() +
                    ", socket receive buffer size [bytes]: " +
                    fLocator.getSocketReceiveBufferSize());
            }
        
            // Started before the handshake, which reads the server's first byte through this
            // transport.
            fTunnelingClientMgr.start( this.fHub.getThreadFactory(),"HTTP Tunneling Client" );

            ClientHandShaker clientHandShaker = new ClientHandShaker( fTransportConfig );
            clientHandShaker.doInitialHandshake(tempTransport);

            tempTransport.initialize(this.fHub);

            hubName = tempTransport.connect(hubAgentDomain,
                                            hubAgentName,
                                            new IndexedProperties());

            // If connect returned null, the field still holds the transport, but the finally block
            // then closes it, so isConnected reports false.
            fTransport = tempTransport;
        }
        finally
        {
            // Runs on success, on exception and on a null result alike, but acts only when no hub
            // name was obtained and a transport was created.
            closeTransportOnConnectionFailure(hubName, tempTransport);
        }

        return hubName;
    }

    public boolean isConnected()
    {
        if ((fTransport == null) || (fTransport.isClosed()))
        {
            return false;
        }

        return true;
    }

    public void close()
    {
        // Only an open transport is closed; the tunneling client and adapter are released either
        // way.
        if (isConnected())
        {
            fTransport.close();
        }

        closeTunnelingClient();
        closeTransportAdapter();
    }

    private void closeTransportOnConnectionFailure(String hubName,IRemoteTransport tempTransport)
    {
        // A non-null hub name means success, so nothing is torn down.
        if ((hubName == null) && (tempTransport != null))
        {
            tempTransport.close();
        
            closeTunnelingClient();
            closeTransportAdapter();
        }
    }

    private void closeTransportAdapter()
    {
        if( fTransportAdapter != null )
            fTransportAdapter.close();
    }

    private void closeTunnelingClient()
    {
        if( fTunnelingClientMgr != null )
        {
            fTunnelingClientMgr.stop(true);
        }
    }

    private IModuleFeedbackChannel getFeedbackChannel()
    {
        return this.fFeedback;
    }
}
