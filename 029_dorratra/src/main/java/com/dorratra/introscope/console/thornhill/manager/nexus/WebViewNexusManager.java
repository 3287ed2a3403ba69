/*
 * Keeps a WebView session token in step with the connection manager. A listener registered in the
 * constructor fetches a token on connect and drops it on disconnect, and listeners added here are
 * told of each new session. The token comes from encrypting a fixed credential with the server's
 * RSA public key and passing it to the session manager's WebView authentication call.
 * fSessionToken is the shared state: initSessionToken, login and clearSessionToken set it, and
 * isLoggedIn and getSessionToken read it. Permission queries answer false or with empty domain
 * arrays or null, and the Isengard client and single sign-on calls throw
 * UnsupportedOperationException.
 */
package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.ConnectionListenerList;
import com.dorratra.introscope.client.ConnectionListenerRemovalCloseable;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPublicEncryption;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.NexusLocator;

import java.text.MessageFormat;
import java.util.Locale;

public class WebViewNexusManager extends NexusManager
{
	/**
	 * Makes logConnectionError log a run of failures only once. It is set back to true after each
	 * attempt that ends without a caught exception, so the next failure is logged again.
	 */
	private boolean fLogErrors = true;
	private final IConnectionManager fConnectionManager;
	private SessionToken fSessionToken;
    /**
     * Second listener registry, used to fire session-created notices with the current token.
     * addConnectionListener and removeConnectionListener keep it in step with the superclass
     * registry.
     */
    private ConnectionListenerList fConnectionListenerList;

    private static final String kWebViewLoginModuleName = "WebView.Login";
    /**
     * Name reported by the user service during login. It decides whether clearSessionToken writes
     * a logout line.
     */
    private String fWebViewUserName;

    public WebViewNexusManager(ThornhillConsole inConsole, IConnectionManager inConnectionManager) throws CryptoException
	{
		super(inConsole);
		fConnectionManager = inConnectionManager;
        fConnectionListenerList = new ConnectionListenerList(inConsole.getModuleFeedback(), 
        													 inConsole.getExecutor());
		// Because the listener is registered here, connect and disconnect events drive the token
		// from construction on, without any call to login.
		inConnectionManager.addConnectionListener(new ConnectionListener());
	}

    private void clearSessionToken()
    {
        // A logout line is written only when login resolved a name. A token set through
        // initSessionToken alone leaves the name null, so nothing is logged for it.
        if (fWebViewUserName != null)
        {
            getModuleFeedback().info(new Module(kWebViewLoginModuleName),
                MessageFormat.format(Messages.getString("WebViewNexusManager.UserLogoutMessage_Log"), fWebViewUserName)); //$NON-NLS-1$
            fWebViewUserName = null;
        }

        fSessionToken = null;
    }

    private void initSessionToken()
	{
		// Skipped while a token is held, so repeated connect notices do not authenticate again.
		if (fSessionToken == null)
		{
			try
			{
				fSessionToken = getWebViewSessionToken();
				// The session-created notice fires only for a non-null token.
				if (fSessionToken != null)
				{
	                fireNoticeSessionCreated();
				}
				// Reached only when no exception was caught, so the next failure will be logged.
				fLogErrors = true;
			}
			catch (ServerNotAvailableException e) {logConnectionError(e);}
			catch (ConnectionException e) {logConnectionError(e);}
			catch (LoginFailedException e) {logConnectionError(e);}
			catch (CryptoException e) {logConnectionError(e);}
		}
	}

	private void logConnectionError(Throwable inThrowable)
	{
		// Example: three failed connects in a row give one debug trace and one error line. A
		// success in between resets the flag, so a later failure is logged once more.
		if (fLogErrors)
		{
			getConsole().getModuleFeedback().debug(inThrowable);
			getConsole().getModuleFeedback().error(MessageFormat.format(
                Messages.getString("WebViewNexusManager.WebviewAuthenticationError_Log"),inThrowable.toString())); //$NON-NLS-1$
			fLogErrors = false;
		}
	}

	private SessionToken getWebViewSessionToken() throws ConnectionException, LoginFailedException, CryptoException, ServerNotAvailableException
    {
        // When not connected, this throws ConnectionException instead of returning null, and
        // callers catch and log it.
        if (fConnectionManager.isConnected())
        {
            ISessionManager sessionManager = MessageServiceFactory.getServiceSafe(fConnectionManager.getMainPO(), ISessionManager.class);
            // The public key bytes come from the same session manager, so each call builds its
            // encryption from the server's current key.
            EncryptedPassword encryptedPassword = new EncryptedPassword("WebView", new RSAPublicEncryption(sessionManager.getPublicKeyBytes())); //$NON-NLS-1$
            return sessionManager.authenticateWebview(encryptedPassword);
        }
        else
        {
            throw new ConnectionException();
        }
    }

	@Override
	public void checkPermission(IDomain targetDomain, Activity activity) throws PermissionException
	{
	}

	@Override
	public void checkPermission(IDomain targetDomain, Activity[] activities) throws PermissionException
	{
	}

	@Override
	public Locale getServerLocale()
	{
		return null;
	}
	
	@Override
	public ThornhillDomain[] getAllDomainsWithPermission(Activity activity)
	{
		return new ThornhillDomain[0];
	}
	
