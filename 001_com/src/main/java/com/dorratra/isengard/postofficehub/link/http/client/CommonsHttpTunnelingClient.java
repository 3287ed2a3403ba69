package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * CommonsHttpTunnelingClient is an implementation of
 * IHttpTunnelingClient and acts as a client for the
 * HTTP Tunneling Service.
 * 
 */
public class CommonsHttpTunnelingClient implements IHttpTunnelingClient {
    /** The Default Hostname verifier that will accept any certificate whose hostname and domain
     *  name match the hostname verifier hostname and domain name */
    public static final DefaultHostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new DefaultHostnameVerifier();
	
	/** The Module */
    private static Module sModule = new Module("CommonsHttpTunnelingClient");

	/** An EMPTY array */
	private static final byte[] kEmptyArray = new byte[0];
	
	/** The tunneling service context */
	private static final String kTunnelingServiceContext = "/em/transport/services/IsengardHttpTunnelingService";
	
	/** The character set to use for the request and response. */
	private static final String kCharset = "UTF-8";
	
	private static final ContentType kContentType = ContentType.create("text/xml", kCharset);
	
	/** The SOAP connect request as a String */
	private static final String kConnectSOAPRequest = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:connect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"/></soapenv:Body></soapenv:Envelope>";

	/** The SOAP disconnect request as a String */
	private static final String kDisconnectSOAPRequest = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:disconnect soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"/></soapenv:Body></soapenv:Envelope>";

	/** The SOAP transfer request (start) as a String */
	private static final String kTransferSOAPRequestStart =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><in0 xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	
	/** The SOAP transfer request (end) as a String */
	private static final String kTransferSOAPRequestEnd = 
		"</in0></ns1:transfer></soapenv:Body></soapenv:Envelope>";

	/** The SOAP Empty transfer request as a string */
	private static final String kEmptyTransferSOAPRequest = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transfer soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><in0 xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"></in0></ns1:transfer></soapenv:Body></soapenv:Envelope>";

	/** The SOAP transfer response (start) as a String */
	private static final String kTransferSOAPResponseStart =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transferResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><transferReturn xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String kTransferSOAPResponseEnd = 
		"</transferReturn></ns1:transferResponse></soapenv:Body></soapenv:Envelope>";

	/** The SOAP fault string */
	private static final String kErrorSOAPResponseStart =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><soapenv:Fault>";
	
	/** The SOAP fault end */
	private static final String kErrorSOAPResponseEnd = 
		"</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	
	/** The same thing but as byte arrays so that we can minimize creation/copying */
	private static byte[] sTransferSOAPRequestStartBytes;
	private static byte[] sTransferSOAPRequestEndBytes;
	private static byte[] sEmptyTransferSOAPRequestBytes;
	private static int sTransferSOAPResponseStartNumBytes;
	private static int sTransferSOAPResponseEndNumBytes;
	
	/** Initialize the static member variables */
	static {
		try {
			sTransferSOAPRequestStartBytes = kTransferSOAPRequestStart.getBytes(kCharset);
			sTransferSOAPRequestEndBytes = kTransferSOAPRequestEnd.getBytes(kCharset);
			sEmptyTransferSOAPRequestBytes = kEmptyTransferSOAPRequest.getBytes(kCharset);
			sTransferSOAPResponseStartNumBytes = kTransferSOAPResponseStart.getBytes(kCharset).length;
			sTransferSOAPResponseEndNumBytes = kTransferSOAPResponseEnd.getBytes(kCharset).length;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Charset " + kCharset + " is not supported.");
		}
	}
	
	/** The Http client */
	private HttpClient fHttpClient;

    /** The Connection Manager */
    private ClientConnectionManager fConnManager;

    /** The Proxy Configuration */
    private ProxyConfiguration fProxyConfig;
    
    /** The request configuration */
    private final RequestConfig requestConfig;

    /** The socket configuration */
    private final SocketConfig socketConfig;
    
    /** The retry handler */
    private HttpRequestRetryHandler retryHandler;
	
