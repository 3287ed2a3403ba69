/*
 * The server's stand-in: the session manager of the server (not in this repo), where the workstations (the
 * command-line client, the JDBC driver, the console) log in. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.user.HttpRequestHeaderInfo;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPrivateDecryption;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Logs the workstations in: it makes an RSA key pair at start and hands out the public key; a client sends its
 * password encrypted with it, which the stand-in decrypts with its private key (RSAPrivateDecryption) and checks
 * against its users. A login gets a session token bound to the caller's post office; the other services of the
 * stand-in take only tokens of open sessions.
 * <p>
 * Settings (system properties): <code>standin.users</code> a properties file of user=password lines (without it, one
 * user Admin with an empty password, the command-line client's default login); <code>standin.mom.password</code> the
 * password that a MOM's certificate login (authenticateMOM) must carry (without it, such logins are refused).
 */
final class SessionManagerService implements ISessionManager {

	public static final String kUsersProperty = "standin.users";

	public static final String kMomPasswordProperty = "standin.mom.password";

	private final PrintStream fOut;
	private final byte[] fPublicKeyBytes;
	private final RSAPrivateDecryption fDecryption;
	private final Properties fUsers = new Properties();
	private final SecureRandom fRandom = new SecureRandom();
	private final Map<SessionToken, Session> fSessions = new HashMap<SessionToken, Session>();

	SessionManagerService(PrintStream out) throws IOException {
		fOut = out;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			fPublicKeyBytes = pair.getPublic().getEncoded();
			fDecryption = new RSAPrivateDecryption(pair.getPrivate().getEncoded());
		} catch (NoSuchAlgorithmException | CryptoException e) {
			throw new IOException("Cannot make the session manager's key pair", e);
		}
		String usersFile = System.getProperty(kUsersProperty);
		if (usersFile == null) {
			fUsers.setProperty("Admin", "");
		} else {
			try (InputStream in = new FileInputStream(usersFile)) {
				fUsers.load(in);
			}
		}
	}

	/**
	 * @return the open session of the token
	 * @throws IllegalSessionException if the token names no open session
	 */
	synchronized Session getSession(SessionToken token) throws IllegalSessionException {
		Session session = token == null ? null : fSessions.get(token);
		if (session == null) {
			throw new IllegalSessionException(token);
		}
		return session;
	}

	public byte[] getPublicKeyBytes() {
		return fPublicKeyBytes.clone();
	}

	public SessionToken authenticate(String userName, EncryptedPassword pw) throws LoginFailedException {
		return login(userName, pw, "JDBC");
	}

	public SessionToken authenticateWorkstation(String userName, EncryptedPassword pw) throws LoginFailedException {
		return login(userName, pw, "workstation");
	}

	public SessionToken authenticateCLW(String userName, EncryptedPassword pw) throws LoginFailedException {
		return login(userName, pw, "command-line");
	}

	public SessionToken authenticateMOM(EncryptedPassword pw) throws LoginFailedException {
		String expected = System.getProperty(kMomPasswordProperty);
		if (expected == null || !expected.equals(decrypt(pw))) {
			throw new LoginFailedException("MOM authentication failed");
		}
		return openSession("MOM", "MOM");
	}

	private SessionToken login(String userName, EncryptedPassword pw, String kind) throws LoginFailedException {
		String expected = userName == null ? null : fUsers.getProperty(userName);
		if (expected == null || !expected.equals(decrypt(pw))) {
			fOut.println("Login refused: " + kind + " user " + userName);
			throw new LoginFailedException("Invalid user name or password for user " + userName);
		}
		return openSession(userName, kind);
	}

	private String decrypt(EncryptedPassword pw) throws LoginFailedException {
		try {
			return pw.decrypt(fDecryption);
		} catch (CryptoException e) {
			throw new LoginFailedException("The password cannot be decrypted", e);
		}
	}

	private synchronized SessionToken openSession(String userName, String kind) {
		SessionToken token = new SessionToken(PostOffice.getRemoteCallerInfo().getPostOffice(), fRandom.nextLong());
		fSessions.put(token, new Session(userName));
		fOut.println("Login: " + kind + " user " + userName + " (" + PostOffice.getRemoteCallerInfo().getRemoteHost() + ")");
		return token;
	}

	public synchronized boolean isSessionTokenValid(SessionToken token) {
		return token != null && fSessions.containsKey(token);
	}

	public void setSessionLocale(SessionToken tok, Locale locale) throws IllegalSessionException {
		getSession(tok).fLocale = locale;
	}

	public void setSessionTimeZone(SessionToken tok, TimeZone timezone) throws IllegalSessionException {
		getSession(tok).fTimeZone = timezone;
	}

	public synchronized void releaseToken(SessionToken token) {
		Session session = fSessions.remove(token);
		if (session != null) {
			fOut.println("Logout: user " + session.fUser);
		}
	}

	public String getUser(SessionToken sessionToken) throws IllegalSessionException {
		return getSession(sessionToken).fUser;
	}

	// the stand-in's clients call none of the following: no single sign-on, SAML, certificates, web view or CDV

	public SessionToken getAdminSessionToken() {
		throw unsupported("admin session tokens");
	}

	public SessionToken authenticate(X509Certificate certificate) {
		throw unsupported("certificate logins");
	}

	public SessionToken authenticateCredentials(String credentials) {
		throw unsupported("credential logins");
	}

	public SessionToken authenticateArtifact(String artifact) {
		throw unsupported("artifact logins");
	}

	public SessionToken authenticateWebview(EncryptedPassword pw) {
		throw unsupported("web view logins");
	}

	public SessionToken authenticateSamlUser(String userName, Collection groups) {
		throw unsupported("SAML logins");
	}

	public SessionToken authenticateSamlUserToken(String samlToken) {
		throw unsupported("SAML logins");
	}

	public SessionToken authenticateWebConnections(String userName, EncryptedPassword pw) {
		throw unsupported("web connection logins");
	}

	public SessionToken authenticateCDV(EncryptedPassword pw) {
		throw unsupported("CDV logins");
	}

	public SessionToken authenticateWithCertificatePassword(String certificatePassword, EncryptedPassword pw) {
		throw unsupported("certificate logins");
	}

	public SessionToken validateSingleSignOnTicket(HttpRequestHeaderInfo requestHeaderInfo,
			boolean allowSessionToTransferToTomcat) {
		throw unsupported("single sign-on");
	}

	public SessionToken validateTokenAndCreateNewSession(SessionToken sessionToken) {
		throw unsupported("session transfer");
	}

	public String getCredentials(SessionToken sessionToken) {
		throw unsupported("credentials");
	}

	public String getArtifact(SessionToken sessionToken) {
		throw unsupported("artifacts");
	}

	public List getGroups(SessionToken sessionToken) {
		throw unsupported("user groups");
	}

	public String generateNewWorkstationSamlToken(String userName, Collection groups) {
		throw unsupported("SAML tokens");
	}

	public String validateWorkstationSamlToken(String samlToken) {
		throw unsupported("SAML tokens");
	}

	private static UnsupportedOperationException unsupported(String what) {
		return new UnsupportedOperationException("The server stand-in has no " + what);
	}

	/**
	 * A logged-in user's session.
	 */
	static final class Session {
		private final String fUser;
		private volatile Locale fLocale = Locale.getDefault();
		private volatile TimeZone fTimeZone = TimeZone.getDefault();

		private Session(String user) {
			fUser = user;
		}

		String getUser() {
			return fUser;
		}

		Locale getLocale() {
			return fLocale;
		}

		TimeZone getTimeZone() {
			return fTimeZone;
		}
	}
}
