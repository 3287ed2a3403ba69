/*
 * Connects a workstation console to a server and manages its login. The transport is opened by
 * trying four modes in a fixed order. The password is encrypted with the server's RSA public key
 * and sent for authentication. The user must hold read permission before a session object is built
 * and announced to connection listeners. fSession, fIsengardClient and the two OSGi service
 * registrations are the shared state: a non-null fSession means logged in, and the permission
 * queries answer from that session or report nothing when it is null. The inner connection manager
 * reads the current client on every call and fans connection events out to registered listeners.
 * The order of steps matters: the transport opens before authentication, and fSession is set
 * before the session-created event fires.
 */
package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.ConnectionListenerList;
import com.dorratra.introscope.client.ConnectionListenerRemovalCloseable;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.HeartbeatNotificationService;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IFeedbackHeartbeatNotificationService;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IMaxMetricClampNotificationService;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.MaxClampNotificationService;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.Permission;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.permission.PermissionTypeFactory;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.PermissionPair;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.user.DuplicateLoginException;
import com.dorratra.introscope.spec.server.user.HttpRequestHeaderInfo;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.util.isengard.BundleKeyedClassLoader;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.api.TransportConfigurationPropertiesParser;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.HttpsTunnelingSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory;
import com.dorratra.util.ICloseable;
import com.dorratra.util.StringUtils;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPublicEncryption;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.extension.DelegatingClassLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.locale.LocaleUtils;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.NotifyingIndexedProperties;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.osgi.framework.ServiceRegistration;

/**
 * Each IsengardClient built in connectToEM receives this object as its IIsengardClient callback
 * target, so lostConnectionToIsengardServer and connectedToIsengardServer are invoked by the
 * transport layer.
 */
public class WorkstationNexusManager extends NexusManager implements IIsengardClient {
    /**
     * Non-null exactly while a user is logged in; processLogin sets it, and processLogout and
     * lostConnectionToIsengardServer clear it.
     */
    private ThornhillNexusSession fSession;
    private NexusLocator fNexusLocator;
    /**
     * The live transport client; each successful attempt in loginIsengard replaces it,
     * closeIsengardConnection nulls it, and the inner ConnectionManager reads it on every call.
     */
    private IsengardClient fIsengardClient = null;
    /**
     * Built once per manager from the workstation bundle context and added to the main post office
     * hub on every completed login.
     */
    private BundleKeyedClassLoader fKeyedClassLoader;
    /**
     * The ConnectionManager constructor also assigns this field to itself, so the field already
     * holds the same instance before this constructor's own assignment runs.
     */
    public ConnectionManager fConnectionManager;
    /**
     * Stays null until finishLogin asks the console service; a failed query stores the fallback
     * locale instead.
     */
    private Locale fServerLocale = null;
    /**
     * Both registrations are non-null only after a login whose user passed checkAUFPermissions;
     * unregisterService clears them again.
     */
    private ServiceRegistration fFeedbackServiceReg;
    private ServiceRegistration fMaxClampServiceReg;