	@Override
	public ThornhillDomain[] getAllDomainsWithPermission(Activity[] activities)
	{
		return new ThornhillDomain[0];
	}

	@Override
    public IsengardClient getIsengardClient()
    {
        throw new UnsupportedOperationException(Messages.getString("WebViewNexusManager.UnsupportedOperationException_Log")); //$NON-NLS-1$
    }

	@Override
	public ThornhillNexusSession getLoginSession() throws ServerNotAvailableException
	{
		return null;
	}

	@Override
	public NexusLocator getNexusLocator()
	{
		return null;
	}

	@Override
	public SessionToken getSessionToken()
	{
		return fSessionToken;
	}

	@Override
	public boolean hasPermission(IResource targetResource, Activity activity)
	{
		return false;
	}

	@Override
	public boolean hasPermission(IDomain targetDomain, Activity[] activities)
	{
		return false;
	}

	@Override
	public boolean hasPermissionInAnyDomain(Activity activity)
	{
		return false;
	}

	@Override
	public boolean hasPermissionInAnyDomain(Activity[] activities)
	{
		return false;
	}

	@Override
	public boolean isLoggedIn()
	{
		// True exactly when a token is held, whether it came from login or from a connect notice.
		if (fSessionToken != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * WebView manager does not require login it is automatically logged in when connection is made.
	 * 
	 */
	@Override
	public synchronized void login(NexusLocator nexusLocator, String username, String password)
			throws ConnectionFailedException, LoginFailedException
	{
		// Skipped when a token is already held. Otherwise it authenticates the same way as
		// initSessionToken and also looks up the user name.
		if (fSessionToken == null)
		{
			try
			{
				fSessionToken = getWebViewSessionToken();
				if (fSessionToken != null)
				{
	                try
                    {
						// Any failure in the name lookup is only traced at debug level. It never
						// stops the token from being kept or the session notice from firing.
						IUserService userService = MessageServiceFactory2.getServiceSafe(getMainPO(),
								IUserService.class);
						fWebViewUserName = userService.getName(fSessionToken);
                        getModuleFeedback().info(new Module(kWebViewLoginModuleName),
                            MessageFormat.format(Messages.getString("WebViewNexusManager.UserLoginSuccessMessage_Log"), fWebViewUserName)); //$NON-NLS-1$
                    }
                    catch (Exception e)
                    {
                        getModuleFeedback().debug(e);
                    }
	                fireNoticeSessionCreated();
				}
				fLogErrors = true;
			}
			catch (ServerNotAvailableException e) {logConnectionError(e);}
			catch (ConnectionException e) {logConnectionError(e);}
			catch (LoginFailedException e) {logConnectionError(e);}
			catch (CryptoException e) {logConnectionError(e);}
		}
	}

	@Override
	public void validateSingleSignOnCredentials(NexusLocator nexusLocator, String ssoToken)
			throws ConnectionFailedException, LoginFailedException
	{
		throw new UnsupportedOperationException(Messages.getString("WebViewNexusManager.UnsupportedOperationException_Log")); //$NON-NLS-1$
	}

	@Override
	public void logout()
	{
	}
	
	@Override
	public boolean shouldShowDomains()
	{
		return false;
	}
	
	@Override
	public ICloseable addConnectionListener(AConnectionListener listener)
	{
    	// The listener goes into both the superclass list and fConnectionListenerList, so it
    	// receives connection notices and session-created notices.
    	super.addConnectionListener(listener);
        fConnectionListenerList.addConnectionListener(listener);
        return new ConnectionListenerRemovalCloseable(this, listener);
	}
	
	@Override
	public void removeConnectionListener(AConnectionListener listener)
	{
    	// Removes the listener from both lists, mirroring addConnectionListener.
    	super.removeConnectionListener(listener);
        fConnectionListenerList.removeConnectionListener(listener);
	}

	@Override
	protected IConnectionManager getConnectionManager()
	{
        return fConnectionManager;
    }
    
    private void fireNoticeSessionCreated()
    {
        try
        {
        	// Passes the main post office and the current token. An unavailable server is logged
        	// only at verbose level, so the caller carries on.
        	fConnectionListenerList.fireSessionCreated(fConnectionManager.getMainPO(), fSessionToken);
        }
        catch (ServerNotAvailableException e)
        {
        	getModuleFeedback().verbose(e);
        }
    }

    private class ConnectionListener extends AConnectionListener
	{
		@Override
		public void connected(PostOffice inPostOffice)
		{
			getModuleFeedback().debug(Messages.getString("WebViewNexusManager.EMConnectionNoticedMessage_Log")); //$NON-NLS-1$
			// The session token is fetched before noticeConnected. When authentication succeeds,
			// getSessionToken is already non-null by the time that notice runs.
			super.connected(inPostOffice);
			initSessionToken();
            noticeConnected(inPostOffice);
		}

		public void disconnected()
		{
			getModuleFeedback().debug(Messages.getString("WebViewNexusManager.EMDisconnectionNoticedMessage_Log")); //$NON-NLS-1$
            // The token is cleared before noticeDisconnected, so isLoggedIn already reports false
            // during that notice.
            clearSessionToken();
            noticeDisconnected();
        }
	}
}
