package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * <P>The <CODE>ServerInstanceLocator</CODE> class is used when creating a
 * Client Server connection. It holds the server host name and port, the
 * local binding, the socket buffer sizes and the socket factory used to
 * create the client sockets.</p>
 *
 */
public final class ServerInstanceLocator 
{
	
	/**
	 * createSocket2 compares against this value with equals. While the local name and port stay at
	 * these defaults, no explicit local bind is made.
	 */
	public static final String kDefaultLocalHostName = "localhost";
    /**
     * Port 0 lets the system choose the local port.
     */
    public static final int kDefaultLocalPort = 0;
    
	
    private static final String kDisplaySocketCreationProperties = 
    	"com.dorratra.isengard.print.socket.creation.properties";
    
    // Private fields
    private final String fHostName;
    private final int fPort;
    /**
     * Checked in the constructor, so the instanceof tests and getSocketType can dereference it
     * without a null check.
     */
    private final ISocketFactory fSocketFactory; // guaranteed to be non-null
    private String fLocalHostName;
    private int fLocalPort;
    private int fSocketSendBufferSize;
    private int fSocketReceiveBufferSize;
    /**
     * Defaults to false. With false, createSocket makes only the single connection attempt by
     * name.
     */
    private boolean fTryIPAddress;
    
    private IndexedProperties fSocketCreationProperties; // guaranteed to be non-null
        // i.e., default is used when no properties are set by user
        
    private IModuleFeedbackChannel fFeedback;
    
    /**
     * Construct a server instance locator that will use the default socket
     * factory.
     *
     * @param hostName The server name. Should not be <CODE>null</CODE>.
     * @param port The port number, in the range 0 to 65535.
     * @param feedback The Feedback Channel to use for debugging purposes.
     */
    public ServerInstanceLocator(String hostName, int port, IModuleFeedbackChannel feedback) 
    {
    	// The three-argument constructor has no feedback parameter, so the channel is assigned
    	// after chaining. Locators built directly with a factory keep a null channel, and
    	// createSocket2 then skips its debug output.
    	this(hostName, port, new DefaultSocketFactory(feedback));
        fFeedback = feedback;
    }
    
    /**
     * Construct a server instance locator.
     *
     * @param hostName The server name. Should not be <CODE>null</CODE>.
     * @param port The port number, in the range 0 to 65535.
     * @param socketFactory The socket factory used to create sockets. Should not
     *                      be <CODE>null</CODE>.
     */
    public ServerInstanceLocator(String hostName, int port,
                                 ISocketFactory socketFactory) 
    {
        // Checks arguments and throws exception if arguments are "null".
    	CheckParameter.notNull("Server Host Name", hostName);
        CheckParameter.notNull("Socket Factory", socketFactory);
        // The port is checked before any field is assigned, so a bad port fails before anything is
        // stored.
        checkPortRange(port);
        
        // Initialize non-optional configuration values
        fHostName = hostName.trim();
        fPort = port;
        
        // Initialize optional configuration values
        fLocalHostName = kDefaultLocalHostName;
        fLocalPort = kDefaultLocalPort;
        // Both buffer sizes default to 32768 bytes. The setters reject values below 1.
        fSocketSendBufferSize = 32768;
        fSocketReceiveBufferSize = 32768;
        
        fSocketFactory = socketFactory;
        
        fSocketCreationProperties = new IndexedProperties();
    }
    
    /**
     * <P>Indicates if the client is requesting HTTP tunneling to connect
     * to the server, i.e. if the socket factory is an HTTP socket factory.</p>
     *
     * @return <CODE>true</CODE> if HTTP tunneling is requested and 
     * <CODE>false</CODE> otherwise.
     */
    public boolean isHttpTunnelingRequested() 
    {
        // Get socket factory
        return (getSocketFactory() instanceof IHTTPSocketFactory);
    }
    
