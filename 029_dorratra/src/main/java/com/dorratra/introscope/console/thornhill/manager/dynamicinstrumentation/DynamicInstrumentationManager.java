package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Manager for dynamic instrumentation requests.
 */
public class DynamicInstrumentationManager extends AThornhillConsoleManager
{
    /**
     * Constructs the dynamic instrumentation manager
     * 
     * @param console
     *            the Thornhill console
     */
    public DynamicInstrumentationManager(ThornhillConsole console)
    {
        // The subsystem name is handed unchanged to the base manager.
        super(console, "DynamicInstrumentation_Subsystem");
    }
    
    /**
     * Gets the PostOffice
     * 
     * @return PostOffice
     */
    public PostOffice getPostOffice()
    {
        // Looked up from the nexus manager on every call rather than cached, so callers get
        // whatever post office is current.
        return getNexusManager().getMainPO();
    }
    
    /**
     * Obtains the session token.
     * @return the session token.
     */
    public SessionToken getSessionToken()
    {
        // Also read on every call, with no copy kept in this manager.
        return getNexusManager().getSessionToken();
    }
    
}
