/*
 * Folder item that groups an agent's applications under the fixed display name "By Frontend". It
 * keeps the owning agent and an agent metric prefix, and getOwningManager delegates to the agent's
 * owning agent manager. The full name, simple name, relative path and toString all return the same
 * constant. hashCode and equals combine that constant with the agent, so identity rests on the
 * agent and the prefix plays no part.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ApplicationsItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

public class ThornhillApplications extends AManagedThornhillItem implements IThornhillApplicationItem 
{
    /**
     * Returned for every name, relative path and toString, so display text never varies between
     * agents.
     */
    private static final String kApplicationsDisplayName = "By Frontend";
    
    private ThornhillAgent fThornhillAgent;
    
    /**
     * Exposed through getAgentMetricPrefix but left out of equals and hashCode.
     */
    private AgentMetricPrefix fAgentMetricPrefix;
    
    public ThornhillApplications(ThornhillAgent thornhillAgent, AgentMetricPrefix agentMetricPrefix)
    {
    	fThornhillAgent = thornhillAgent;
        fAgentMetricPrefix = agentMetricPrefix;
    }

    @Override
	protected AThornhillConsoleManager getOwningManager()
	{
		return fThornhillAgent.getOwningAgentManager();
	}

	@Override
	public ThornhillAgent getOwningThornhillAgent()
	{
		return fThornhillAgent;
	}

    public AgentMetricPrefix getAgentMetricPrefix()
    {
        return fAgentMetricPrefix;
    }
    
    public AESEGizmoID getESEGizmoID()
    {
        return null;
    }

    public String getFullName()
    {
        return kApplicationsDisplayName;
    }

    public int getItemType()
    {
        return 0;
    }

    public String getSimpleName()
    {
        return kApplicationsDisplayName;
    }

    @Override
	public ItemType getType()
	{
		return ApplicationsItemType.kApplicationsItemType;
	}

	public boolean isValid()
    {
        return true;
    }

    public String getImageKey()
    {
       return "Applications_Folder_Image";
    }

    public String getToolTipText(String theme)
    {
        return null;

    }

	public String getRelativePath()
	{
		return kApplicationsDisplayName;
	}
	
	/**
	 * Built from the constant name and the owning agent.
	 */
	@Override
	public int hashCode()
	{
		int retValue = 17;

		long tempId = 0L;
		if (kApplicationsDisplayName != null)
			tempId = kApplicationsDisplayName.hashCode();

		// Same fold as the other items: the constant's hash is widened, XORed with its top 32 bits
		// and added to 17 * 37.
		retValue = retValue * 37 + (int) (tempId ^ (tempId >>> 32));
		// Then mixes in the agent's hash, or 0 when there is no agent, so folders for different
		// agents usually hash apart.
		retValue = retValue * 37 + (fThornhillAgent == null ? 0 : fThornhillAgent.hashCode());

		return retValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two instances are equal when they belong to the same agent.
		boolean retValue = false;

		if (this == obj)
			retValue = true;
		else if (obj instanceof ThornhillApplications)
		{
				ThornhillAgent otherAgent = ((ThornhillApplications) obj).getOwningThornhillAgent();
				// getFullName returns the constant unless a subclass overrides it, so the owning
				// agent decides equality, and two folders without an agent are equal.
				retValue = kApplicationsDisplayName.equals(((ThornhillApplications) obj).getFullName())
					&& (fThornhillAgent == null ? otherAgent == null : fThornhillAgent.equals(otherAgent));
		}

		return retValue;
	}
	
	//! We need to override this, as if we don't, this is returning the hashCode.
	@Override
	public String toString()
	{
		return kApplicationsDisplayName;
	}
}