	/** The tunneling service address */
	private String fTunnelingServiceAddress;

	/** The HTTP Post Method */
	private HttpEntityEnclosingRequestBase fMethod;
	
	/** The Output Stream */
	private NonSyncByteArrayOutputStream fOutStream; 
	
	/** The server host Name */
	private final String fHostName;
	
	/** The server port */
	private final int fPort;
	
	/** The SSL Context */
	private final SSLContext fSSLContext;
	
	/** The flag indicating if we should validate the hostname of the certificate */
	private final boolean fValidateHostname;
	
	/** Array of cipher suites to be accepted from an HTTPS server. */
	private String[] fCipherSuites;
	
	/** Array of SSL protocol names to be enabled */
	private String[] fProtocols;    
    
    /** A flag indicating whether or not we should try to convert the hostname to an IP address in
     *  order to connect */
    private boolean fTryIPAddress;

    /** The Feedback Channel */
    private IModuleFeedbackChannel fFeedback;
    
	/**
	 * Creates a new HTTP Tunneling Client to the Server at the specified location
	 * 
	 * @param hostName - the host name (e.g. localhost)
	 * @param port - the port to connect to (e.g. 8080)
	 * @param socketSendBufferSize - the socket send buffer size
	 * @param socketRecieveBufferSize - the socket recv buffer size
	 * @param context - the ssl context
	 * @param validateHostname - true if the hostname of the server certificate should be validated
	 * @param cipherSuites - A list of cipher suite names to enable. If none is specified, the default list is used.
	 * @param protocols - A list of protocol names to enable. If none is specified, the default list is used.
     * @param tryIPAddress - true if we should try converting the hostname to an IP address to connect, false otherwise
     * @param feedback - the feedback channel
	 */
	public CommonsHttpTunnelingClient(String hostName, int port, int socketSendBufferSize,
			int socketRecieveBufferSize, SSLContext context, 
			boolean validateHostname, String[] cipherSuites, String[] protocols,
            boolean tryIPAddress, IModuleFeedbackChannel feedback) {

		System.setProperty("com.dorratra.org.apache.commons.logging.Log", "com.dorratra.org.apache.commons.logging.impl.NoOpLog");
        
		fHostName = hostName;
		fPort = port;
		fSSLContext = context;
		fValidateHostname = validateHostname;
		fCipherSuites = cipherSuites;
        fProtocols = protocols;
        
        fFeedback = feedback;
        fTryIPAddress = tryIPAddress;
        
        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(10000)
                .setSocketTimeout(10000)
                .build();
        
        socketConfig = SocketConfig.custom()
                .setSndBufSize(socketSendBufferSize)
                .setRcvBufSize(socketRecieveBufferSize)
                .setSoKeepAlive(true)
                .setSoTimeout(10000)
                .build();
        
        retryHandler = new DefaultHttpRequestRetryHandler(0, false);
	}

	/**
	 * Connects to the tunneling server.
	 * @throws HTTPNotRunningException 
	 * @see com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient#connect()
	 */
    @Override
	public void connect() throws HTTPNotRunningException {
        HTTPNotRunningException thrownException = null;

        try {
            connect2(fHostName);
        } catch (HTTPNotRunningException ex) {
            thrownException = ex;
            
            if (!fTryIPAddress) {
                throw thrownException;
            }
            
            InetAddress[] addresses = new InetAddress[0];
            
            // Try to resolve the host name
            try {
                addresses = InetAddress.getAllByName(fHostName);
            } catch (UnknownHostException ex1) {
                throw thrownException;
            }
            
            // Loop through each address and try to connect to it
            for (InetAddress inetAddress : addresses) {
                String address = inetAddress.getHostAddress();
                
                try {
                    connect2(address);
                    return; // We connected! Return
                } catch (HTTPNotRunningException ex1) {
                    thrownException = ex1;
                }
            }
            
            throw thrownException;
        }
	}
	