    /**
     * The listener registered here refreshes the logged-in user's permissions whenever a session
     * is created. It relies on fSession being set already, which holds because finishLogin calls
     * processLogin before fireSessionCreated.
     */
    public WorkstationNexusManager(ThornhillConsole console) throws CryptoException {
        super(console);
        fConnectionManager = new ConnectionManager(console);
        fKeyedClassLoader = new BundleKeyedClassLoader(WorkstationPlugin.getDefault().getBundleContext());
        fConnectionManager.addConnectionListener(
                new AConnectionListener(26) {
                    public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
                        // A null session here would mean the session-created event fired outside
                        // finishLogin's ordering.
                        Assertion.wilyAssert(fSession != null);
                        fSession.getLoggedInThornhillUser().setPermissionsFromServer();
                        //Updating permissions from server....
                    }
                });
    }

    @Override
    protected IConnectionManager getConnectionManager() {
        return fConnectionManager;
    }

    /**
     * Every permission query below uses this null check as its guard.
     */
    @Override
    public boolean isLoggedIn() {
        if (fSession != null) {
            return true;
        }
        return false;
    }

    @Override
    public IsengardClient getIsengardClient() {
        return fIsengardClient;
    }

    @Override
    public NexusLocator getNexusLocator() {
        return fNexusLocator;
    }

    /**
     * Throws instead of returning null so callers such as logout can skip the session work with a
     * single catch.
     */
    @Override
    public ThornhillNexusSession getLoginSession() throws ServerNotAvailableException {
        if (fSession == null) {
            throw new ServerNotAvailableException();
        }

        return fSession;
    }

    /**
     * Logs a localized success message with the user's name, then publishes the session and the
     * transient "LoggedIn" flag. After this call isLoggedIn returns true and the permission
     * queries delegate to the new session.
     */
    void processLogin(ThornhillNexusSession session, String username, String password,
                             boolean isWebView) throws ConnectionException {
        getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString("Login_Successful_Message",
                                                             session.getLoggedInThornhillUser().getUserName()
                ));
        fSession = session;
        // A string flag in the transient preferences that mirrors fSession for code reading
        // preferences; processLogout sets it back to "false".
        getConsole().getPreferences().getTransientProperties().put("LoggedIn", "true");
    }

    /**
     * The caller must pass the current session. The assertions catch a logout for a stale session
     * or one issued while already logged out.
     */
    void processLogout(ThornhillNexusSession session) {
        Assertion.wilyAssert(fSession != null);
        Assertion.wilyAssert(session == fSession);

        getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString("Logout_Happened_Message",
                                                             session.getLoggedInThornhillUser().getUserName()));

        fSession = null;

        getConsole().getPreferences().getTransientProperties().put("LoggedIn", "false");
    }

    /**
     * Adds no behaviour of its own; the base class's logoutAndQuit runs unchanged.
     */
    @Override
    public void logoutAndQuit() {
        super.logoutAndQuit();
    }

    /**
     * The order is: drop the notification services, mark the logout as requested, warn listeners
     * while the transport is still up, break the server session, then close the transport. When no
     * one is logged in, getLoginSession throws and only the session break is skipped; the
     * transport is still closed.
     */
    @Override
    public void logout() {
        unregisterService();
        setLogoutRequested(true);
        // Listeners hear about the disconnect only if the client still reports a connection, and
        // always before closeIsengardConnection tears it down.
        if (isConnected()) {
            fConnectionManager.getConnectionListenerList().fireDisconnecting();
        }
        try {
            getLoginSession().breakSession();
        }
        catch (ServerNotAvailableException we) {
        }
        // Each registration field is nulled after it is unregistered, so this second call only
        // acts on registrations that are still present.
        unregisterService();
        // Nulls the client so that isConnected becomes false and the next login opens a fresh
        // connection.
        closeIsengardConnection();
    }

    /**
     * For each non-null registration, fetches the registered object through the bundle context,
     * clears it, unregisters it and nulls the field. The casts hold because finishLogin registers
     * those exact service objects under their interface names.
     */
    private void unregisterService() {
        if (fFeedbackServiceReg != null) {
            IFeedbackHeartbeatNotificationService service = (IFeedbackHeartbeatNotificationService)WorkstationPlugin.getDefault().
                getBundleContext().
                    getService(fFeedbackServiceReg.getReference());
            service.clear();
            fFeedbackServiceReg.unregister();
            fFeedbackServiceReg = null;
        }
        if (fMaxClampServiceReg != null) {
            IMaxMetricClampNotificationService service = (IMaxMetricClampNotificationService)WorkstationPlugin.getDefault().
                getBundleContext().
                getService(fMaxClampServiceReg.getReference());
            service.clear();
            fMaxClampServiceReg.unregister();
            fMaxClampServiceReg = null;
        }
    }
    
    /**
     * All permission queries are synchronized on the manager, so they never observe a login or
     * logout half done. Each answers false, throws, or returns an empty result when fSession is
     * null, and otherwise delegates to the session.
     */
    @Override
    public synchronized boolean hasPermission(IResource targetResource, Activity activity) {
      if (!isLoggedIn()) {
        return false;
      }
      return fSession.hasPermission(targetResource, activity);
    }
    
    /**
     * With no session, fails with a PermissionException keyed "Server_Not_Available_Error" instead
     * of a permission-specific message.
     */
    @Override
    public synchronized void checkPermission(IDomain targetDomain, Activity activity) throws PermissionException {
      if (!isLoggedIn()) {
        throw new PermissionException(new SimpleLocalizableMessage("Server_Not_Available_Error"));
      }
      fSession.checkPermission(targetDomain, activity);
    }
    
    @Override
    public synchronized boolean hasPermission(IDomain targetDomain, Activity[] activities) {
      if (!isLoggedIn()) {
        return false;  
      }  
      return fSession.hasPermission(targetDomain, activities);
    }
    
    @Override
    public synchronized void checkPermission(IDomain targetDomain, Activity[] activities) throws PermissionException {
      if (!isLoggedIn()) {
          throw new PermissionException(new SimpleLocalizableMessage("Server_Not_Available_Error"));
      }
      fSession.checkPermission(targetDomain, activities);
    }
    
    /**
     * Passes the domain manager so the session can test the activity against every known domain;
     * returns false when logged out.
     */
    @Override
    public synchronized boolean hasPermissionInAnyDomain(Activity activity) {
      if (!isLoggedIn()) {
        return false;
      }  
      return fSession.hasPermissionInAnyDomain(getDomainManager(), activity);
    }
    
    @Override
    public synchronized boolean hasPermissionInAnyDomain(Activity[] activities) {
      if (!isLoggedIn()) {
        return false;
      }  
      return fSession.hasPermissionInAnyDomain(getDomainManager(), activities);
    }
    
    /**
     * Logged out yields a new zero-length array, not null, so callers can loop over the result
     * without a null check.
     */
    @Override
    public synchronized ThornhillDomain[] getAllDomainsWithPermission(Activity activity) {
      if (!isLoggedIn()) {
         return new ThornhillDomain[0] ;
      }  
      return fSession.getAllDomainsWithPermission(getDomainManager(), activity);
    }
    
    @Override
    public synchronized ThornhillDomain[] getAllDomainsWithPermission(Activity[] activities){
      if (!isLoggedIn()) {
         return new ThornhillDomain[0] ;
      }  
      return fSession.getAllDomainsWithPermission(getDomainManager(), activities);
    }
    
    /**
     * When logged out, domains are never shown.
     */
    @Override
    public synchronized boolean shouldShowDomains() {
      if (!isLoggedIn()) {
        return false;
      }  
      return fSession.shouldShowDomains(getDomainManager());
    }
    
    /**
     * Returns false without probing when a proxy host is configured under
     * "transport.http.proxy.host". Otherwise it opens a direct HTTP request to a fixed public
     * site: status 200 gives false, and any other status gives true. Any exception, for example an
     * unknown host when DNS is blocked, also gives true and is logged at debug level.
     */
    public boolean isProxyNeeded() {
    	boolean isProxyNeeded=false;
    	PreferencesManager prefs = getPreferences();
        IndexedProperties props = prefs.getPersistentProperties();
        String proxyHost = props.getTrimmedProperty("transport.http.proxy.host");
        // Only a missing or blank configured host triggers the probe; a configured host leaves the
        // result at its initial false.
        if(StringUtils.isEmpty(proxyHost)) {
        	try {
        		//Open a HTTP connection to a valid website like www.google.com
        		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com/").openConnection();
        		connection.connect();
        		// A redirect or a 407 proxy-authentication status counts as needing a proxy, just
        		// like a failure to connect.
        		if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        			isProxyNeeded=false; //No need for proxy
        		else
        			isProxyNeeded=true; //Proxy is needed
        	} catch (Exception exc) {
        		isProxyNeeded=true;
        		//Logger to put the debug message in the console
        		getModuleFeedback().debug(exc.toString()); 
        	}
        }
        return isProxyNeeded;
    }

    /**
     * The steps run in order: reject a second login, open the transport (loginIsengard throws
     * ConnectionFailedException if all four modes fail), authenticate, require read permission,
     * then finish. A CryptoException from encrypting the password becomes a LoginFailedException.
     * A LoginFailedException closes the transport first, while a ConnectionFailedException from
     * the later steps propagates without closing it.
     */
    @Override
    public void login(NexusLocator nexusLocator, String username, String password)
            throws ConnectionFailedException, LoginFailedException {
        throwIfAlreadyLoggedIn();
        loginIsengard(nexusLocator);

        try {
            // Despite its name, this variable holds the server session token returned by
            // authenticate.
            SessionToken remoteProxy = authenticate(username, password);
            checkPermissions(remoteProxy, username);
            finishLogin(nexusLocator, remoteProxy, false, username, password);
        }
        catch (CryptoException ex) {
            throw new LoginFailedException(ex);
        }
        catch (LoginFailedException exc) {
            closeIsengardConnection();
            throw exc;
        }
    }

    /**
     * Looks up the session manager through the main post office and encrypts the password with the
     * server's public key bytes. It then authenticates as a workstation. A null token is logged
     * and turned into a LoginFailedException with an empty message. Once a token exists, the
     * session's locale and time zone are set to this JVM's defaults.
     */
    private SessionToken authenticate(String username, String password)throws
        LoginFailedException, CryptoException {
        SessionToken session;
        try {
            ISessionManager sessionManager = MessageServiceFactory2.getService(getMainPO(), ISessionManager.class);
            EncryptedPassword encryptedPass = new EncryptedPassword(password,
                                                                    new RSAPublicEncryption(sessionManager.
                getPublicKeyBytes()));
            session = sessionManager.
                    authenticateWorkstation(username,encryptedPass);
            if (session == null) {
                getModuleFeedback().error(getStringLocalizer().
                                          IStringLocalizer_getLocalizedString(
                        "Server_Connection_Error"));
                getModuleFeedback().debug(Messages.
                        getString("WorkstationNexusManager.AuthenticationSessionNullMessage_Log"));
                throw new LoginFailedException("");
            }
            if (password == null || password.length() == 0) {
                password = "$%Blank_Passw0rds_are_bad!)(";
            }

            // Setting the locale and time zone is best effort: any failure, including an
            // IllegalSessionException, is logged as "Default_Locale_Error" and the token is still
            // returned.
            try {
                sessionManager.setSessionLocale(session, Locale.getDefault());
                sessionManager.setSessionTimeZone(session,
                                                  TimeZone.getDefault());
            }
            catch (com.dorratra.introscope.spec.server.beans.session.
                   IllegalSessionException e) {
                getModuleFeedback().error(getStringLocalizer().
                                          IStringLocalizer_getLocalizedString(
                        "Default_Locale_Error"));
            }
            catch (Exception e) {
                getModuleFeedback().
                        error(getStringLocalizer()
                              .IStringLocalizer_getLocalizedString(
                                      "Default_Locale_Error"));
            }
        }
        catch (ConnectionException e) {
            // A ConnectionException is logged twice, once as a localized error and once with full
            // detail at debug level, then rethrown as a LoginFailedException carrying the
            // localized text.
            getModuleFeedback().error(getStringLocalizer().
                                      IStringLocalizer_getLocalizedString(
                                              "Server_Connection_Error"));
            getModuleFeedback().debug(e);

            throw new LoginFailedException(getStringLocalizer()
                                           .
                                           IStringLocalizer_getLocalizedString(
                    "Server_Connection_Error"));
        } catch (ServiceException se) {
          // A failed service lookup is logged at verbose level and wrapped unchanged, so the
          // caller keeps the ServiceException as its cause.
          getModuleFeedback().error(getStringLocalizer()
              .IStringLocalizer_getLocalizedString("Server_Connection_Error"));
          getModuleFeedback().verbose(se);

          throw new LoginFailedException(se);
      }
      return session;
    }

    /**
     * Runs before any connection is opened, so a duplicate login attempt never replaces the
     * current client.
     */
    private void throwIfAlreadyLoggedIn() throws DuplicateLoginException {
        if (isLoggedIn()) {
            throw new DuplicateLoginException(Messages.getString(
                    "WorkstationNexusManager.DuplicateLoginException_Log"));
        }
    }

    /**
     * Records the locator and adds the keyed class loader to the main post office hub. It then
     * builds the session and publishes it through processLogin. Only after that does it register
     * the notification services, fire session-created and fetch the server locale. userName and
     * password may be null when called from the single sign-on path.
     */
    private void
            finishLogin(NexusLocator nexusLocator, SessionToken token,
                        boolean isWebView, String userName, String password)
            throws LoginFailedException, ConnectionFailedException {
        fNexusLocator = nexusLocator;

        PostOffice postOffice = fConnectionManager.getMainPO();
        postOffice.getPostOfficeHub().addKeyedClassLoader(fKeyedClassLoader);

        ThornhillNexusSession session = new ThornhillNexusSession(this,
                getDomainManager(), getPreferences(), token,
                isWebView);
        try {
            processLogin(session, userName, password, isWebView);
        }
        catch (ConnectionException e) {
            throw new ConnectionFailedException(e,
                                                new SimpleLocalizableMessage(
                    "Server_Connection_Error"));
        }
        // Only users granted the console control permission get the heartbeat and clamp services.
        // checkAUFPermissions returns false on server errors, so the login still completes without
        // them.
        if(checkAUFPermissions(token, userName)) {
        	// Each service is initialized before registration so that OSGi consumers never obtain
        	// an uninitialized one; the registrations use empty property tables.
        	IFeedbackHeartbeatNotificationService feedbackNotificationService = new HeartbeatNotificationService(postOffice, token);
        	feedbackNotificationService.initialize();
        	fFeedbackServiceReg = WorkstationPlugin.getDefault().getBundleContext().
        	registerService(com.dorratra.introscope.console.thornhill.ui.activefeedback.IFeedbackHeartbeatNotificationService.class.getName(),
        			feedbackNotificationService, new Hashtable());
        	IMaxMetricClampNotificationService clampService = new MaxClampNotificationService(postOffice, token);
        	clampService.initialize();
        	fMaxClampServiceReg = WorkstationPlugin.getDefault().getBundleContext().
        	registerService(com.dorratra.introscope.console.thornhill.ui.activefeedback.IMaxMetricClampNotificationService.class.getName(),
        			clampService, new Hashtable());
        }

        // Must run after processLogin: the constructor's listener asserts fSession is non-null and
        // reads its user.
        fConnectionManager.getConnectionListenerList().fireSessionCreated(postOffice,
                token);

        IConsoleService consoleService = MessageServiceFactory.
                getServiceSafe(postOffice,
                               IConsoleService.class);
        try {
            // Any failure falls back to LocaleUtils' fallback locale, so getServerLocale is
            // non-null after a completed login.
            fServerLocale = consoleService.getServerLocale();
        }
        catch (Exception e) {
            fServerLocale = LocaleUtils.getFallbackLocale();
        }
    }

    /**
     * Fetches the token's permission pairs and stops at the first one whose permission grants
     * read. With none found, the token is released on the server and the login fails with a
     * message naming the user. For example, an empty permission array leaves hasReadPermission
     * false and leads to that failure. Transport and lookup errors become
     * ConnectionFailedException, while UncheckedException and IllegalSessionException become
     * LoginFailedException.
     */
    private void checkPermissions(SessionToken token, String userName) throws LoginFailedException, ConnectionFailedException {
      try {
          IUserService userService = MessageServiceFactory2.
                  getService(getMainPO(),
                             IUserService.class);
          PermissionPair[] userPermissions = userService.getPermissions(token);

          boolean hasReadPermission = false;
          Permission readPermission = new Permission(Permission.kReadPermission);
          for (PermissionPair permissionPair : userPermissions) {
              if (permissionPair.getPermission().grants(readPermission)) {
                  hasReadPermission = true;
                  break;
              }
          }

          if (hasReadPermission) {
              return;
          }

          // "You don't have permission to read" -- no read permission?  bail
          ISessionManager sessionManager =
              MessageServiceFactory2.
              getService(getMainPO(),
                         ISessionManager.class);
          // The token is released before throwing so the rejected login leaves no server session;
          // login then also closes the transport because this is a LoginFailedException.
          sessionManager.releaseToken(token);
          throw new LoginFailedException(getStringLocalizer()
                                         .
                                         IStringLocalizer_getFormattedLocalizedString(
                  "Server_Permissions_Insufficient_Error", userName));
      }
      catch (ConnectionException e) {
          getModuleFeedback().error(getStringLocalizer().
                                    IStringLocalizer_getLocalizedString(
                                            "Server_Connection_Error"));

          throw new ConnectionFailedException(e,
                                              new SimpleLocalizableMessage(
                  "Server_Connection_Error"));
      }
      catch (ServiceException e) {
          getModuleFeedback().error(getStringLocalizer().
                                    IStringLocalizer_getLocalizedString(
                                            "Server_Connection_Error"));
          getModuleFeedback().error(e);
          throw new ConnectionFailedException(e,
                                              new SimpleLocalizableMessage(
                  "Server_Connection_Error"));
      }
      catch (UncheckedException e) {
          getModuleFeedback().error(getStringLocalizer()
                                    .
                                    IStringLocalizer_getLocalizedString(
                          "Server_Connection_Error"));

          throw new LoginFailedException(getStringLocalizer()
                                         .
                                         IStringLocalizer_getLocalizedString(
                  "Server_Connection_Error"));
      }
      catch (IllegalSessionException e) {
          getModuleFeedback().error(getStringLocalizer()
                                    .
                                    IStringLocalizer_getLocalizedString(
                          "Server_Connection_Error"));

          throw new LoginFailedException(getStringLocalizer()
                                         .
                                         IStringLocalizer_getLocalizedString(
                  "Server_Connection_Error"));
      }
    }
    
    /**
     * Performs the same scan as checkPermissions but for the console control permission, and
     * reports the answer as a boolean. Each of the four caught failure types is logged and mapped
     * to false rather than thrown, so this check cannot abort finishLogin through them.
     */
    private boolean checkAUFPermissions(SessionToken token, String userName) {
        try {
            IUserService userService = MessageServiceFactory2.
                    getService(getMainPO(),
                               IUserService.class);
            PermissionPair[] userPermissions = userService.getPermissions(token);

            boolean hasAUFPermission = false;
            Permission aufPermission = new Permission(Permission.kAPMConsoleControlPermission);
            for (PermissionPair permissionPair : userPermissions) {
                if (permissionPair.getPermission().grants(aufPermission)) {
                	hasAUFPermission = true;
                    break;
                }
            }

            if (hasAUFPermission) {
                return true;
            }
            return false;
            
        }
        catch (ConnectionException e) {
            getModuleFeedback().error(getStringLocalizer().
                                      IStringLocalizer_getLocalizedString(
                                              "Server_Connection_Error"));

            return false;
        }
        catch (ServiceException e) {
            getModuleFeedback().error(getStringLocalizer().
                                      IStringLocalizer_getLocalizedString(
                                              "Server_Connection_Error"));
            getModuleFeedback().error(e);
            return false;
        }
        catch (UncheckedException e) {
            getModuleFeedback().error(getStringLocalizer()
                                      .
                                      IStringLocalizer_getLocalizedString(
                            "Server_Connection_Error"));

            return false;
        }
        catch (IllegalSessionException e) {
            getModuleFeedback().error(getStringLocalizer()
                                      .
                                      IStringLocalizer_getLocalizedString(
                            "Server_Connection_Error"));

            return false;
        }
    }

    /**
     * Called by the client when its connection drops. It drops the session without the logout
     * message or the "LoggedIn" flag update, tells listeners and the base class, and resets the
     * permission type cache. fIsengardClient and the service registrations are left as they are. A
     * reset failure is rethrown as an UnexpectedExceptionError.
     */
    public void lostConnectionToIsengardServer() {
        if (fSession != null) {
            fSession = null;
        }
        fConnectionManager.getConnectionListenerList().fireDisconnected();
        noticeDisconnected();
        try {
        	PermissionTypeFactory.reset();
        }
        catch(ESEPermissionException exc) {
        	throw new UnexpectedExceptionError(exc);
        }        
    }

    /**
     * Returns null both when logged out and when the session reports that its server connection is
     * unavailable.
     */
    @Override
    public SessionToken getSessionToken() {

        if (fSession == null) {
            return null;
        }

        try {
            return fSession.getServerConnection().getSessionToken();
        }
        catch (ServerNotAvailableException ex) {
            return null;
        }
    }

    public void connectedToIsengardServer() {
        // nothing for now. our Nexus manager code doesn't rely on this event.
    }

    /**
     * Reads the outer fIsengardClient on every call, so it always reflects the latest successful
     * connection or null after close. The main post office and locator getters return null without
     * a client, whereas getBeanContainer throws ServerNotAvailableException.
     */
    private class ConnectionManager implements IConnectionManager {
        private final ConnectionListenerList
        fConnectionListenerList;

        public ConnectionManager(ThornhillConsole console) {
            // Assigning the outer field during construction makes fConnectionManager usable before
            // the outer constructor's own assignment completes.
            fConnectionManager = this;
            fConnectionListenerList = new ConnectionListenerList(console.
                    getModuleFeedback(),
                    console.
                    getEventPumpManager());
        }

        public ConnectionListenerList getConnectionListenerList() {
            return fConnectionListenerList;
        }

        /**
         * The returned closeable removes this same listener when closed, which lets callers
         * unregister without keeping a reference to the manager.
         */
        @Override
        public ICloseable addConnectionListener(AConnectionListener
                connectionListener) {
            fConnectionListenerList.addConnectionListener(connectionListener);
            return new ConnectionListenerRemovalCloseable(this,
                    connectionListener);
        }

        @Override
        public void removeConnectionListener(AConnectionListener connectionListener) {
            fConnectionListenerList.removeConnectionListener(connectionListener);
        }

        @Override
        public PostOffice getMainPO() {
            return (fIsengardClient == null) ? null : fIsengardClient.getMainPO();
        }

        /**
         * Both conditions must hold: a client must exist and must report that it is connected.
         */
        @Override
        public boolean isConnected() {
            if (fIsengardClient != null && fIsengardClient.isConnected()) {
             return true;
          }
            return false;
        }

        @Override
        public ServerInstanceLocator getServerInstanceLocator() {
            return (fIsengardClient == null) ? null : fIsengardClient.getServerInstanceLocator();
        }

        @Override
        public BeanContainerCore getBeanContainer() throws
                ServerNotAvailableException {
            if (fIsengardClient == null) {
                throw new ServerNotAvailableException();
            }
            return fIsengardClient.getBeanContainer();
        }

    }

    /**
     * Tries four transports in a fixed order: HTTP tunnel, HTTPS tunnel, direct SSL, then a plain
     * socket. The first success skips the rest. Each failure is wrapped with a mode-specific
     * message and collected. For example, if the HTTP tunnel fails and HTTPS succeeds, the list
     * holds one entry and the two direct modes are never tried. On success, connected listeners
     * and the base class are notified with the new main post office.
     */
    private synchronized void loginIsengard(NexusLocator locator) throws
            ConnectionFailedException {
        boolean isConnected = false;
        List<ConnectionException> thrownExceptions = new ArrayList<>();

        try {
            getModuleFeedback()
                    .verbose(Messages.getString(
                            "WorkstationNexusManager.EMHTTPConnectionStatus_Log"));
            fIsengardClient =
                    connectToEM(locator, true/*useHttpTunneling*/, false/*useSSL*/);
            isConnected = true;
        }
        catch (Exception e) {
            // Catching Exception makes any failure move on to the next mode, including the
            // ConnectionFailedException that connectToEM throws for a protocol version mismatch.
            ConnectionException e2 = new ConnectionException(Messages.getString(
                    "WorkstationNexusManager.EMHTTPConnectionFailureStatus_Log"),
                    e);
            thrownExceptions.add(e2);
        }

        if (!isConnected) {
            try {
                getModuleFeedback()
                        .verbose(Messages.getString(
                                "WorkstationNexusManager.EMHTTPSConnectionStatus_Log"));
                fIsengardClient = connectToEM(locator, true/*useHttpTunneling*/, true/*useSSL*/);
                isConnected = true;
            }
            catch (Exception e) {
                ConnectionException e2 =
                        new ConnectionException(
                                Messages.getString(
                                        "WorkstationNexusManager.EMHTTPSConnection" +
                                        "FailureStatus_Log"), e);
                thrownExceptions.add(e2);
            }
        }

        if (!isConnected) {
            try {
                getModuleFeedback().verbose(Messages.
                                            getString(
                        "WorkstationNexusManager.EMSSLConnectionStatus_Log"));
                fIsengardClient = connectToEM(locator, false/*useHttpTunneling*/, true/*useSSL*/);
                isConnected = true;
            }
            catch (Exception e) {
                ConnectionException e2 =
                        new ConnectionException(
                                Messages.getString(
                                        "WorkstationNexusManager.EMSSLConnection" +
                                        "FailureStatus_Log"), e);
                thrownExceptions.add(e2);
            }
        }

        if (!isConnected) {
            getModuleFeedback().verbose(Messages.
                                        getString(
                    "WorkstationNexusManager.EMSocketConnectionStatus_Log"));
            try {
                fIsengardClient = connectToEM(locator, false/*useHttpTunneling*/, false/*useSSL*/);

                isConnected = true;
            }
            catch (Exception e) {
                ConnectionException e2 =
                        new ConnectionException(
                                Messages.getString(
                                        "WorkstationNexusManager.EMSocketConnection" +
                                        "FailureStatus_Log"), e);
                thrownExceptions.add(e2);
            }
        }

        if (!isConnected) {
            // After the loop this holds the cause from the last attempt, the plain socket, and
            // that cause is the one attached to the thrown failure.
            Throwable realException = null;
            for (ConnectionException thrownException : thrownExceptions) {
            	realException = thrownException.getCause();
                // With debug enabled each failure is logged with its stack trace; otherwise only
                // the message and the cause's text go to verbose.
                if (getModuleFeedback().isDebugEnabled()) {
                    getModuleFeedback().debug(thrownException.getMessage(),
                            realException);
                }
                else {
                    getModuleFeedback().
                            verbose(thrownException.getMessage() + ": " +
                                    realException);
                }
            }
            // This call always throws, so the connected notifications below run only when a mode
            // succeeded.
            throwConnectionFailureException(locator, (realException));
        }

        // Reads through fConnectionManager so the notification uses the client that was just
        // assigned.
        PostOffice postOffice = fConnectionManager.getMainPO();
        fConnectionManager.getConnectionListenerList().fireConnected(postOffice);
        noticeConnected(postOffice);
    }

    /**
     * Builds the server locator for the chosen mode and starts from the default client transport
     * configuration. It then connects and accepts the server only if its console service reports
     * version 1. Any thrown exception lets loginIsengard fall through to the next mode.
     */
    private IsengardClient connectToEM(NexusLocator locator,
            boolean useHttpTunneling, boolean useSSL) throws IOException,
            ConnectionFailedException, IsengardException {
        ServerInstanceLocator serverLocator = getServerLocator(locator,
                getModuleFeedback(), useHttpTunneling, useSSL);
        /*
         * for useHttpTunneling and useSSL (which means we are using
         * HttpsTunnelingSocketFactory) set the hostname verifier, and default
         * SSLSocketFactory
         */
        if (useHttpTunneling && useSSL) {
            // These setters are static, so the hostname verifier and SSL socket factory apply to
            // the tunneling factory class as a whole, not only to this connection.
            SSLContext context = serverLocator.getSSLContext();
            if (context != null) {
                HttpsTunnelingSocketFactory.setDefaultHostnameVerifier();
                HttpsTunnelingSocketFactory.setDefaultSSLSocketFactory(context);
            }
        }

        TransportConfiguration xConfig = TransportConfiguration.
                getDefaultClientConfiguration();
        NotifyingIndexedProperties properties = getConsole().getPreferences().
                getPersistentProperties();
        TransportConfigurationPropertiesParser parser
                = new TransportConfigurationPropertiesParser(properties, true);
        TransportConfiguration propConfig = parser.getTransportConfiguration();
        // Each of the three settings is copied from the preferences only when it differs from the
        // default; for example, a configured incoming queue size equal to the default leaves the
        // configuration untouched.
        if (propConfig.getIncomingMessageQueueSize()
                != xConfig.getIncomingMessageQueueSize()) {
            xConfig.
                    setIncomingMessageQueueSize(propConfig.
                                                getIncomingMessageQueueSize());
        }
        if (propConfig.getOutgoingMessageQueueSize()
                != xConfig.getOutgoingMessageQueueSize()) {
            xConfig.
                    setOutgoingMessageQueueSize(propConfig.
                                                getOutgoingMessageQueueSize());
        }
        if (propConfig.getIsengardClientPOThreadPoolSize()
                != xConfig.getIsengardClientPOThreadPoolSize()) {
            xConfig.
                    setIsengardClientPOThreadPoolSize(propConfig.
                    getIsengardClientPOThreadPoolSize());
        }

        // The client gets a class loader spanning both the NexusManager and PostOffice loaders, so
        // classes from either side can be resolved.
        DelegatingClassLoader loader
                = new DelegatingClassLoader(new ClassLoader[] {
                                            NexusManager.class.getClassLoader(),
                                            PostOffice.class.getClassLoader()
                                            });

        IsengardClient client = new IsengardClient(
                getConsole().getModuleFeedback(),
                "Workstation", "<CLIENT_PASSWORD>", xConfig, serverLocator,
                this, loader,
                new DefaultThreadFactory(false));
        // Throws on failure; loginIsengard catches that and tries the next transport.
        client.connect();

        IConsoleService consoleService;
        try {
            // A failed service lookup is rewrapped as a ConnectionException so it travels the same
            // failure path as transport errors.
            consoleService = MessageServiceFactory.getService(
                    client.getMainPO(), IConsoleService.class);
        }
        catch (ServiceException e) {
            throw new ConnectionException(e);
        }
        // For example, a server reporting version 2 yields a mismatch message built from "2" and
        // "1".
        if (consoleService.getConsoleServiceVersion() != 1) {
            ILocalizableMessage message = new FormattedLocalizableMessage(
                    "Workstation_Log_EM_Protocol_Version_Mismatch_Error_Message",
                    new String[] {
                    Integer.toString(consoleService.getConsoleServiceVersion()),
                    Integer.toString(1)});
            throw new ConnectionFailedException(message);
        }

        return client;

    }

    /**
     * Declared to return an exception but always throws. The message names the configured host and
     * the given cause is attached.
     */
    private ConnectionFailedException
            throwConnectionFailureException(NexusLocator locator,
                                            Throwable e) throws
            ConnectionFailedException {
        String errorMessage = getStringLocalizer()
                .IStringLocalizer_getFormattedLocalizedString(
                        "Server_Connection_ErrorWithServerName",
                        locator.getNexusHostName());
        throw new ConnectionFailedException(e,
                                            new LocalizedMessage(errorMessage));
    }

    /**
     * Maps the two flags to a socket factory. Tunnel with SSL uses the HTTPS tunneling factory
     * with the preferences, tunnel without SSL uses HTTP tunneling, and SSL alone uses the SSL
     * socket factory with the preferences. With neither flag, a locator holding only the feedback
     * channel is used. Both tunneling locators also receive the persistent preferences as socket
     * creation properties.
     */
    private ServerInstanceLocator getServerLocator(NexusLocator locator,
            IModuleFeedbackChannel feedback, boolean useHttpTunneling,
            boolean useSSL)
            throws IsengardException {
        ServerInstanceLocator serverLocator = null;
        if (useHttpTunneling) {
            PreferencesManager prefs = getPreferences();
            IndexedProperties props = prefs.getPersistentProperties();
            if (useSSL) {
                serverLocator = new ServerInstanceLocator(locator.
                        getNexusHostName(), locator.getNexusPort(),
                        new HttpsTunnelingSocketFactory(props, feedback));
            }
            else {
                serverLocator =
                        new ServerInstanceLocator(locator.getNexusHostName(),
                        locator.getNexusPort(),
                        new HttpTunnelingSocketFactory(feedback));
            }
            serverLocator.setSocketCreationProperties(props);
        }
        else if (useSSL) {
            PreferencesManager prefs = getPreferences();
            IndexedProperties props = prefs.getPersistentProperties();

            serverLocator = new ServerInstanceLocator(locator.getNexusHostName(),
                    locator.getNexusPort(),
                    new com.dorratra.isengard.postofficehub.link.net.
                                              SSLSocketFactory(props, feedback));
        } else {
            serverLocator = new ServerInstanceLocator(locator.getNexusHostName(),
                    locator.getNexusPort(), feedback);
        }

        return serverLocator;
    }

    /**
     * Depends on an open transport, since the session manager is reached through the main post
     * office; the validation result is returned to the caller as is.
     */
    public SessionToken
    validateSingleSignOnTicket(HttpRequestHeaderInfo requestHeader) throws
            LoginFailedException,
            ConnectionException {
        ISessionManager sessionManager =
        MessageServiceFactory.
        getServiceSafe(getMainPO(),
                       ISessionManager.class);
        return sessionManager.validateSingleSignOnTicket(requestHeader, false);
    }

    /**
     * Follows the login sequence, but the token comes from the single sign-on credentials and
     * finishLogin is entered directly with no user name or password. A ConnectionException is
     * turned into a ConnectionFailedException naming the host, while a LoginFailedException closes
     * the transport before it is rethrown.
     */
    @Override
    public synchronized void validateSingleSignOnCredentials(NexusLocator
            nexusLocator, String ssoToken) throws ConnectionFailedException,
            LoginFailedException {
        throwIfAlreadyLoggedIn();
        loginIsengard(nexusLocator);
        ISessionManager sessionManager =
                                         MessageServiceFactory.
                                         getServiceSafe(getMainPO(),
                ISessionManager.class);
        SessionToken token = null;
        try {
            token = sessionManager.authenticateCredentials(ssoToken);
        }
        catch (ConnectionException e) {
            throwConnectionFailureException(nexusLocator, e);
        }
        catch (LoginFailedException e) {
            closeIsengardConnection();
            throw e;
        }
        finishLogin(nexusLocator, token, false, null, null);
    }

    /**
     * Releasing the token is best effort: any failure is logged as an error with the detail at
     * verbose level and never reaches the caller.
     */
    public void releaseSessionToken(SessionToken session) {
        try {
            ISessionManager sessionManager =
                                             MessageServiceFactory.
                                             getService(getMainPO(),
                    ISessionManager.class);
            sessionManager.releaseToken(session);
        } catch (Exception e) {
            getModuleFeedback().error(Messages.getString(
                    "WorkstationNexusManager.SessionTokenError_Log"));
            getModuleFeedback().verbose(e);
        }
    }

    /**
     * Safe to call repeatedly; once the client is nulled, isConnected becomes false and getMainPO
     * returns null.
     */
    private void closeIsengardConnection() {
        if (fIsengardClient != null) {
            fIsengardClient.close();
            fIsengardClient = null;
        }
    }

    /**
     * Null until the first completed login.
     */
    @Override
    public Locale getServerLocale() {
        return fServerLocale;
    }
    /**
     * Asks the default ProxySelector which proxy it would use for a fixed public HTTP address and
     * returns the first entry, which is Proxy.NO_PROXY when a direct connection is chosen. An
     * IllegalArgumentException or URISyntaxException is logged at debug level and yields null.
     */
    public Proxy getDefaultProxy() {
		try {
			ProxySelector selector = ProxySelector.getDefault();
			Proxy proxy = selector.select(
					new URI("http://www.google.com/")).iterator().next();
			return proxy;
		} catch (IllegalArgumentException e) {
			getModuleFeedback().debug(e.toString());
		} catch (URISyntaxException uriException){
			getModuleFeedback().debug(uriException.toString());
		}
		return null;
	}
}