    /**
     * <P>Returns the SSL context to be used in an SSL handshake with the
     * server's socket factory. This value is set to <CODE>null</CODE> if SSL is
     * not requested.</P>
     *
     * @return SSLContext for SSL-based communications.
     */
    public SSLContext getSSLContext() 
    {
        // Stays null for plain and HTTP factories. Only a factory implementing ISSLSocketFactory
        // supplies a context.
        SSLContext result = null;
        
        // Get the socket factory
        if ( getSocketFactory() instanceof ISSLSocketFactory ) {
            ISSLSocketFactory socketFactory =
                (ISSLSocketFactory)getSocketFactory();
            
            result = socketFactory.getSSLContext();
        }
        // If SSL is not requested then result stays null
        
        return result;
    }
    
    /**
     * <P>Indicates if the proxy must perform a host name verification when SSL
     * is involved. If SSL is requested the SSL socket factory decides,
     * otherwise it is <CODE>false</CODE>.</P>
     *
     * @return The flag indicating if host name verification is required.
     */
    public boolean shouldValidateHostname() 
    {
        // False whenever the factory is not an SSL factory.
        boolean result = false;
        
        // Get the socket factory
        if ( getSocketFactory() instanceof ISSLSocketFactory ) {
            ISSLSocketFactory socketFactory =
                (ISSLSocketFactory)getSocketFactory();
            
            result = socketFactory.shouldValidateHostname();
        }
        // If SSL is not requested then result stays false
        
        return result;
    }
    
    /**
     * <P>Returns an array of strings representing the cipher suites to be used
     * in an SSL handshake with the server's socket factory and the client. 
     * This value is set to <CODE>null</CODE> if SSL is not requested.</P>
     *
     * @return An array of strings representing the cipher suites to be used
     * in an SSL handshake.
     */
    public String[] getCipherSuites() 
    {
        // Callers must handle null when SSL is not in use.
        String[] result = null;
        
        // Get the socket factory
        if ( getSocketFactory() instanceof ISSLSocketFactory ) {
            ISSLSocketFactory socketFactory =
                (ISSLSocketFactory)getSocketFactory();
            
            result = socketFactory.getCipherSuites();
        }
        // If SSL is not requested then result stays null
        
        return result;
    }
    
    /**
     * <P>Returns an array of strings representing the protocols to be
     * selected for the server's socket factory and the client. 
     * This value is set to <CODE>null</CODE> if SSL is not requested.</P>
     *
     * @return An array of strings representing the protocols to be
     * selected for the server's socket factory and the client.
     */
    public String[] getProtocols() 
    {
        // Callers must handle null when SSL is not in use.
        String[] result = null;
        
        // Get the socket factory
        if ( getSocketFactory() instanceof ISSLSocketFactory ) {
            ISSLSocketFactory socketFactory =
                (ISSLSocketFactory)getSocketFactory();
            
            result = socketFactory.getProtocols();
        }
        // If SSL is not requested then result stays null
        
        return result;
    }
    
    /**
     * <P>Indicates if the client is requesting SSL communications, i.e. if the
     * socket factory is an SSL socket factory.</p>
     *
     * @return <CODE>true</CODE> if SSL is requested and 
     * <CODE>false</CODE> otherwise.
     */
    public boolean isSSLRequested() 
    {
        return (getSocketFactory() instanceof ISSLSocketFactory);
    }
    
    /**
     * Get the name of the server.
     *
     * @return The name of the server. Will not be <CODE>null</CODE>.
     */
    public String getHostName() 
    {
        return fHostName;
    }

    /**
     * Get the port number on which the server is listening (port number
     * on which the server created the server socket).
     *
     * @return The port number the server is listening on.
     */
    public int getPort() 
    {
        return fPort;
    }
    
    /**
     * <P>Get the host name used by the client to bind the local
     * TCP/IP address where the socket will be bind.
     *
     * @return The local host name.
     */
    public String getLocalHostName() 
    {
        return fLocalHostName;
    }

