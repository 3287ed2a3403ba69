package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.server.ThornhillServerConnection;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;

/**
 * A manager that knows about the server itself
 */
public abstract class AServerAwareConsoleManager extends AThornhillConsoleManager {
	protected AServerAwareConsoleManager(ThornhillConsole iThornhillConsole, String iNameLocalizationKey) {
		super(iThornhillConsole, iNameLocalizationKey);
	}
	
	/**
	 * Get the server connection of the current login session.
	 *
	 * @throws ServerNotAvailableException
	 */
	public ThornhillServerConnection getServerConnection() throws ServerNotAvailableException {
		// Resolved through the nexus manager's current login session on each call, so the result
		// follows the active login rather than being cached.
		return getNexusManager().getLoginSession().getServerConnection();
	}

	/**
	 * Get the current session token.
	 */
	public final SessionToken getSessionToken() {
		// Read from the nexus manager each call, not stored here.
		return getNexusManager().getSessionToken();
	}
	
	/**
	 * Get a description of the currently logged in user.
	 * 
	 * @throws ServerNotAvailableException
	 */
	public ThornhillUser getThornhillUser()
	throws ServerNotAvailableException {
		// Reflects whoever is logged in at the time of the call.
		return getNexusManager().getLoginSession().getLoggedInThornhillUser();
	}
}