    private void connect2(String host) throws HTTPNotRunningException {
        host = determineAndFormatIPv6HostAddress(host);
        
        // An IPv6 address contains colons itself, so it is enclosed in square brackets
        // to keep it apart from the port.
        if (fSSLContext == null) {
            fTunnelingServiceAddress = "http://" + host + ":" + fPort + kTunnelingServiceContext;
        } else {
            fTunnelingServiceAddress = "https://" + host + ":" + fPort + kTunnelingServiceContext;
        }

        boolean connected = false;
        fMethod = new HttpPost(fTunnelingServiceAddress);
        fMethod.setConfig(requestConfig);
        fMethod.setHeader("SOAPAction", "\"\"");
        fMethod.getParams().setParameter(ClientPNames.VIRTUAL_HOST, new HttpHost(fHostName, fPort));
        fOutStream = new NonSyncByteArrayOutputStream();
        
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .build();
        
        try {
            HttpEntity myEntity;

            // create the client
            HttpClientBuilder clientBuilder = HttpClients.custom()
                    .setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                    .setDefaultSocketConfig(socketConfig)
                    .setRetryHandler(retryHandler);
            
            if (fSSLContext != null) {
                // Should we validate the certificate's hostname?
                SSLConnectionSocketFactory sf = new SSLConnectionSocketFactory(fSSLContext, 
                        (fProtocols != null && fProtocols.length == 0)? null : fProtocols, 
                        (fCipherSuites != null && fCipherSuites.length == 0)? null : fCipherSuites,
                        fValidateHostname ? DEFAULT_HOSTNAME_VERIFIER : AcceptAllHostnameVerifier.INSTANCE);
                clientBuilder.setSSLSocketFactory(sf);
            }
                        
            enableProxyServerSupport(clientBuilder);
            HttpClient httpClient = clientBuilder.build();
            fConnManager = httpClient.getConnectionManager();

            // send the SOAP connect request
            myEntity = new StringEntity(kConnectSOAPRequest, kContentType);
            ((AbstractHttpEntity)myEntity).setChunked(true);
            fMethod.setEntity(myEntity);
            HttpResponse status = httpClient.execute(fMethod);
            
            // only do this after creating our client
            fHttpClient = httpClient;
            
            if (getStatusCode(status) != HttpStatus.SC_OK) {
                String faultMsg = getFaultMessageAsString(status, kCharset);
                throw new RemoteException("Error when connecting to tunneling server: " + faultMsg);
            } 
            
            // Connected!
            connected = true;
        } catch (Exception ex) {
            throw new HTTPNotRunningException("The HTTP Tunneling server cannot be reached at: " +
                    fTunnelingServiceAddress + ": " + ex.getMessage(), ex);
        } finally {
            fMethod.releaseConnection();
            if (!connected) {
                // disconnect to release the connection
                closeHttpConnection();
                fHttpClient = null;
            }
        }
    }
    
	private String determineAndFormatIPv6HostAddress(String host) {
        try {
			// check to see if this is IPv6
			InetAddress address = InetAddress.getByName(host);
		    ClassLoader classLoader = address.getClass().getClassLoader();
			Class<?> inet6AddressCls = Class.forName("java.net.Inet6Address", true, classLoader);
			if (inet6AddressCls.isInstance(address)) {
			    host = address.getHostName();
			    if (host.equals(address.getHostAddress())) {
				    // It is an IPv6 Address.  We must format this as [1234:abdr::1]
			    	host = "[" + URLEncoder.encode(host, kCharset).replace("%3A", ":") + "]";
			    }
			}
        } catch (ClassNotFoundException ex) {
            // We dont' have IPv6
        } catch (UnknownHostException ex) {
            // The hostname cannot be resolved.  Do nothing and let our default hostname
            // resolution algorithm handle it
        } catch (UnsupportedEncodingException ex) {
            // This will never happen
        }    	
		return host;
	}

    
	/**
	 * Connects to the tunneling server with the specified proxy configuration.
	 * @param config the (non-null) config
	 * @throws HTTPNotRunningException if the connection fails
	 * @see com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient#connect(com.dorratra.isengard.postofficehub.link.http.client.ProxyConfiguration)
	 */
    @Override
	public void connect(ProxyConfiguration config) throws HTTPNotRunningException {
		// hold onto the proxy config and simply call our no-arg connect
		fProxyConfig = config;
		connect();
	}