    /**
     * Set the host name to which the client wants to bind the local
     * host name.
     *
     * @param localHostName The host name to bind to.
     * @exception IllegalArgumentException is thrown if no IP address can be
     *                                     found for the host name.
     */
    public void setLocalHostName(String localHostName) 
    {
        // Trimming happens before the comparison, so " localhost " is treated as the default name
        // and skips the lookup.
        if ( localHostName != null ) {
            localHostName = localHostName.trim();
        }
        
        // Check host name validity
        if ( !"localhost".equals(localHostName) ) {
            try {
                // Resolving here makes an unknown name fail when it is set, not later when a
                // socket is created. The resolved address is not kept. createSocket2 resolves the
                // name again.
                InetAddress.getByName(localHostName);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException(
                    "No IP address can be found for the host name: " +
                    localHostName
                );
            }
        }
        
        fLocalHostName = localHostName;
    }

    /**
     * <P>Get the local port number the client socket is bound to.</P> 
     *
     * @return The local port number.
     */
    public int getLocalPort() 
    {
        return fLocalPort;
    }

    /**
     * Set the local port number for the client socket. Valid
     * range is 0 to 65535, inclusive.
     *
     * @param localPort The local port number.
     * @exception IllegalArgumentException is thrown if the port number is less
     *                                     than 0 or greater than 65535.
     */
    public void setLocalPort(int localPort) 
    {
        // Same range as the server port. Zero keeps the default of letting the system choose.
        checkPortRange(localPort);
        fLocalPort = localPort;
    }
    
    /**
     * Get the receive buffer size for any socket this client will create.
     *
     * @return The receive buffer size in number of bytes.
     */
    public int getSocketReceiveBufferSize() 
    {
        return fSocketReceiveBufferSize;
    }

    /**
     * <P>Set the receive buffer size for any socket this client will create.</P> 
     *
     * @param bufferSize The size of the socket buffer (in number of bytes).
     * @exception IllegalArgumentException is thrown if the buffer size is less
     *                                     than 1.
     */
    public void setSocketReceiveBufferSize(int bufferSize) 
    {
        // Zero and negative sizes are rejected. There is no upper limit.
        if ( bufferSize <= 0 ) {
            throw new IllegalArgumentException("illegal buffer size: " +
                                               bufferSize);
        }
        
        fSocketReceiveBufferSize = bufferSize;
    }
    
    
    /**
     * <P>Get the push/pull try low level ip address flag.</P> 
     *
     * @return <CODE>true</CODE> if we should try IP address.
     */
    public boolean getTryIPAddressFlag() 
    {
        return fTryIPAddress;
    }
    
    /**
     * <P>Set the push/pull try low level ip address flag.</P> 
     *
     * @param tryIPAddr <CODE>true</CODE> if we should try IP address.
     */
    public void setTryIPAddressFlag(boolean tryIPAddr) 
    {
        fTryIPAddress = tryIPAddr;
    }
    
    /**
     * <P>Get the send buffer size for any socket this client will create.</P>
     *
     * @return The send buffer size in number of bytes.
     */
    public int getSocketSendBufferSize() 
    {
        return fSocketSendBufferSize;
    }

    /**
     * <P>Set the send buffer size for any socket this client will create.</P> 
     *
     * @param bufferSize The size of the socket buffer (in number of bytes).
     * @exception IllegalArgumentException is thrown if the buffer size is less
     *                                     than 1.
     */
    public void setSocketSendBufferSize(int bufferSize) 
    {
        if ( bufferSize <= 0 ) {
            throw new IllegalArgumentException("illegal buffer size: " + bufferSize);
        }
        
        fSocketSendBufferSize = bufferSize;
    }

    /**
     * <P>Get the socket type this client will create.</P> 
     *
     * @return The socket type.
     */
    public String getSocketType() 
    {
        return getSocketFactory().getSocketType();
    }
    
