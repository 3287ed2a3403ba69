/*
 * Folder node under an agent, labelled "By Business Service". It keeps the owning agent, through
 * which it reaches the owning manager. A constant label serves as every name, as the string form
 * and as the only input to hashing. It has no gizmo ID, reports item type -1, returns true from
 * isValid and shows a single folder icon.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.BusinessSegmentItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillBusinessProcesses extends AManagedThornhillItem implements IAgentItem
{
    /**
     * Owner link; getOwningManager dereferences it, so it must be non-null by the time the manager
     * is requested.
     */
    private ThornhillAgent fThornhillAgent;
    private String fBusinessProcessesName;

    public ThornhillBusinessProcesses(ThornhillAgent thornhillAgent)
    {
        fThornhillAgent = thornhillAgent;
        
        // The label is fixed here and never reassigned, so all instances share the same name and
        // hashCode.
        fBusinessProcessesName = "By Business Service";
    }
    
    public String getName()
    {
        return fBusinessProcessesName;
    }
    
     @Override
    public String getSimpleName()
    {
        return fBusinessProcessesName;
    }
    
    @Override
    public String getFullName()
    {
        return fBusinessProcessesName;
    }

    @Override
    protected AThornhillConsoleManager getOwningManager()
    {
        // The manager is not stored; it is looked up through the agent on each call.
        return fThornhillAgent.getOwningAgentManager();
    }

    public ThornhillAgent getOwningThornhillAgent()
    {
        return fThornhillAgent;
    }

    public String getToolTipText(String includeIcon)
    {
        return null;
    }
    
    public ItemType getType()
    {
        return BusinessSegmentItemType.kBusinessSegmentItemType;
    }
    
    @Override
    public int getItemType()
    {
        return -1;
    }
    
    @Override
    public AESEGizmoID getESEGizmoID()
    {
        return null;
    }
    
    @Override
    public boolean isValid()
    {
        return true;
    }
    
    @Override
    public String getImageKey()
    {
        return "BP_Folder_Image";
    }
    
    @Override
    public int hashCode()
    {
        // Because the name never changes, this returns the same value for every instance.
        int retValue = 17;

        long tempId = 0;
        if (null != fBusinessProcessesName)
        {
            tempId = fBusinessProcessesName.hashCode();
        }
        retValue = retValue * 37 + (int) (tempId ^ (tempId >>> 32));

        return retValue;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // True for the same instance, or for an AThornhillBusinessItem whose getName matches the
        // fixed label.
        boolean retValue = false;
        
        if(this == obj)
        {
            retValue = true;
        }
        else if(obj instanceof AThornhillBusinessItem)
        {
            retValue = fBusinessProcessesName.equals(((AThornhillBusinessItem)obj).getName());
        }        
        return retValue;
    }
    
    @Override
    public String toString()
    {
        return fBusinessProcessesName;
    }
}
