package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.introscope.spec.server.user.HttpRequestHeaderInfo;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MaxMomsExceededException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.util.encryption.CryptoException;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This interface provides session management for hops.
 */
public interface ISessionManager extends IMessageService {

	/**
	 * This is the password used for certificate authentication.
	 */
	String kCertificateAuthenticationPassword = "CertPassword";

    /**
     * Get the admin session token.
     */
	SessionToken getAdminSessionToken() throws ConnectionException;

	/**
	 * This returns the bytes of the server's public encryption key.
	 */
	byte[]    getPublicKeyBytes() throws ConnectionException;

	/**
	 * Authenticate the user using a certificate.<br/>
	 * The certificate is a user's public X509 certificate, which the SessionManager can use to authenticate.
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
	SessionToken authenticate(X509Certificate certificate) throws ConnectionException, LoginFailedException;

	/**
	 * Authenticate the user using Introscope credentials.<br/>
	 * The password must be encrypted using the server's public key which should be retrieved using getPublicKeyBytes().
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
	SessionToken authenticate(String userName, EncryptedPassword password) throws ConnectionException, LoginFailedException;

	/**
	 * Authenticate the user using the given credentials.
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
	SessionToken authenticateCredentials(String credentials) throws LoginFailedException,
			ConnectionException;
	/**
	 * Authenticate the user using an artifact.
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
	SessionToken authenticateArtifact(String artifact) throws LoginFailedException,
			ConnectionException;
	/**
	 * This is used to log into the WebView viewer.<br/>
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
	SessionToken authenticateWebview(EncryptedPassword password) throws ConnectionException, LoginFailedException;
	/**
	 * This authenticates a workstation user.
	 * @return The session token if authentication was successful.
	 * @throws LoginFailedException if authentication fails.
	 */
    SessionToken authenticateWorkstation(String userName, EncryptedPassword password) throws ConnectionException, LoginFailedException;

    /**
     * This authenticates a metric oracle manager.
     * @return The session token if authentication was successful.
     * @throws LoginFailedException if authentication fails.
     */
    SessionToken authenticateMOM(EncryptedPassword password) throws ConnectionException, LoginFailedException, MaxMomsExceededException;

    /**
     * This authenticates a CLW instance.<br/>
     * Returns a session token or throws a LoginFailedException.<br/>
     */
    SessionToken authenticateCLW(String userName, EncryptedPassword password) throws ConnectionException, LoginFailedException;

    /**
     * This authenticates a WebConnections.<br/>
     */
    SessionToken authenticateWebConnections(String userName, EncryptedPassword password)
    	throws ConnectionException, LoginFailedException;

    /**
     * This authenticate a call data viewer connection.
     * @param password
     * @return The session token if authentication was successful.
     * @throws ConnectionException
     * @throws LoginFailedException if authentication fails.
     */
    SessionToken authenticateCDV(EncryptedPassword password)  throws ConnectionException, LoginFailedException, MaxMomsExceededException;

    /**
	 * Authenticate the using user name and certificate password.
	 * @return The session token if authentication is successful.
	 * @throws LoginFailedException if authentication fails.
	 * @throws CryptoException if the password could not be retrieved.
	 */
	SessionToken authenticateWithCertificatePassword(String userName, EncryptedPassword password) throws ConnectionException, LoginFailedException,
			CryptoException;

	/**
	 * See if a session token if valid or reject.
	 */
    boolean isSessionTokenValid(SessionToken token) throws ConnectionException;

    /**
     * This sets the locale of a session.
     * @param token This is the session token.
     * @param locale This is the locale in question.
     */
    void setSessionLocale(SessionToken token, Locale locale) throws ConnectionException, IllegalSessionException;

    /**
     * This sets the time zone of a session.
     * @param token This is the session token.
     * @param timeZone This is the time zone to set for the session.
     */
    void setSessionTimeZone(SessionToken token, TimeZone timeZone) throws ConnectionException, IllegalSessionException;

	/**
	 * Has to be sent when connection is closed, so it can clean up infrastructure.
	 */
	 public void releaseToken(SessionToken token) throws ConnectionException;



    /**
     * Create a session token from SingleSignOn ticket passed on HTTP request.
     * @param httpHeaderInfo The HTTP request header info.
     * @param check whether to check for multiple logins
     * @return The session token
     * @throws LoginFailedException
     * @throws ConnectionException
     */
    public SessionToken validateSingleSignOnTicket( HttpRequestHeaderInfo httpHeaderInfo, boolean check ) throws LoginFailedException, ConnectionException;



    /**
     * Reloads a session based on the one passed in.
     *
     * @param st to find the valid token for.
     * @return the new session token
     */
    public SessionToken validateTokenAndCreateNewSession( SessionToken st ) throws IllegalSessionException, ConnectionException;




    /**
     * This gets the credentials of the user for this session.
     * @param sessionToken This is session token.
     * @return The credentials for this session.
     */
    public String getCredentials(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

    /**
     * The artifact of this session.
     * @param sessionToken
     * @return  The artifact.
     * @throws IllegalSessionException
     * @throws ConnectionException
     */
    public String getArtifact(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

    /**
     * The groups within this session; useful for enabling Permissions checks
     * @param sessionToken
     * @return  List of groups.
     * @throws IllegalSessionException
     * @throws ConnectionException
     */
    public List getGroups(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;


     /**
      * Get the name associated with this user.
      * 
      * @param sessionToken
      * @return String
      * @throws IllegalSessionException
      * @throws ConnectionException
      */
     public String getUser(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

}
