package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postoffice.PostOfficeHub;

import java.io.IOException;

/**
 * Message delivery strategy for a messaging model with a persistent stateful
 * session that is used to exchange all messages between both ends.
 *
 */
public class SessionBasedMessageDeliveryStrategy implements IMessageDeliveryStrategy
{
    public SessionBasedMessageDeliveryStrategy(ABaseTransport transport)
    {
        fTransport = transport;
        fHub = transport.getPostOfficeHub();
    }

    /**
     * Throws IOException if either connector reports a failed route establishment.
     */
    public void setUp(String inputThreadName, String outputThreadName, boolean isOutgoingConnection) throws IOException
    {
        if (isOutgoingConnection)
        {
            //  The outgoing connection starts first, with stream version 2
            fOutgoingConnector = new OutgoingRouteConnector(fTransport, 2, fHub.getKeyedClassLoader());
            fOutgoingConnector.start(fTransport.getThreadFactory(), outputThreadName);
            fIncomingConnector = new IncomingRouteConnector(fTransport, fHub.getKeyedClassLoader());
            fIncomingConnector.start(fTransport.getThreadFactory(), inputThreadName);
        }
        else
        {
            //  The incoming connection starts first
            fIncomingConnector = new IncomingRouteConnector(fTransport, fHub.getKeyedClassLoader());
            fIncomingConnector.start(fTransport.getThreadFactory(), inputThreadName);

            //  the outgoing stream uses the version of the incoming stream
            int streamVersion = fIncomingConnector.getInputStreamVersion();

            fOutgoingConnector = new OutgoingRouteConnector(fTransport, streamVersion, fHub.getKeyedClassLoader());
            fOutgoingConnector.start(fTransport.getThreadFactory(), outputThreadName);
        }

        //  wait for the routes to be established
        boolean incomingConnectionFailed = fIncomingConnector.blockUntilRouteEstablished();
        boolean outgoingConnectionFailed = fOutgoingConnector.blockUntilRouteEstablished();
        if (incomingConnectionFailed || outgoingConnectionFailed)
        {
            throw new IOException("An error occurred when establishing the route connectors.");
        }
    }

    /**
     * Only the outgoing connector is stopped here. The null check makes this a no-op when setUp
     * never created it.
     */
    public void tearDown()
    {
        if (fOutgoingConnector != null)
            fOutgoingConnector.stop(2000);
    }

    /**
     * Thread that sends outgoing messages.
     */
    private OutgoingRouteConnector fOutgoingConnector;

    /**
     * Thread that waits and processes incoming messages.
     */
    private IncomingRouteConnector fIncomingConnector;

    private final ABaseTransport fTransport;
    private final PostOfficeHub fHub;
    
}
