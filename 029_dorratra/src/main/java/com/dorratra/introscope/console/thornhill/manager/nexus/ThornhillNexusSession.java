package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.manager.server.ThornhillServerConnection;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.DefaultPermissionChecker;
import com.dorratra.introscope.permission.IPermissionChecker;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Session object for what we are currently logged into within the Workstation.
 * Clients of this can be notified on breakage of the connection, and get
 * permissions from just this session.
 */
public class ThornhillNexusSession {

	private final PreferencesManager fPreferencesManager;

	private final WorkstationNexusManager fNexusManager;

	/** The fLoggedInThornhillUser describes the properties of the logged in
	 * user such as permissions, favorite dashboards etc.
	 */
	private final ThornhillUser fLoggedInThornhillUser;

	/** The fServerInterchange is the connection used to access the server
	 * components of the workstation.
	 */
	private final ThornhillServerConnection fServerInterchange;

	/** The PermissionChecker handles processing of permissions stored in the
	 * logged in Users permission properties.
	 */
	private final IPermissionChecker fPermissionChecker;

	/** Flag indicating whether the user's session with the server is broken.
	 */
	private boolean fIsBroken;

	/** The fSessionToken contains the unique ID assigned at login for the user. */
	private final SessionToken fSessionToken;
	
	/**
	 * Instantiates a new isengard nexus session.
	 * The session is not complete until {@link #waitForUserComplete} has been called.
	 * @param aNexusManager the nexus manager
	 * @param aDomainManager the domain manager
	 * @param aPreferencesManager the preferences manager
	 * @param aSessionToken the session token
	 * @param isWebView whether the user logs in via Web View
	 * @throws LoginFailedException the login failed exception
	 */
	public ThornhillNexusSession(WorkstationNexusManager aNexusManager, DomainManager aDomainManager, 
			 PreferencesManager aPreferencesManager, SessionToken aSessionToken,
			final boolean isWebView) throws LoginFailedException {
		// All three caught exception types are rethrown as LoginFailedException, so callers of the
		// constructor only handle a login failure.
		try {
			
			fPermissionChecker = new DefaultPermissionChecker();
			fIsBroken = false;
	
			fNexusManager = aNexusManager;
			fPreferencesManager = aPreferencesManager;
			fSessionToken = aSessionToken;
			fServerInterchange =
				new ThornhillServerConnection(this, aNexusManager.getConsole().getPreferences());
	
			// Uses the manager's main post office, which is null when the server is not available.
			IUserService userService = MessageServiceFactory.getService(getPostOffice(), IUserService.class);
			// The user is given the token from the server connection, not the aSessionToken
			// argument.
			fLoggedInThornhillUser =
				new ThornhillUser(aDomainManager, userService, fServerInterchange.getSessionToken(),
						getModuleFeedback(),
						aNexusManager.getEventPumpManager().getEventPump());
			// This is set after construction, so the ThornhillUser constructor always sees
			// fWebViewUser as false.
			fLoggedInThornhillUser.setWebViewUser(isWebView);
		} catch (ConnectionException e) {
			throw new LoginFailedException(e);
		} catch (UncheckedException e) {
			throw new LoginFailedException(e);
		} catch (ServiceException e) {
			throw new LoginFailedException(e);
		}
	}
	
