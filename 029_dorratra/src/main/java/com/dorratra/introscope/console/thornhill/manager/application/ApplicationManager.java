/*
 * Console manager registered under the name "Application_Subsystem" that gives application items
 * the nexus manager's main post office and session token, and the agent manager reached through
 * the console's handle of all managers.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;

public class ApplicationManager extends AThornhillConsoleManager
{
	public ApplicationManager(ThornhillConsole console)
	{
		super(console, "Application_Subsystem");
	}
	
    public PostOffice getPostOffice()
    {
        return this.getNexusManager().getMainPO();
    }
    
    public SessionToken getSessionToken()
    {
        return this.getNexusManager().getSessionToken();
    }

    public AgentManager getAgentManager()
    {
        return this.getConsole().getAllManagersHandle().getAgentManager();
    }
}
