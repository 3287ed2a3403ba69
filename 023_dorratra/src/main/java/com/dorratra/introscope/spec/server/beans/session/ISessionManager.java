/*
 * Declares the remote authentication contract: the many authenticate variants each turn one kind
 * of credential into a SessionToken, and the other methods take that token to check it, set its
 * locale or time zone, read its user, groups, credentials or artifact, or release it. It extends
 * IMessageService, and every method declares ConnectionException, so callers must handle
 * connection failures on each call, including token checks and releases.
 */
package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.introscope.spec.server.user.HttpRequestHeaderInfo;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MaxMomsExceededException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.util.encryption.CryptoException;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is the MOM/CDV/gui exposed authentication service interface.
 */
public interface ISessionManager extends IMessageService
{
	/**
	 * As an interface field this is implicitly public, static and final, so all implementers and
	 * callers share this one value.
	 */
	String kCertificateAuthenticationPassword = "CertPassword";

	SessionToken getAdminSessionToken() throws ConnectionException;

	byte[] getPublicKeyBytes() throws ConnectionException;

	SessionToken authenticate(X509Certificate certificate) throws ConnectionException, LoginFailedException;

	SessionToken authenticate(String userName, EncryptedPassword pw) throws ConnectionException, LoginFailedException;

	SessionToken authenticateCredentials(String credentials) throws LoginFailedException, ConnectionException;

	SessionToken authenticateArtifact(String artifact) throws LoginFailedException, ConnectionException;

	SessionToken authenticateWebview(EncryptedPassword pw) throws ConnectionException, LoginFailedException;

	SessionToken authenticateWorkstation(String userName, EncryptedPassword pw) throws ConnectionException, LoginFailedException;

	/**
	 * The groups parameter is a raw Collection, so the compiler does not check its element type.
	 */
	SessionToken authenticateSamlUser(String userName, Collection groups) throws ConnectionException, LoginFailedException;

	SessionToken authenticateSamlUserToken(String samlToken) throws ConnectionException, LoginFailedException;

	/**
	 * Along with authenticateCDV, this is one of only two authenticate methods that also declare
	 * MaxMomsExceededException.
	 */
	SessionToken authenticateMOM(EncryptedPassword pw) throws ConnectionException, LoginFailedException, MaxMomsExceededException;

	SessionToken authenticateCLW(String userName, EncryptedPassword pw) throws ConnectionException, LoginFailedException;

	SessionToken authenticateWebConnections(String userName, EncryptedPassword pw) throws ConnectionException, LoginFailedException;

	SessionToken authenticateCDV(EncryptedPassword pw) throws ConnectionException, LoginFailedException, MaxMomsExceededException;

	/**
	 * This is the only method here that declares CryptoException, on top of the usual login and
	 * connection failures.
	 */
	SessionToken authenticateWithCertificatePassword(String certificatePassword, EncryptedPassword pw) throws ConnectionException, LoginFailedException, CryptoException;

	/**
	 * Unlike the token-taking setters and getters, this declares no IllegalSessionException, so
	 * its signature reports token state only through the boolean.
	 */
	boolean isSessionTokenValid(SessionToken token) throws ConnectionException;

	void setSessionLocale(SessionToken tok, Locale locale) throws ConnectionException, IllegalSessionException;

	void setSessionTimeZone(SessionToken tok, TimeZone timezone) throws ConnectionException, IllegalSessionException;

	void releaseToken(SessionToken token) throws ConnectionException;

	SessionToken validateSingleSignOnTicket(HttpRequestHeaderInfo requestHeaderInfo, boolean allowSessionToTransferToTomcat) throws LoginFailedException, ConnectionException;

	SessionToken validateTokenAndCreateNewSession(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

	String getCredentials(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

	String getArtifact(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

	/**
	 * Returns a raw List, so callers must cast its elements themselves.
	 */
	List getGroups(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

	String getUser(SessionToken sessionToken) throws IllegalSessionException, ConnectionException;

	/**
	 * This method and validateWorkstationSamlToken pass the token as a plain String, and only the
	 * validating call declares LoginFailedException.
	 */
	String generateNewWorkstationSamlToken(String userName, Collection groups) throws ConnectionException;

	String validateWorkstationSamlToken(String samlToken) throws LoginFailedException, ConnectionException;
}
