package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class represents the configuration of an HTTP proxy server used to make connections to remote
 * HTTP servers. This configuration could be unauthenticated or password-based authenticated.
 */
public class ProxyConfiguration {

	/** Internal module reference for feedback purposes. */
	private static Module sModule = new Module( "ProxyConfiguration" ); //$NON-NLS-1$
	
	/** Name of the server where the proxy is running. */
	private final String fHostName;
	
	/** The port on which the proxy is running. */
	private final int fPort;

	/** Flag indicating whether username and password are sent to the proxy for authentication. */
	private boolean fRequiresAuthentication;
	
	/** If password autentication is required, then this contains the username. */
	private String fUserName;

	/** If password autentication is required, then this contains the password. */
	private String fPassword;

	/** If password autentication is required, then this contains the authentication realm. */
	private String fRealm;
	
	/**
	 * Creates a new proxy configuration.
	 * @param hostName the host name where the proxy server runs.
	 * @param port the port on which the proxy server listens for requests.
	 * @throws UnknownHostException if no IP address for the <tt>host</tt> could be found.
	 */
	public ProxyConfiguration(String hostName, int port) throws UnknownHostException {
		// A null host fails this parameter check before any name lookup runs.
		CheckParameter.notNull( "Host Name", hostName ); //$NON-NLS-1$
		// will throw an exception if the host cannot be translated to a valid address.
		InetAddress.getByName(hostName);
		// Fields are assigned only after the host resolved, so an unresolvable host never produces
		// an instance.
		fHostName = hostName;
		fPort = port;
	}
	
	/**
	 * Returns a new instance configured with the data from the specified property collection.
	 * @param properties properties to query for proxying configuration.
	 * @param feedback the feedback channel on which to post messages about the available tunneling.
	 * @return the ProxyConfiguration instance created from the <code>properties</code> data, or
	 * <code>null</code> if <code>properties</code> does not contain valid proxy information.
	 * @throws UnknownHostException if the proxy host cannot be resolved.
	 */
	public static ProxyConfiguration newInstance(IndexedProperties properties, IModuleFeedbackChannel feedback) throws UnknownHostException {
		// This reports through this class's own module.
		return newInstance(properties, feedback, sModule);
	}
	
	/**
	 * Returns a new instance configured with the data from the specified property collection.
	 * @param properties properties to query for proxying configuration.
	 * @param feedback the feedback channel on which to post messages about the available tunneling.
	 * @param module the module representing the caller of this method.
	 * @return the ProxyConfiguration instance created from the <code>properties</code> data, or
	 * <code>null</code> if <code>properties</code> does not contain valid proxy information.
	 * @throws UnknownHostException if the proxy host cannot be resolved.
	 */
	public static ProxyConfiguration newInstance(IndexedProperties properties, IModuleFeedbackChannel feedback, Module module) throws UnknownHostException {
		// This stays null unless both a host and an integer port are present.
		ProxyConfiguration config = null;

		// A missing or blank host means no proxy. Null is returned without reading any other key.
		String host = properties.getTrimmedProperty( "transport.http.proxy.host" ); //$NON-NLS-1$
		if (!StringUtils.isEmpty( host )) {
			// found configuration -> go with it.
			feedback.verbose( sModule, "Using proxy server for http tunneling: " + host ); //$NON-NLS-1$
			String portString = properties.getTrimmedProperty( "transport.http.proxy.port" ); //$NON-NLS-1$
			// don't allow an empty string as the port number
			if (!StringUtils.isEmpty( portString )) { 
				try {
					// Text such as "80x", or a number too large for an int, throws
					// NumberFormatException and leaves config null.
					int number = Integer.parseInt(portString);
					feedback.verbose( sModule, "Using proxy server port: " + number );
					// An UnknownHostException here is not caught by the handler below and escapes
					// newInstance.
					config = new ProxyConfiguration(host, number);
					String user = properties.getTrimmedProperty( "transport.http.proxy.username" ); //$NON-NLS-1$
					String password = properties.getPasswordProperty( "transport.http.proxy.password" ); //$NON-NLS-1$
					// Authentication is set only when both user and password are non-empty. Either
					// one alone gives an unauthenticated proxy.
					if (!StringUtils.isEmpty( user ) && !StringUtils.isEmpty( password )) {
						String realm = properties.getTrimmedProperty( "transport.http.proxy.realm" ); //$NON-NLS-1$
						// A blank realm uses the two-argument form, so getRealm stays null.
						if (StringUtils.isEmpty(realm)) {
							feedback.verbose( sModule, "Configuring password authentication for proxy server." );
							config.setAuthenticationCredentials(user, password);
						} else {
							feedback.verbose( sModule, "Configuring password authentication for proxy server with realm: " + realm ); //$NON-NLS-1$
							config.setAuthenticationCredentials(user, password, realm);
						}
					}
				} catch (NumberFormatException nfex) {
					// Since parsing fails before the constructor runs, null is returned.
					feedback.verbose( sModule, "Failed to configure proxy server since the port is not an integer: " + portString ); //$NON-NLS-1$
				}
			} else {
				feedback.verbose( sModule, "Failed to configure proxy server since no port is specified." ); //$NON-NLS-1$
			}
		}
		
		return config;
	}
	
