package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.ICloseable;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPublicEncryption;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.NexusLocator;

import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Class NexusManager.
 */
public abstract class NexusManager extends AThornhillConsoleManager
		implements IConnectionManager {
	// Order numbers used for manager startup ordering. They do not necessarily
	// reflect the order in which the managers' constructors are invoked.
	public static final int kManagerResetListenerOrder = 5;
	/**
	 * These values are compared by number, not by where they are declared, so
	 * kLoginNotificationOrder (40) ranks between kAgentManagerStartupOrder (30) and
	 * kAlertActionStartupOrder (50).
	 */
	public static final int kExtensionStartupOrder = 10;
	public static final int kClockStartupOrder = 20;
	public static final int kDomainManagerStartupOrder = 25;
	public static final int kAgentManagerStartupOrder = 30;
	public static final int kAlertActionStartupOrder = 50;
	public static final int kLoginNotificationOrder = 40;
	/** The flag telling whether the user has logged out or not. */
	private boolean fIsLogoutRequested;

	/** The client message service registry. */
	private final ClientMessageServiceRegistry fMessageServiceRegistry;

	/**
	 * Instantiates a new Workstation nexus manager.
	 * 
	 * @param aConsole
	 *            the console
	 */
	protected NexusManager(ThornhillConsole aConsole) throws CryptoException {
		super(aConsole, "Login_Subsystem");
		infoSubsystemStarting();
		// No logout is pending at first. Only setLogoutRequested sets the flag, including through
		// shutdownServer, and checkAndClearIsLogoutRequested clears it.
		fIsLogoutRequested = false;
		// The registry is created before this manager is published as a service below. A bundle
		// that gets the manager from the bundle context therefore always finds the registry in
		// place.
		fMessageServiceRegistry = new ClientMessageServiceRegistry(aConsole
				.getModuleFeedback());

		// Allow other plugin's to access ConnectionManager
		WorkstationPlugin.getDefault().getBundleContext()
			.registerService(IConnectionManager.class.getName(), this, new Hashtable()); 
		infoSubsystemInitialized();
	}

	/**
	 * Subclasses supply the actual connection. The listener, bean container, post office,
	 * connection state and locator methods here all delegate to it.
	 */
	protected abstract IConnectionManager getConnectionManager();

	/**
	 * Adds a connection listener to the underlying connection manager.
	 * 
	 * @param aListener
	 *            the listener to be added
	 * @return a handle that removes the listener when closed
	 * @see IConnectionManager#addConnectionListener(AConnectionListener)
	 */
	@Override
	public ICloseable addConnectionListener(AConnectionListener aListener) {
		// The returned handle comes from the underlying connection manager, and closing it removes
		// the listener there.
		return getConnectionManager().addConnectionListener(aListener);
	}

	/**
	 * Removes the given connection listener.
	 * 
	 * @param aListener
	 *            the listener
	 * @see #addConnectionListener
	 * @see com.dorratra.introscope.client.IConnectionManager#removeConnectionListener(AConnectionListener)
	 */
	@Override
	public void removeConnectionListener(AConnectionListener aListener) {
		getConnectionManager().removeConnectionListener(aListener);
	}

	/**
	 * Returns true if the Workstation is logged in to Enterprise Manager.
	 * 
	 * @return true if the Workstation is logged in to Enterprise Manager.
	 */
	public abstract boolean isLoggedIn();

	/**
	 * Checks whether someone has requested a logout, and clears the flag.
	 * 
	 * @return true, if a logout was requested
	 */
	public synchronized boolean checkAndClearIsLogoutRequested() {
		// Reading and clearing share the lock used by setLogoutRequested. A request set
		// concurrently is either returned now or kept for the next call, and is never lost.
		boolean ret = fIsLogoutRequested;
		fIsLogoutRequested = false;
		return ret;
	}

	/**
	 * Flag a request for a logout to be performed.
	 * 
	 * @param aFlipFlag
	 *            whether or not a logout is requested
	 */
	public synchronized void setLogoutRequested(boolean aFlipFlag) {
		// Passing false cancels a pending request.
		fIsLogoutRequested = aFlipFlag;
	}

	/**
	 * Returns the application wide <tt>BeanContainer</tt> which contains
	 * messaging services.
	 * 
	 * @return The application wide <tt>BeanContainer</tt> registered
	 *         messaging services
	 * @throws ServerNotAvailableException
	 *             when we are not yet logged into the Enterprise Manager.
	 * @see com.dorratra.introscope.client.IConnectionManager#getBeanContainer()
	 */
	@Override
	public BeanContainerCore getBeanContainer() throws ServerNotAvailableException {
		return getConnectionManager().getBeanContainer();
	}

	/**
	 * Returns the default {@link com.dorratra.isengard.postoffice.PostOffice} that
	 * is connected to the Enterprise Manager Server for the Workstation.
	 * 
	 * @return <tt>PostOffice</tt>, the default
	 *         {@link com.dorratra.isengard.postoffice.PostOffice} that is connected
	 *         to the Enterprise Manager Server for the Workstation, or null if
	 *         the server is not available
	 * @see com.dorratra.introscope.client.IConnectionManager#getMainPO()
	 */
	@Override
	public final PostOffice getMainPO() {
		try {
			// Unlike getBeanContainer, this turns ServerNotAvailableException into null, so
			// callers must test for null rather than catch.
			return getConnectionManager().getMainPO();
		} catch (ServerNotAvailableException e) {
			return null;
		}
	}

	/**
	 * Are we currently connected.
	 * 
	 * @return true if connected to the Server.
	 * @see com.dorratra.introscope.client.IConnectionManager#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return getConnectionManager().isConnected();
	}

	/**
	 * Returns the server instance locator of the underlying connection manager.
	 * 
	 * @return the server instance locator
	 * @see com.dorratra.introscope.client.IConnectionManager#getServerInstanceLocator()
	 */
	@Override
	public ServerInstanceLocator getServerInstanceLocator() {
		return getConnectionManager().getServerInstanceLocator();
	}

	/**
	 * Returns the Isengard client of the current connection.
	 * 
	 * @return the Isengard client
	 */
	@Deprecated
	public abstract IsengardClient getIsengardClient();

	/**
	 * @return the current {@link NexusLocator} which is used to connect to the
	 *         server
	 */
	public abstract NexusLocator getNexusLocator();

	/**
	 * Package access to the console's event pump manager.
	 * 
	 * @return the event pump manager of the {@link ThornhillConsole}.
	 * 
	 */
	EventPumpManager getEventPumpManager() {
		// Package access lets session code in this package reach the event pump.
		return getConsole().getEventPumpManager();
	}

	/**
	 * Returns the last successful real connection.
	 * 
	 * @return The ThornhillNexusSession for the Thornhill Console, for anyone
	 *         who needs to perform Thornhill authorizations
	 * @throws ServerNotAvailableException
	 *             if not yet connected
	 */
	public abstract ThornhillNexusSession getLoginSession() throws ServerNotAvailableException;

	/**
	 * Returns the default {@link NexusLocator} for the base Workstation
	 * application. For the base Workstation application, this will be the
	 * localhost and Nexus port 5001 of the Enterprise Manager.
	 * 
	 * @return The default {@link NexusLocator} for the base Workstation
	 *         application
	 */
	public static NexusLocator getDefaultNexusLocator() {
		// A new locator is built on each call. The host, port and autofill flag are passed as
		// strings and are not parsed here.
		String serverHostName = "localhost";
		String serverPort = "5001";
		String autofillEnabled = "true";
		return new NexusLocator(serverHostName, serverPort, autofillEnabled);
	}

	/**
	 * Return the core preferences management service instance held by the
	 * console.
	 * 
	 * @return PreferencesManager instance
	 */
	public PreferencesManager getPreferences() {
		return getConsole().getPreferences();
	}

	/**
	 * Notice connected.
	 * 
	 * @param aPO
	 *            the post office
	 */
	protected void noticeConnected(PostOffice aPO) {
		// Subclasses report connection changes through these two methods, and the inner registry
		// forwards them to MessageServiceRegistry.
		fMessageServiceRegistry.doNoticeConnected(aPO);
	}

	/**
	 * Notice disconnected.
	 */
	protected void noticeDisconnected() {
		fMessageServiceRegistry.doNoticeDisconnected();
	}

	/**
	 * Register message service.
	 * 
	 * @param aRegistration
	 *            the registration
	 * @return the remote message service reference
	 * @throws EntryAlreadyExistsException
	 *             the entry already exists exception
	 * @throws InvalidPathException
	 *             the invalid path exception
	 * @throws InvalidIsengardInterface
	 *             the invalid isengard interface
	 * @throws ConnectionException
	 *             the connection exception
	 */
	public IMessageServiceReference registerMessageService(
			MessageServiceRegistration aRegistration)
			throws EntryAlreadyExistsException, InvalidPathException,
			InvalidIsengardInterface, ConnectionException {
		// Registrations are kept by the single registry created in the constructor, so they belong
		// to this manager rather than to one connection.
		return fMessageServiceRegistry
				.addMessageServiceRegistration(aRegistration);
	}

	/**
	 * Logout, unsetting any "auto start" flags.
	 * 
	 * @see #login
	 */
	public abstract void logout();

	/**
	 * Logs out of the Enterprise Manager.
	 */
	public void logoutAndQuit() {
		// This only logs out; it does not exit the application itself.
		logout();
	}

	/**
	 * Shutdown Enterprise Manager server. Sets that we should logout when the
	 * server is coming down. The error is thrown if the user does not have the
	 * correct permissions.
	 * 
	 * @throws ESEPermissionException
	 *             the eSE permission exception
	 * @see #login
	 */
	public synchronized void shutdownServer() throws ESEPermissionException {
		// Flag that we should log out when the server comes down.
		setLogoutRequested(true);
		// The flag is set before the shutdown request is sent. If there is no session, the request
		// is dropped silently but the flag stays set.
		try {
			// ESEPermissionException from the server is not caught here and reaches the caller,
			// with the logout flag already set.
			getLoginSession().getServerConnection().shutDownServer();
		} catch (ServerNotAvailableException e) {
			// ignore, the server is not available
		}
	}

	/**
	 * Checks for a permission to perform a given activity on any resource. Only
	 * required if users go through the NexusManager API, without querying their
	 * ThornhillUser's permission map for any specific domain (otherwise they
	 * are already asking their IPermissionMap to determine permissions).
	 * 
	 * @param aResource
	 *            The resource to be acted on
	 * @param anActivity
	 *            The activity being requested
	 * @return true if permission to perform the activity on the resource is
	 *         granted, false otherwise
	 */
	public abstract boolean hasPermission(IResource aResource,
			Activity anActivity);

	/**
	 * Throws a {@link PermissionException} if the current logged in user is not
	 * allowed to perform the specified activity on the specified resource.
	 * 
	 * @param aDomain
	 *            the domain
	 * @param anActivity
	 *            the activity
	 * @throws PermissionException
	 *             the permission exception
	 * @see #hasPermission(IResource, Activity)
	 */
	public abstract void checkPermission(IDomain aDomain, Activity anActivity)
			throws PermissionException;

	/**
	 * Checks for a permission to perform a given activity on any resource. Only
	 * required if users go through the NexusManager API, without querying their
	 * ThornhillUser's permission map for any specific domain (otherwise they
	 * are already asking their IPermissionMap to determine permissions).
	 * 
	 * @param aDomain
	 *            The resource to be acted on
	 * @param anActivities
	 *            The activities being requested
	 * @return true if permission to perform the activity on the resource is
	 *         granted, false otherwise
	 */
	public abstract boolean hasPermission(IDomain aDomain,
			Activity[] anActivities);

	/**
	 * Throws a {@link PermissionException} if the current logged in user is not
	 * allowed to perform the specified activity on the specified resource.
	 * 
	 * @param aDomain
	 *            the domain
	 * @param anActivities
	 *            the activities
	 * @throws PermissionException
	 *             the permission exception
	 * @see #hasPermission(IDomain, Activity[])
	 */
	public abstract void checkPermission(IDomain aDomain,
			Activity[] anActivities) throws PermissionException;

	/**
	 * Checks whether a user has permission to perform an activity on at least
	 * one domain held under the super domain (unless a super domain is the only
	 * domain).
	 * 
	 * @param anActivity
	 *            The activity whose permission will be checked
	 * @return True if a user has the anActivity permission for some domain
	 */
	public abstract boolean hasPermissionInAnyDomain(Activity anActivity);

	/**
	 * Handle to the domain manager.
	 * 
	 * @return the domain manager.
	 */
	protected DomainManager getDomainManager() {
		// The domain manager is looked up through the console on every call rather than cached.
		return getConsole().getAllManagersHandle().getDomainManager();
	}

	/**
	 * Checks whether the user has permission to perform one or more activities
	 * on at least one domain held under the super domain (unless a super domain
	 * is the only domain)
	 * 
	 * @param anActivities
	 *            Array of <code>Activity</code>'s whose permission will be
	 *            checked
	 * @return True if a user has the anActivties permissions for some domain
	 */
	public abstract boolean hasPermissionInAnyDomain(Activity[] anActivities);

	/**
	 * Returns an array of <code>ThornhillDomain</code> domains containing all
	 * domains the user holds specified <code>Activity</code> for
	 * 
	 * @param anActivity
	 *            the <code>Activity</code> whose permission will be checked
	 * @return all domains with anActivity permission
	 */
	public abstract ThornhillDomain[] getAllDomainsWithPermission(
			Activity anActivity);

	/**
	 * Returns an array of <code>ThornhillDomain</code> domains containing all
	 * domains the user holds all specified <code>Activity</code>s for
	 * 
	 * @param anActivities
	 *            Array of <code>Activity</code> whose permissions will be
	 *            checked
	 * @return all domains with anActivties permission
	 */
	public abstract ThornhillDomain[] getAllDomainsWithPermission(
			Activity[] anActivities);

	/**
	 * Checks whether Domains and the domain menu should be shown.
	 * 
	 * @return True if the user has multiple domains, at least one of which has
	 *         read permission
	 */
	public abstract boolean shouldShowDomains();

	/**
	 * Used to authenticate a web user and obtain a session token. This is
	 * performed when an enterprise manager user is logging in to a Web View
	 * Workstation perspective.
	 * 
	 * @param aUserName
	 *            the user name
	 * @param aPassword
	 *            the password
	 * @return the session token
	 * @throws ConnectionException
	 *             the connection exception
	 * @throws LoginFailedException
	 *             the login failed exception
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public synchronized SessionToken authenticateWebUser(String aUserName, String aPassword)
			throws ConnectionException, LoginFailedException, CryptoException {
		ISessionManager sessionManager = MessageServiceFactory.getServiceSafe(
				getMainPO(), ISessionManager.class);
		// The password is wrapped in an EncryptedPassword built with the RSA public key from the
		// same session manager before authenticate is called.
		SessionToken token = sessionManager.authenticate(aUserName, new EncryptedPassword(aPassword,
				new RSAPublicEncryption(sessionManager.getPublicKeyBytes())));
		// Authentication has already succeeded at this point. An IllegalSessionException for the
		// token just issued is treated as impossible and rethrown as an unchecked error.
		try {
			// Set the session's language and time zone to the local defaults.
			sessionManager.setSessionLocale(token, Locale.getDefault());
			sessionManager.setSessionTimeZone(token, TimeZone.getDefault());
			return token;
		} catch (IllegalSessionException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * This creates an object to track the user's persistent per-user
	 * properties stored on the server.
	 * 
	 * @param aUserService
	 *            a <tt>IUserService</tt> that will be used in order to
	 *            get/set the persistent properties
	 * @param aSessionToken
	 *            The SessionToken obtained when logging in.
	 * @return the thornhill user properties
	 */
	public ThornhillUserProperties createThornhillUserProperties(
			IUserService aUserService, SessionToken aSessionToken) {
		return new ThornhillUserProperties(aUserService, aSessionToken,
				getConsole().getModuleFeedback(), this.getEventPumpManager()
						.getEventPump());
	}
	
	/**
	 * Potential authentication method for standard workstation
	 * @param aNexusLocation
	 * @param aUserName
	 * @param aPassword
	 * @throws ConnectionFailedException
	 * @throws LoginFailedException
	 */
	public abstract void login(NexusLocator aNexusLocation, String aUserName,
			String aPassword) throws ConnectionFailedException,
			LoginFailedException;

	/**
	 * Authentication method for SSO workstations
	 * @param aNexusLocation
	 * @param aWebSessionId
	 * @throws ConnectionFailedException
	 * @throws LoginFailedException
	 */
	public abstract void validateSingleSignOnCredentials(NexusLocator aNexusLocation,
			String aWebSessionId) throws ConnectionFailedException,
			LoginFailedException;
	
	public abstract SessionToken getSessionToken();
	
	public abstract Locale getServerLocale();
	/**
	 * This class provides real access to make protected method of the
	 * MessageServiceRegistry parent class available to this package.
	 */
	private class ClientMessageServiceRegistry extends MessageServiceRegistry {
		public ClientMessageServiceRegistry(IModuleFeedbackChannel aModuleFeedbackChannel) {
			super(aModuleFeedbackChannel, null);
		}

		void doNoticeConnected(PostOffice aPO) {
			// The super calls reach the protected methods of MessageServiceRegistry. This class is
			// private, so only NexusManager can trigger them.
			super.noticeConnected(aPO);
		}

		void doNoticeDisconnected() {
			super.noticeDisconnected();
		}
	}
}