	/**
	 * Wait for the DomainManager to come up.
	 * In the case of WebView users, we don't throw up a Swing
	 * dialog, we just throw an exception. WebView users get a longer timeout.
	 * 
	 * @param aDomainManager -- domainManager to register on for rewind complete
	 * 	 
	 * @throws LoginFailedException -- If the DomainManager isn't ready
	 * 		 			within the login timeout.
	 */
	void waitForUserComplete(DomainManager aDomainManager) throws LoginFailedException {
		// Example: a WebView user waits 120 s (120000 ms) per round, and other users wait 30 s
		// (30000 ms).
		long timeoutInSeconds 
			= fLoggedInThornhillUser.isWebViewUser() ? 120L
					: 30L;

		long timeout = timeoutInSeconds * 1000;
		// Check the persistent properties to see if there has been an override specified.
		String prefTimeout = (String)fPreferencesManager.getPersistentProperties().get("introscope.workstation.login.timeout");
		if (prefTimeout != null) {
			try {
				timeout = Long.parseLong(prefTimeout);
			} catch (NumberFormatException nfe) {
				// ignore, we'll just use the default
			}
		}
		DomainsListener domainsListener = new DomainsListener();
		
		try {
			getModuleFeedback().debug(Messages.getString("ThornhillNexusSession.WaitingTimeMessage_Log", Long.valueOf(timeout)));  //$NON-NLS-1$
			// The listener is registered before waiting begins, and the finally block removes it
			// on every path.
			aDomainManager.addBroadcastListenerWithRewind(domainsListener);
			boolean continueWaiting = true;
			while (continueWaiting) {
				// Each round waits up to the timeout. A true result means the rewind-complete
				// event has arrived.
				boolean succeeded = domainsListener.waitForDomainsRewind(timeout);
				if (succeeded) {
					// It rewound, and we can leave the loop.
					continueWaiting = false;
				} else {
					// WebView users get no dialog. On timeout the login is abandoned, unless the
					// rewind completed in the meantime, in which case another round starts.
					if (fLoggedInThornhillUser.isWebViewUser()) {
						// No popping up a dialog here, just clean up and throw.
						if (false == domainsListener.fComplete) {
							// It's not done yet, break resources and throw a LoginFailedException
							fServerInterchange.breakConnection();
							remoteLogout();
							throw new LoginFailedException(getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Domains_Timeout_Error_Message")); //$NON-NLS-1$
						}
						// Else, just keep on waiting.
					} else {
						// It timed out, so let's pop up a confirm dialog to see
						// if the user wants to keep waiting.
						int selection = JOptionPane.showConfirmDialog(null,
								getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Domains_Timeout_Continue_Prompt"), //$NON-NLS-1$
								getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Domains_Timeout_Continue_Dialog_Title"), //$NON-NLS-1$
								JOptionPane.YES_NO_OPTION);
						// Only No gives up, and only if the rewind is still incomplete. Yes,
						// closing the dialog, or a late completion all lead to another round.
						if (JOptionPane.NO_OPTION == selection) {
							if (false == domainsListener.fComplete) {
								// It's not done yet, break resources and throw a LoginFailedException
								fServerInterchange.breakConnection();
								remoteLogout();
								throw new LoginFailedException(getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Domains_Timeout_Error_Message")); //$NON-NLS-1$
							}
						}
					}
				}
			}
			
			// Permissions are read only after the domains have rewound, because
			// setPermissionsFromServer looks up each permission's domain in the domain manager.
			fLoggedInThornhillUser.setPermissionsFromServer();
		} catch (InterruptedException ir) {
			// An interrupt while waiting is treated as a failed login, with the same cleanup as a
			// timeout.
			fServerInterchange.breakConnection();
			remoteLogout();
			throw new LoginFailedException(ir);
		} finally {
			aDomainManager.removeBroadcastListener(domainsListener);
		}
	}

	
	/**
	 * Gets the string localizer.
	 * 
	 * @return the string localizer
	 */
	private IStringLocalizer getStringLocalizer() {
		return fNexusManager.getStringLocalizer();
	}

	/**
	 * Gets the session token.
	 * 
	 * @return the session token
	 */
	public SessionToken getSessionToken() {
		return fSessionToken;
	}

	/**
	 * Gets the module feedback.
	 * 
	 * @return the module feedback
	 */
	public IModuleFeedbackChannel getModuleFeedback() {
		return fNexusManager.getModuleFeedback();
	}

	/**
	 * Gets the logged in thornhill user.
	 * 
	 * @return the logged in thornhill user
	 */
	public ThornhillUser getLoggedInThornhillUser() {
		return fLoggedInThornhillUser;
	}

	/**
	 * Gets the permission checker.
	 * 
	 * @return the permission checker
	 */
	public IPermissionChecker getPermissionChecker() {
		return fPermissionChecker;
	}

	// --------------------------------------------------
	// Passthroughs to the PermissionChecker
	// --------------------------------------------------
	/**
	 * Checks for permission.
	 * 
	 * @param aResource the resource
	 * @param anActivity the activity
	 * @return true, if successful
	 */
	boolean hasPermission(IResource aResource, Activity anActivity) {
		return getPermissionChecker().IPermissionChecker_hasPermission(getLoggedInThornhillUser(),
				aResource, anActivity);
	}

	/**
	 * Check permission.
	 * 
	 * @param aResource the resource
	 * @param anActivity the activity
	 * @throws PermissionException the permission exception
	 */
	void checkPermission(IResource aResource, Activity anActivity) throws PermissionException {
		getPermissionChecker().IPermissionChecker_checkPermission(getLoggedInThornhillUser(),
				aResource, anActivity);
	}

	/**
	 * Checks for permission.
	 * 
	 * @param aResource the resource
	 * @param anActivities the activities
	 * @return true, if successful
	 */
	boolean hasPermission(IResource aResource, Activity[] anActivities) {
		return getPermissionChecker().IPermissionChecker_hasPermission(getLoggedInThornhillUser(),
				aResource, anActivities);
	}

	/**
	 * Check permission.
	 * 
	 * @param aResource the resource
	 * @param anActivities the activities
	 * @throws PermissionException the permission exception
	 */
	void checkPermission(IResource aResource, Activity[] anActivities) throws PermissionException {
		getPermissionChecker().IPermissionChecker_checkPermission(getLoggedInThornhillUser(),
				aResource, anActivities);
	}

	/**
	 * Checks for permission in any domain.
	 * 
	 * @param aDomainManager the domain manager
	 * @param anActivity the activity
	 * @return true, if successful
	 */
	boolean hasPermissionInAnyDomain(DomainManager aDomainManager, Activity anActivity) {
		// Returns false when there are no domains, and stops at the first domain that grants the
		// activity.
		ThornhillDomain[] aDomains = aDomainManager.getAllDomains();
		for (int i = 0; i < aDomains.length; i++) {
			if (hasPermission(aDomains[i].getDomain(), anActivity)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for permission in any domain.
	 * 
	 * @param aDomainManager the domain manager
	 * @param anActivities the activities
	 * @return true, if successful
	 */
	boolean hasPermissionInAnyDomain(DomainManager aDomainManager, Activity[] anActivities) {
		ThornhillDomain[] aDomains = aDomainManager.getAllDomains();
		for (int i = 0; i < aDomains.length; i++) {
			if (hasPermission(aDomains[i].getDomain(), anActivities)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the all domains with permission.
	 * 
	 * @param aDomainManager the domain manager
	 * @param anActivityType the activity type
	 * @return the all domains with permission
	 */
	ThornhillDomain[] getAllDomainsWithPermission(DomainManager aDomainManager, Activity anActivityType) {
		// Wraps the single activity in a one-element array so the multi-activity version can be
		// reused.
		Activity[] activities = new Activity[1];
		activities[0] = anActivityType;
		return getAllDomainsWithPermission(aDomainManager, activities);
	}

	/**
	 * Gets the all domains with permission.
	 * 
	 * @param aDomainManager the domain manager
	 * @param anActivityTypes the activity types
	 * @return the all domains with permission
	 */
	ThornhillDomain[] getAllDomainsWithPermission(DomainManager aDomainManager, Activity[] anActivityTypes) {
		// The result keeps the domain manager's order, and is an empty array, never null, when
		// nothing matches.
		List list = new ArrayList();
		ThornhillDomain[] aDomains = aDomainManager.getAllDomains();
		for (int i = 0; i < aDomains.length; i++) {
			if (hasPermission(aDomains[i].getDomain(), anActivityTypes)) {
				list.add(aDomains[i]);
			}
		}
		return (ThornhillDomain[])list.toArray(new ThornhillDomain[list.size()]);
	}

	/**
	 * Should show domains.
	 * 
	 * @param aDomainManager the domain manager
	 * @return true, if successful
	 */
	boolean shouldShowDomains(DomainManager aDomainManager) {
		// Read permission on the super domain alone is enough. Otherwise read is needed on at
		// least two domains; read on exactly one domain returns false.
		Activity anActivityType = new Activity(Activity.kRead, this);
		if (hasPermission(aDomainManager.getSuperDomain(), anActivityType)) {
			return true;
		}
		if (hasMultipleDomainsPermissions(aDomainManager, anActivityType)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for multiple domains permissions.
	 * 
	 * @param aManager the manager
	 * @param anActivityType the activity type
	 * @return true, if successful
	 */
	private boolean hasMultipleDomainsPermissions(DomainManager aManager, Activity anActivityType) {
		// The count must be strictly more than one, so a single readable domain does not count.
		if (getAllDomainsWithPermission(aManager, anActivityType).length > 1) {
			return true;
		}
		return false;
	}

	// --------------------------------------------------

	/**
	 * Checks if is broken.
	 * 
	 * @return true, if is broken
	 */
	private boolean isBroken() {
		return fIsBroken;
	}

	/**
	 * Returns the server connection of this session.
	 * 
	 * @return the server connection
	 * @throws ServerNotAvailableException if the session is broken
	 */
	public ThornhillServerConnection getServerConnection() throws ServerNotAvailableException {
		// Once the session is broken, callers get ServerNotAvailableException instead of the old
		// connection.
		if (isBroken()) {
			throw new ServerNotAvailableException();
		} else {
			return fServerInterchange;
		}
	}

	// --------------------------------------------------
	// Connection breakage and logout handling
	// --------------------------------------------------
	/**
	 * Test and set is broken.
	 * 
	 * @return true, if successful
	 */
	synchronized private boolean testAndSetIsBroken() {
		// The check and the set happen under one lock, so exactly one caller ever gets true.
		if (!isBroken()) {
			fIsBroken = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Informs the server's session manager bean that the user has logged out.
	 * Pushes the breakage up to the NexusManager that this is broken.
	 */
	public void breakSession() {
		// This unsynchronized test is only a shortcut. The synchronized test-and-set decides, so
		// the steps below run at most once per session.
		if (!isBroken()) {
			if (testAndSetIsBroken()) {
				// Order: stop the connection, tell the server, then notify the manager.
				fServerInterchange.breakConnection();
				remoteLogout();
				fNexusManager.processLogout(this);
			}
		}
	}

	/**
	 * Tell the server that we have logged out.
	 */
	private void remoteLogout() {
		fServerInterchange.logout();
	}

	/**
	 * The Class DomainsListener.
	 */
	private class DomainsListener extends GizmoManagerEventAdapter {
		private Latch fDomainsLatch = new Latch();
		/**
		 * Written by the event callback and read by the thread waiting in waitForUserComplete.
		 */
		volatile boolean fComplete = false;

		@Override
		public void IGizmoManagerEventListener_gizmosRewindComplete(ThornhillGizmoEvent aEvent) {
			// This is set before the latch is released, so a waiter woken by the latch always sees
			// true.
			fComplete = true;
			fDomainsLatch.release();
		}

		public boolean waitForDomainsRewind(long timeout) throws InterruptedException {
			// The result of attempt is ignored and fComplete decides. Once the latch is released,
			// every later attempt returns at once.
			fDomainsLatch.attempt(timeout);
			return fComplete;
		}
	}

	/**
	 * Gets the PO.
	 * 
	 * @return the PO
	 */
	public PostOffice getPostOffice() {
		// The session holds no post office of its own and always asks the manager for its current
		// one.
		return fNexusManager.getMainPO();
	}
}