    /**
     * <P>Get a new socket based on this server instance locator.</P> 
     *
     * @return The client socket that was created.
     */
    public Socket createSocket() throws IOException 
    {
        // The first attempt always uses the host name as given. An IP address fallback is tried
        // only after it fails, and only when the try-IP-address flag is set.
        IOException thrownException = null;
        
        try {
            return createSocket2(getHostName());
        } catch (IOException e) {
            thrownException = e;
        }
        
        InetAddress[] addresses = new InetAddress[0];
        try {
            // A failed lookup leaves the array empty, so the first connection error is rethrown
            // rather than the lookup error.
            addresses = InetAddress.getAllByName(getHostName());
        } catch (UnknownHostException e) {
        }
        
        if ( addresses.length < 1 || !fTryIPAddress ) {
            // No IP address fallback possible or requested, so just rethrow
            // the result of the first attempt
            throw thrownException;
        }
        
        // Try to connect attempting to connect using the IP address of the 
        // server.  Take first success.
        for ( InetAddress anAddress : addresses ) {
            String ipAddress = anAddress.getHostAddress();
            
            try {
                return createSocket2(ipAddress);
            } catch (IOException e) {
                thrownException = e;
            }
        }
        
        throw thrownException;
    }
    
    /**
     * Creates a socket attempting to connect using the provided host name.
     */
    private Socket createSocket2(String host) throws IOException 
    {
        Socket socket = null;
        
        // Client can bind to a specific local host name and/or local port, or 
        // it can not care and let the underlying system give it a dynamic name
        // and/or port.
        // The decision here is to use the only the JDK's "create socket" method 
        // that receives host name and port parameters if the user does not care 
        // about anything other than the default values for the local host name & 
        // port.
        //
        if    (    ( getLocalHostName().equals(ServerInstanceLocator.kDefaultLocalHostName) )
                && ( getLocalPort() == ServerInstanceLocator.kDefaultLocalPort) )
        {
            // Connect to server having the given host name & port
            socket = getSocketFactory().createSocket(host, getPort());
        } else {
            // The client wants to control the local host name and/or local port,
            // need to use a "create socket" method that allows to control the
            // local host name and /or port
            
            // Do lookup for client local host name and then use the result to
            // create the client socket.
            socket = getSocketFactory().createSocket(
                host,
                getPort(),
                InetAddress.getByName(getLocalHostName()),  // local host name
                getLocalPort()                              // local port 
            );
        }
        
        // The configured send and receive sizes are not applied to the socket here. When debugging
        // is on, only the socket's own values are logged.
        if ( socket != null ) {
            if ( (fFeedback != null) && fFeedback.isDebugEnabled() ) {
                fFeedback.debug(
                    "Do not set Send/Receive Buffer Size. Keep original values: " +
                    socket.getSendBufferSize() + "/" + socket.getReceiveBufferSize()
                );
            }
        }
        
        return socket;
    }
    
    /**
     * Get socket creation properties set on the server instance locator.
     */
    public IndexedProperties getSocketCreationProperties() 
    {
        // A copy is returned, so changes the caller makes do not reach this locator's stored
        // properties.
        return getDefensiveCopy(fSocketCreationProperties);
    }
    
    /**
     * Set the socket creation properties.
     *
     * @param socketCreationProperties The socket creation properties.
     *                                 Cannot be <code>null</code>.
     */
    public void setSocketCreationProperties(IndexedProperties socketCreationProperties) 
    {
        CheckParameter.notNull("Properties", socketCreationProperties);
        
        // The copy is stored, so later changes to the caller's object do not affect this locator.
        fSocketCreationProperties = getDefensiveCopy(socketCreationProperties);
        
        // Print the socket creation properties if requested
        if ( Boolean.getBoolean(kDisplaySocketCreationProperties) ) {
            System.out.println(
                "Isengard socket creation properties: " +
                fSocketCreationProperties);
        }
    }
    
    //
    // Static Factory Methods
    //
    
