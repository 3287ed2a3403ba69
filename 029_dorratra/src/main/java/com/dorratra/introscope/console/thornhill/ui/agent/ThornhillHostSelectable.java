/*
 * Wraps a host as a selectable console item that offers no actions. hasAction always answers false
 * and getAction always returns null, so only the superclass behaviour remains.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillHostSelectable extends AThornhillItemSelectable
{

    
    /* constructor */
    public ThornhillHostSelectable ( ThornhillHost inThornhillHost, 
                                             IGenericServices inGenericServices,
                                             Component inParentComponent )
    {
	    // Passes null for the manager UI, since a host builds no actions that would need it.
	    super( inThornhillHost, inGenericServices, inParentComponent, null );
    }

    
    
    /* action getting */
    
    
    /**
     * No actions on a host.
     */
    @Override
    public boolean hasAction ( String inActionKey )
    {
        return false;
    }
    

    /**
     * No actions on a host.
     */
    @Override
    public IExtendedAction getAction ( String inActionKey )
    {
        return null;
    }
    
    
    
    /* access */

    
    protected ThornhillHost getThornhillHost()
    {
        // The cast relies on the constructor accepting only a ThornhillHost.
        return (ThornhillHost)getUserObject();
    }
}
