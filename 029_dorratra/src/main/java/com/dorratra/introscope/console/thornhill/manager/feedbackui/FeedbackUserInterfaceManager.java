/*
 * Console manager registered as FeedbackUI_Subsystem that exposes the main post office and the
 * session token held by the inherited nexus manager.
 */
package com.dorratra.introscope.console.thornhill.manager.feedbackui;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;

public class FeedbackUserInterfaceManager extends AThornhillConsoleManager {

	public FeedbackUserInterfaceManager(ThornhillConsole thornhillConsole) {
		super(thornhillConsole, "FeedbackUI_Subsystem"); //$NON-NLS-1$
	}

	public PostOffice getPostOffice() {
		// Both getters read through the nexus manager on every call, and nothing is cached here.
		return getNexusManager().getMainPO();
	}

	public SessionToken getSessionToken() {
		return getNexusManager().getSessionToken();
	}

}