    /**
     * Creates a ServerInstanceLocator from a String of the form
     * <host>:<port>,<socket factory class name>.
     *
     * @param hostPortAndSocketFactory  String describing server, port number
     *                                  and socket factory.
     * @param properties                IndexedProperties corresponding to the 
     *                                  String passed in.
     * @param feedback                  A feedback channel for error reporting.
     *
     * @return The server instance locator built from the properties.
     */
    public static ServerInstanceLocator valueOf(String hostPortAndSocketFactory, 
                                                IndexedProperties properties,
                                                IModuleFeedbackChannel feedback) {
        CheckParameter.notNull("String Representation of Socket Factory", hostPortAndSocketFactory);
        CheckParameter.notNull("Properties", properties);
        CheckParameter.notNull("Feedback Channel", feedback);
        
        // Splitting happens at the first ':' and the first ','. For example,
        // "srv:5001,a.b.Factory" gives host "srv", port 5001 and factory "a.b.Factory". If either
        // separator is missing, substring throws an unchecked index exception. A non-numeric port
        // throws NumberFormatException.
        int index1 = hostPortAndSocketFactory.indexOf(':');
        int index2 = hostPortAndSocketFactory.indexOf(',');
        
        String host = hostPortAndSocketFactory.substring(0, index1);
        int port = Integer.parseInt(
            hostPortAndSocketFactory.substring(index1 + 1, index2)
        );
        String factory = hostPortAndSocketFactory.substring(index2 + 1);
        
        // These calls write into the caller's properties object, so the parsed host, port and
        // factory remain in it after this method returns.
        ServerInstanceLocatorPropertiesParser.setServerHostNameProperty(
            properties, host
        );
        ServerInstanceLocatorPropertiesParser.setServerPortProperty(
            properties, port
        );
        ServerInstanceLocatorPropertiesParser.setSocketFactoryProperty(
            properties, factory
        );
        
        ServerInstanceLocatorPropertiesParser parser = null;
        
        try {
            parser = new ServerInstanceLocatorPropertiesParser(properties, false, null, feedback);
        }
        catch (IsengardException e) {
            // Parse failures are rethrown as an unchecked exception, so callers of valueOf need no
            // checked-exception handling.
            throw new RuntimeException(
                "Unable to parse Isengard client properties file."
            );
        }
        return parser.getServerInstanceLocator();
    }
    
    /**
     * Creates a ServerInstanceLocator copy with a host name and port different
     * than the ones in the original ServerInstanceLocator.
     * 
     * @param host The new host name.
     * @param port The new port number.
     * @param original The ServerInstanceLocator to copy.
     * @return Guaranteed not to be <CODE>null</CODE>.
     * @throws IllegalArgumentException if <CODE>host</CODE> or 
     * <CODE>original</CODE> is null.
     */
    public static ServerInstanceLocator copyOf(String host, int port, ServerInstanceLocator original) {
        CheckParameter.notNull("HostName", host);
        CheckParameter.notNull("ServerInstanceLocator", original);
        
        // The new locator shares the original's socket factory instance, so SSL and HTTP settings
        // come from the same object.
        ServerInstanceLocator newInstanceLocator = 
            new ServerInstanceLocator(host, port, original.getSocketFactory());
                                 
        // The local name is resolved again here. If it no longer resolves, copyOf throws
        // IllegalArgumentException.
        newInstanceLocator.setLocalHostName(original.getLocalHostName());
        newInstanceLocator.setLocalPort(original.getLocalPort());
        newInstanceLocator.setSocketSendBufferSize(original.getSocketSendBufferSize());
        newInstanceLocator.setSocketReceiveBufferSize(original.getSocketReceiveBufferSize());
        // The try-IP-address flag and the feedback channel are not carried over. The copy starts
        // with the flag false and no debug output.
        newInstanceLocator.setSocketCreationProperties(original.getSocketCreationProperties());
        
        return newInstanceLocator;
    }
    
    
    //
    // Override java.lang.Object Methods
    //
    
    /* (Non javadoc) See javadoc for java.lang.Object.toString.
     */
    public String toString() 
    {
        String serverString = getHostName();
        
        // Use [serverName]:port representation of Isengard Server
		if ( (serverString != null) && serverString.indexOf(':') != -1 ) {
			serverString = "[" + getHostName() + "]";
		}
		
		StringBuffer buffer = new StringBuffer(String.valueOf(serverString));
		buffer.append(":");
		buffer.append(getPort());
		buffer.append(",");
		buffer.append(getSocketFactory().getClass().getName());
		
		return buffer.toString();
    }
    
