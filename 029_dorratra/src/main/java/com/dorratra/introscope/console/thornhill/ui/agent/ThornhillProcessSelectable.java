/*
 * Wraps a process as a selectable console item that offers no actions. hasAction always answers
 * false and getAction always returns null, so only the superclass behaviour remains.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillProcessSelectable extends AThornhillItemSelectable
{

    
    /* constructor */
    public ThornhillProcessSelectable ( ThornhillProcess inThornhillProcess, 
                                        IGenericServices inGenericServices,
                                        Component inParentComponent )
    {
	    // Passes null for the manager UI, since a process builds no actions that would need it.
	    super( inThornhillProcess, inGenericServices, inParentComponent, null );
    }

    
    
    /* action getting */
    
    
    /**
     * No actions on a process.
     */
    @Override
    public boolean hasAction ( String inActionKey )
    {
        return false;
    }
    

    /**
     * No actions on a process.
     */
    @Override
    public IExtendedAction getAction ( String inActionKey )
    {
        return null;
    }
    
    
    
    /* access */

    
    protected ThornhillProcess getThornhillProcess()
    {
        // The cast relies on the constructor accepting only a ThornhillProcess.
        return (ThornhillProcess)getUserObject();
    }
}