	/**
	 * Disconnects from the http tunneling server.
	 * @see com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient#disconnect()
	 */
    @Override
	public void disconnect() throws IOException {
		if (fHttpClient != null) {
			try { 
                // send the SOAP disconnect request
                HttpEntity myEntity = new StringEntity(kDisconnectSOAPRequest, kContentType);
                fMethod.setEntity(myEntity);
				HttpResponse status = fHttpClient.execute(fMethod);
				if (getStatusCode(status) != HttpStatus.SC_OK) {
					String faultMsg = getFaultMessageAsString(status, kCharset);
					throw new RemoteException("Error when disconnecting from tunneling server: " + faultMsg);
				} 
			} finally {
				fMethod.releaseConnection();
				closeHttpConnection();
			}
		}
	}

	/**
	 * Transfers the data to the server and returns the data sent back.
	 * @see com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient#transfer(byte[])
	 */
    @Override
	public byte[] transfer(byte[] serverData) throws IOException {
		byte[] result = kEmptyArray;
		if (fHttpClient != null) {
			try {
				byte[] requestBytes = getTransferRequest(serverData);
				HttpEntity myEntity = new ByteArrayEntity(requestBytes, kContentType);
				fMethod.setEntity(myEntity);
				HttpResponse status = fHttpClient.execute(fMethod);
				if (getStatusCode(status) != HttpStatus.SC_OK) {
					String faultMsg = getFaultMessageAsString(status, kCharset);
					throw new RemoteException("Error when transfering data to/from tunneling server: " + faultMsg);
				} 
				byte[] responseBytes = getResponse(status);
				int transferedDataLength = responseBytes.length - 
					sTransferSOAPResponseStartNumBytes - 
					sTransferSOAPResponseEndNumBytes;
				if (transferedDataLength == 0) {
					result = kEmptyArray;
				} else {
					byte[] transferedData = new byte[transferedDataLength];
					System.arraycopy(responseBytes, sTransferSOAPResponseStartNumBytes, 
						transferedData, 0, transferedDataLength);
					result = Base64.decodeBase64(transferedData);
				}
			} finally {
				fMethod.releaseConnection();
				// the connection is kept open
			}
		}
		return result;
	}
	
