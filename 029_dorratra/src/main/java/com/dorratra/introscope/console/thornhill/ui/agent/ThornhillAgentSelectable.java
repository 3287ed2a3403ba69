/*
 * Exposes one agent as a selectable console item. Callers read a named property, ask hasAction
 * whether a key is offered, check isActionEnabled, then fetch the action with getAction. Every
 * action is produced by the wrapped ThornhillAgent, which is the superclass user object. Most of
 * them also receive the generic services and the parent component, and the instrumentation ones
 * also get the dynamic instrumentation UI reached through the manager UI. The shutoff state is the
 * only property answered.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillAgentSelectable extends AThornhillItemSelectable
{

    /* action keys */
    
    public static final String kUnmountAgentActionKey = "UnmountAgentAction";
    /**
     * Batch shutoff and batch turn-on are built by the same agent factory, and getAction tells
     * them apart only by the boolean it passes.
     */
    public static final String kBatchShutoffActionKey = "BatchShutoffAction";    
    public static final String KBatchTurnOnActionkey = "BatchTurnOnAction";
    
    /**
     * Key for producing the called item. hasAction in this class does not list it, while the
     * metric and metric-path selectables answer it.
     */
    public static final String kProduceCalledThornhillItemActionKey = "ProduceCalledThornhillItemActionKey";
    
    
    /* constructor */
    public ThornhillAgentSelectable ( ThornhillAgent inThornhillAgent, 
                                              IGenericServices inGenericServices,
                                              Component inParentComponent,
                                              AgentManagerUserInterface inAgentUI )
    {
	    super(  inThornhillAgent, inGenericServices, inParentComponent, inAgentUI );
    }

    
    
    /* property getting */
    
    
    @Override
    public Object getProperty ( String inProperty )
    {
        // Only "ShutoffStateProperty" is answered, read from the agent on each call and boxed; any
        // other name yields null. A null inProperty throws NullPointerException here.
        if (inProperty.equals("ShutoffStateProperty"))
	    {
	        return new Boolean(getThornhillAgent().isShutoff());
	    }
	    else
	    {
	        return null; 
	    }
    }
    
    
    
    /* action getting */
    
    
    @Override
    public boolean hasAction ( String inActionKey )
    {
	    // Membership test over a fixed set of keys, compared case-sensitively.
	    if (inActionKey.equals(kUnmountAgentActionKey)
            || inActionKey.equals("PurgeMetricsAction") 
            || inActionKey.equals(kBatchShutoffActionKey)
            || inActionKey.equals(KBatchTurnOnActionkey)
            || inActionKey.equals("ToggleShutoffStateAction")
            || inActionKey.equals("DynamicInstrumentActionKey")
            || inActionKey.equals("ExportDynamicInstrumentActionKey")
            || inActionKey.equals("ChangeInstrumentationLevelActionKey")
            || inActionKey.equals("RemoveDynamicInstrumentActionKey")
            || inActionKey.equals("MakeInstrumentLevelPermanentActionKey") )
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
    }

    
    @Override
    public boolean isActionEnabled ( String inActionKey )
    {
        // Unmount is enabled only for an agent that is not connected, and this key is matched
        // ignoring case. Every other key reports enabled, whether or not hasAction offers it.
        if (inActionKey.equalsIgnoreCase( kUnmountAgentActionKey ))
        {
            return !getThornhillAgent().isConnected();
        }
        else
        {
            return true;
        }
    }

    
    @Override
    public IExtendedAction getAction ( String inActionKey )
    {
	    // Each branch forwards to a factory on the agent, and a key with no branch returns null.
	    if (inActionKey.equals(kUnmountAgentActionKey))
	    {
	        return getThornhillAgent().getUnmountAction();
	    }
	    else if (inActionKey.equals( "PurgeMetricsAction" ))
	    {
	        return getThornhillAgent().getPurgeMetricsAction();
        }
	    else if (inActionKey.equals(kBatchShutoffActionKey))
	    {
	        // true requests the shutoff variant; the turn-on branch below passes false to the same
	        // factory.
	        return getThornhillAgent().getBatchShutoffAction( getGenericServices(), 
	                                                          getParentComponent(),
	                                                          true );
	    }
        else if (inActionKey.equals(KBatchTurnOnActionkey))
        {
            return getThornhillAgent().getBatchShutoffAction( getGenericServices(), 
                                                              getParentComponent(),
                                                              false );
        }
	    else if (inActionKey.equals( "ToggleShutoffStateAction" ))
	    {
	        return getThornhillAgent().getToggleShutoffStateAction( getGenericServices(), 
	                                                                getParentComponent() );
	    }
	    else if (inActionKey.equals( "ExportDynamicInstrumentActionKey" ))
	    {
	        // This branch reaches the dynamic instrumentation UI through getManagerUI(), so it
	        // needs a non-null manager UI from construction.
	        return getThornhillAgent().getExportDynamicInstrumentationAction( getGenericServices(),
	    		                                                              getManagerUI().getThornhillUserInterface().getDynamicInstrumentationUI(),
	                                                                          getParentComponent() );
	    }
	    else if (inActionKey.equals( "ChangeInstrumentationLevelActionKey" ))
	    {
	        // The level change is scoped by the agent's own name, passed along with the
	        // instrumentation UI.
	        return getThornhillAgent().getChangeInstrumentationLevelAction( getGenericServices(), 
	                                                                        getThornhillAgent().getAgentName(),
	    		                                                            getManagerUI().getThornhillUserInterface().getDynamicInstrumentationUI(),
	                                                                        getParentComponent() );
	    }
	    else if(inActionKey.equals( "RemoveDynamicInstrumentActionKey" ))
	    {
	    	return getThornhillAgent().getRemoveDynamicInstrumentationAction( getGenericServices(),
	    			                                                          getManagerUI().getThornhillUserInterface().getDynamicInstrumentationUI(),
	    			                                                          getParentComponent() );
	    }
		else if(inActionKey.equals( "MakeInstrumentLevelPermanentActionKey" ))
		{
			return getThornhillAgent().getMakeInstrumentationLevelPermanentAction( getGenericServices(), 
					                                                               getThornhillAgent().getAgentName(),
					                                                               getManagerUI().getThornhillUserInterface().getDynamicInstrumentationUI(),
					                                                               getParentComponent() );
		}
	    else
	    {
	        return null;
	    }
    }
    
    
    
    /* access */
    
    
    protected ThornhillAgent getThornhillAgent()
    {
	    // The cast holds because the constructor accepts only a ThornhillAgent as the item.
	    return (ThornhillAgent)getUserObject();
    }

    
    protected AgentManagerUserInterface getAgentUI()
    {
        // Narrowing cast to the agent manager UI type that the constructor takes.
        return (AgentManagerUserInterface)getManagerUI();
    }
}
