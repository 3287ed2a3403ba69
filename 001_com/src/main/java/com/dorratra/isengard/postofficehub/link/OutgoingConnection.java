/*
 * Opens an outgoing hub link over a plain socket. The locator creates the socket, the factory
 * wraps it in a version-3 client transport, the client handshake runs, and the transport connects
 * to the named hub agent using the locator's socket creation properties. The socket runs with the
 * configured timeout during setup and goes back to its original timeout after success. A failure
 * or null hub name closes both the transport and the socket in the finally block, while close
 * later closes the kept transport and the socket.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OutgoingConnection
    implements IOutgoingConnection
{
    private static Module sModule = new Module("OutgoingConnection");

    private final TransportConfiguration fTransportConfig;
    private final ServerInstanceLocator fServerLocator;
    private final PostOfficeHub fHub;
    private IRemoteClientTransport fTransport;
    /**
     * Set as soon as the transport is built, before success, so close can still release the socket
     * after a failed attempt.
     */
    private Socket fSocket;

    public OutgoingConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator,
                              PostOfficeHub hub)
    {
        this.fTransportConfig = transportConfig;
        this.fServerLocator = serverLocator;
        this.fHub = hub;
    }

    public String connect(String hubAgentDomain, String hubAgentName)
        throws IOException
    {
        String hubName = null;
        IRemoteClientTransport tempTransport = null;
        Socket socket = null;
        IModuleFeedbackChannel fb = this.fHub.getFeedbackChannel();

        try
        {
            TransportFactory factory = new TransportFactory();
    
            socket = this.fServerLocator.createSocket();
    
            tempTransport = factory.newSocketTransportInstance(socket,
                                                               3);
    
            this.fSocket = socket;

            // The 30000 ms value is set and then at once replaced by the configured socket
            // timeout, so the configured value governs the handshake and connect.
            int connectTimeout = 30000;
            // Saved so the socket can return to it once the hub connection is up.
            int initialTimeoutValue = socket.getSoTimeout();
    
            socket.setSoTimeout( connectTimeout );
            // Disables Nagle's algorithm so small handshake and protocol messages go out without
            // batching delay.
            socket.setTcpNoDelay(true); 
    
            socket.setSoTimeout(this.fTransportConfig.getSocketTimeout());
    
            if (fb.isDebugEnabled(sModule))
            {
                fb.debug(sModule, "Established client connection: host: " +
                         socket.getInetAddress() + ", port: " + socket
                         .getPort() + ", socket send buffer size [bytes]: " +
                         socket.getSendBufferSize() +
                         ", socket receive buffer size [bytes]: " + socket
                         .getReceiveBufferSize());
            }
            
            tempTransport.setThreadFactory(this.fHub.getThreadFactory());
            
            tempTransport.setTransportConfiguration(this.fTransportConfig);
            
            ClientHandShaker clientHandShaker = new ClientHandShaker(fTransportConfig);
            
            clientHandShaker.doInitialHandshake(tempTransport);
    
            tempTransport.initialize(this.fHub);
    
            hubName = tempTransport.connect(hubAgentDomain,
                                            hubAgentName,
                                            this.fServerLocator.getSocketCreationProperties());
    
            // The original timeout is restored only on this success path; on failure the socket is
            // closed instead.
            this.fTransport = tempTransport;
            //now back to original timeout.
            this.fSocket.setSoTimeout(initialTimeoutValue);
        }
        catch (SocketTimeoutException e)
        {
            // socket is null when createSocket itself timed out. Otherwise the log shows the
            // timeout in force, normally the configured one.
            if (socket != null)
            {
                fb.debug(sModule, "Client connection attempt timed out after " +
                         socket.getSoTimeout() + " milliseconds: host: " +
                         socket.getInetAddress() + ", port: " + socket.getPort());
            }
            // Rethrown after logging, and the finally block still runs its cleanup.
            throw e;
        }
        finally
        {
            // Acts only when no hub name was obtained and a transport exists, closing the
            // transport first and then the socket.
            closeTransportOnConnectionFailure(hubName,tempTransport,socket);
        }
    
        return hubName;
    }

    public boolean isConnected()
    {
        if ((this.fTransport == null) || (this.fTransport.isClosed()))
        {
            return false;
        }

        return true;
    }

    public void close()
    {
        // Only an open transport is closed, but the socket is closed in every case.
        if (isConnected())
        {
            this.fTransport.close();
        }
        
        closeSocket(this.fSocket);
    }

    private void closeTransportOnConnectionFailure(String hubName,IRemoteTransport tempTransport,Socket socket)
    {
        if ((hubName == null) && (tempTransport != null))
        {
            tempTransport.close();
            closeSocket(socket);
        }
    }

    private void closeSocket(Socket socket)
    {
        // A null socket is skipped, and an IOException from close is ignored because the socket is
        // being discarded anyway.
        if( socket != null ) {
            try {
                socket.close();
            } catch( IOException e ) {
            }
        }
    }

}