	/**
	 * Enables proxy server support.
	 * @param clientBuilder - the builder
	 */
	private void enableProxyServerSupport(HttpClientBuilder clientBuilder) {
		if (fProxyConfig != null) {
            Logger.getLogger(CredentialsProvider.class.getName()).setLevel(Level.WARNING);
            clientBuilder.setProxy(new HttpHost(fProxyConfig.getHostName(), fProxyConfig.getPort()));

			if (fProxyConfig.requiresAuthentication()) {
                AuthScope scope = new AuthScope(fProxyConfig.getHostName(), AuthScope.ANY_PORT, fProxyConfig.getRealm());
                String username = fProxyConfig.getUserName();
                
                Credentials credentials;
                
                // A user name of the form DOMAIN\\user gets NTLM credentials
				if (!username.contains("\\")) {
                    credentials = new UsernamePasswordCredentials(username, fProxyConfig.getPassword());
				} else {
					String[] domainUsername = username.split("\\\\");
					String hostname = "";
					try {
						InetAddress addr = InetAddress.getLocalHost();
						hostname = addr.getHostName();
						if (hostname != null) {
							if (hostname.contains(".")) {
								int hostIndex = hostname.lastIndexOf(".");
								hostname = hostname.substring(hostIndex);
							}
						} else {
							hostname = addr.getHostAddress();
						}
					} catch (UnknownHostException e) {
						hostname = "";
					}
					credentials = new NTCredentials(domainUsername[1], fProxyConfig.getPassword(), hostname, domainUsername[0]);
                    fFeedback.verbose(sModule, "NTLM Proxy Credentials: Domain: " + domainUsername[0] + ", Host:" + hostname + ", User Name: " + domainUsername[1]);
				}
                
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(scope, credentials);
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
		}		
	}

	/**
	 * Gets the transfer request
	 * @param serverData - the server data to encode
	 * @return byte[] - the byte array
	 */
	private byte[] getTransferRequest(byte[] serverData) {
		byte[] requestBytes = null;

		if (serverData.length > 0) {
			byte[] encodedData = Base64.encodeBase64(serverData);
			requestBytes = new byte[
		                        sTransferSOAPRequestStartBytes.length + 
		                        encodedData.length + 
		                        sTransferSOAPRequestEndBytes.length];

			// copy the prefix
			System.arraycopy(sTransferSOAPRequestStartBytes, 0, requestBytes, 0, 
				sTransferSOAPRequestStartBytes.length);

			// copy the encoded data
			System.arraycopy(encodedData, 0, requestBytes, 
				sTransferSOAPRequestStartBytes.length, encodedData.length);

			// copy the postfix
			System.arraycopy(sTransferSOAPRequestEndBytes, 0, requestBytes, 
				sTransferSOAPRequestStartBytes.length + encodedData.length, 
				sTransferSOAPRequestEndBytes.length);
		} else {
			requestBytes = sEmptyTransferSOAPRequestBytes;
		}

		return requestBytes;
	}

	/**
	 * Gets the fault message
	 * @param resp - the response
	 * @param charset - the charset
	 * @return String
	 * @throws IOException 
	 */
	private String getFaultMessageAsString(HttpResponse resp, String charset) throws IOException {
		String response = getResponseAsString(resp, charset);
		if (response.length() < kErrorSOAPResponseStart.length() + kErrorSOAPResponseEnd.length()) {
			return response;
		}
		return response.substring(kErrorSOAPResponseStart.length(), 
			response.length() - kErrorSOAPResponseEnd.length());
	}

	/**
	 * Gets the response as a String.
	 * @param resp - the response
	 * @param charset - the character set to use to decode the response
	 * @return the reponse content as a string
	 * @throws IOException
	 */
	private String getResponseAsString(HttpResponse resp, String charset) throws IOException {
		return new String(getResponse(resp), charset);
	}

	/**
	 *
	 * Return an array of the entity of the response.
	 *
	 * @param resp The response to retrieve the entity from.
	 * @return byte[] of the response.
	 * @throws IOException 
	 */
	private byte[] getResponse(HttpResponse resp) throws IOException {
		InputStream inStream = resp.getEntity().getContent();
		NonSyncByteArrayOutputStream outStream = fOutStream;
		byte[] responseBytes = null;
		try {
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, len);
			}

			responseBytes = outStream.toByteArray();

		} finally {
			// signal our buffer that it can be reused
			outStream.reset();
		}

		return responseBytes;
	}

	/**
	 * Logs socket buffer sizes
	 */
	@SuppressWarnings("unused")
	private void logSocketBufferSizes() {
	    System.out.println("HttpClient Tunneling Client Connecting: " + 
		" SO_SNDBUF=" + socketConfig.getSndBufSize() + 
		", SO_RCVBUF=" + socketConfig.getRcvBufSize());
	}
	
	/**
	 * Closes the HTTP connection, if any.
	 */
	private void closeHttpConnection() {
		if (fConnManager != null) {
			fConnManager.closeIdleConnections(0, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Gets the HTTP status code.
	 * @param resp the non-null response
	 * @return an int
	 */
	private int getStatusCode(HttpResponse resp) {
		StatusLine statusLine = resp.getStatusLine();
		if (statusLine != null) {
			return statusLine.getStatusCode();
		} else {
			return -1;
		}
	}
	
	/** 
	 * A hostname verifier that accepts any hostname, used when hostname
	 * validation is turned off.
	 */
	private static class AcceptAllHostnameVerifier implements HostnameVerifier {

		public static final AcceptAllHostnameVerifier INSTANCE = new AcceptAllHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true; // Accept anything
        }
	}
}