	/**
	 * Tries to create a connection to the proxy server's host and port. If this method fails,
	 * then it is not likely that the proxy server can be reached.
	 * @throws IOException if the host name or port is not valid.
	 */
	public void pingProxy() throws IOException {
		Socket fixture = null;
		try {
			// A connection refusal or unknown host propagates as IOException. A successful connect
			// is closed right away.
			fixture = new Socket(getHostName(), getPort());
		} finally {
			try {
				if (fixture != null) {
					// Close failures are ignored, so only reachability decides the outcome.
					fixture.close();
				}
			} catch (IOException ignoredException) {
				// harmless
			}
		}		
	}
	
	/**
	 * Returns the host name where the proxy server runs.
	 * @return the host name where the proxy server runs.
	 */
	public String getHostName() {
		return fHostName;
	}
	
	/**
	 * Returns the port on which the proxy server listens for requests.
	 * @return the port on which the proxy server listens for requests.
	 */
	public int getPort() {
		return fPort;
	}
	
	/**
	 * Sets the credentials such as username and password to be passed to the
	 * proxy server, and marks this proxy as requiring authentication.
	 * 
	 * @param userName
	 *            the username credential for proxy server authentication. This
	 *            must not be <code>null</code>.
	 * @param password the clear text password for the user credential just specified. This
	 * must not be <code>null</code>.
	 */
	public void setAuthenticationCredentials(String userName, String password) {
		// Both values are checked before any assignment, so a null leaves no partial credentials.
		CheckParameter.notNull( "User Name", userName ); //$NON-NLS-1$
		CheckParameter.notNull( "Password", password); //$NON-NLS-1$
		fUserName = userName;
		fPassword = password;
		// The flag is set last, only after both credentials are stored.
		fRequiresAuthentication = true;
	}

	/**
	 * Sets the credentials such as username and password to be passed to the
	 * proxy server. The <code>realm</code> informs the server the realm or context
	 * to which the userName and password belong.
	 * 
	 * @param userName
	 *            the username credential for proxy server authentication. This
	 *            must not be <code>null</code>.
	 * @param password the clear text password for the user credential just specified. This
	 * must not be <code>null</code>.
	 * @param realm the user context. This must not be <code>null</code>, just like <code>userName</code>  
	 * and <code>password</code>.
	 */
	public void setAuthenticationCredentials(String userName, String password, String realm) {
		// The realm is checked first, so a null realm throws before any credential or the flag
		// changes.
		CheckParameter.notNull( "Realm", realm); //$NON-NLS-1$
		setAuthenticationCredentials(userName, password);
		// The realm is stored only after the username and password were accepted.
		fRealm = realm;
	}

	/**
	 * Returns <code>true</code> if the proxy requires authentication. Username, password and possibly
	 * the realm credentials are needed in order to authenticate against this proxy server.
	 * @return <code>true</code> if the proxy requires authentication.
	 * @see #getPassword()
	 * @see #getUserName()
	 * @see #getRealm()
	 * @see #setAuthenticationCredentials(String, String)
	 * @see #setAuthenticationCredentials(String, String, String)
	 */
	public boolean requiresAuthentication() {
		// This is false until a credentials setter succeeds. Nothing shown resets it.
		return fRequiresAuthentication;
	}

	/**
	 * Returns the user name required for the proxy to authenticate the user. The value returned is meaningless
	 * unless {@link #requiresAuthentication()} returns <code>true</code>. 
	 * @return the user name, or <code>null</code> if none was set.
	 */
	public String getUserName() {
		return fUserName;
	}

	/**
	 * Returns the user password required for the proxy to authenticate the user. The value returned is meaningless
	 * unless {@link #requiresAuthentication()} returns <code>true</code>.
	 * @return the password, or <code>null</code> if none was set.
	 */
	public String getPassword() {
		return fPassword;
	}

	/**
	 * Returns the realm or context used with the username and password in an attempt to
	 * authenticate the user. May be <code>null</code>.
	 * @return the realm or context, or <code>null</code> if none was set.
	 * @see #setAuthenticationCredentials(String, String, String)
	 */
	public String getRealm() {
		return fRealm;
	}
}