    /* (Non javadoc) See javadoc for java.lang.Object.equals.
     */
    public boolean equals(Object object) 
    {
        if ( object == this ) {
            return true;
        }
        
        if ( !(object instanceof ServerInstanceLocator) ) {
            return false;
        }
        
        ServerInstanceLocator compareTo = (ServerInstanceLocator)object;
        
        // Socket factories are compared by class name, not by instance. Two locators with
        // different factory objects of the same class compare equal. The try-IP-address flag, the
        // feedback channel and the socket creation properties are left out of equality.
        if    (    getHostName().equals(compareTo.getHostName()) 
                && ( getPort() == compareTo.getPort() )
                && ( getLocalHostName().equals(compareTo.getLocalHostName()) )
                && ( getLocalPort() == compareTo.getLocalPort() )
                && ( isHttpTunnelingRequested() == compareTo.isHttpTunnelingRequested() )
                && ( getSocketSendBufferSize() == compareTo.getSocketSendBufferSize() )
                && ( getSocketReceiveBufferSize() == compareTo.getSocketReceiveBufferSize() )
                && ( getSocketFactory().getClass().getName().equals
                        (compareTo.getSocketFactory().getClass().getName()) )
            )
        {
            return true;
        } else {
            return false;
        }
    }

    /* (Non javadoc) See javadoc for java.lang.Object.hashCode.
     */
    public int hashCode() 
    {
        int result = 17; // Start at 17
    
        // Uses exactly the fields compared in equals, so equal locators produce equal hashes. Any
        // field added to equals must also be added here. Multiplying by 37 may overflow, which
        // simply wraps.
        result = 37 * result + getHostName().hashCode();
        result = 37 * result + getPort();
        result = 37 * result + getLocalHostName().hashCode();
        result = 37 * result + getLocalPort();
        result = 37 * result + ( isHttpTunnelingRequested() ? 1 : 0 ); // boolean
        result = 37 * result + getSocketSendBufferSize();
        result = 37 * result + getSocketReceiveBufferSize();
        result = 37 * result + getSocketFactory().getClass().getName().hashCode();
    
        return result;
    }
    
    //
    // Private Methods
    //
    
    /**
     * Get the socket factory.
     *
     * @return The socket factory for this server instance locator. Guaranteed
     *         not to be <CODE>null</CODE>.
     */
    private ISocketFactory getSocketFactory() 
    {
        return fSocketFactory;
    }
    
    /**
     * Gets the http socket factory used by this server instance locator
     * (if it is one).
     * @return The http socket factory used by this server instance locator
     *         (if it is one), <code>null</code> otherwise.
     */
    public IHTTPSocketFactory getHttpSocketFactory() 
    {
        // Returns null rather than throwing when tunneling is not in use. This matches
        // isHttpTunnelingRequested.
        if ( fSocketFactory instanceof IHTTPSocketFactory ) {
            return (IHTTPSocketFactory)fSocketFactory;
        } else {
            return null;
        }
    }
    
    /**
     * Gets a defensive copy of the passed in <CODE>IndexedProperties</CODE>.
     * @param properties The <CODE>IndexedProperties</CODE> to copy.
     * @return The copy.
     */
    private IndexedProperties getDefensiveCopy(IndexedProperties properties) 
    {
        return IndexedProperties.newInstance(properties);
    }
    
    /**
     * Check if the port number in within range [0, 65535], inclusive,
     * then throw an illegal argument exception if not.
     *
     * @param port The port number to check.
     * @exception IllegalArgumentException is thrown if the port number falls
     *                                     outside the valid port number range.
     */
    private void checkPortRange(int port) 
    {
        // Make sure port number is with range.
        if ( (port < 0) || (port > 65535) ) {
            throw new IllegalArgumentException("port out of range:" + port);
        }
    }
}
