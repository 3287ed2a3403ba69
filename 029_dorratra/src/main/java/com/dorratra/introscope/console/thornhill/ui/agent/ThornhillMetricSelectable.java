/*
 * Wraps a single metric as a selectable item with creation, toggle, purge and produce-called
 * actions. Creation actions come from the agent manager UI, and toggle and purge come from the
 * metric itself. For produce-called, the metric's prefix goes through
 * ThornhillMetricPathSelectable.getCalledESEPath, the metric is rebuilt under the called path with
 * the same attribute name and type, and the owning agent supplies the action. When no called path
 * exists, that action is null.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

import javax.swing.Icon;

public class ThornhillMetricSelectable extends AThornhillItemSelectable
{

	 /* action keys */
    
    public static final String kCreateAlertFromMetricActionKey = "CreateAlertFromMetricAction";
    public static final String kCreateMetricGroupingFromMetricActionKey = "CreateMetricGroupingFromMetricAction";
    public static final String kCreateSnmpCollectionFromMetricActionKey = "CreateSnmpCollectionFromMetricAction";

    
    
    /* constructor */
    public ThornhillMetricSelectable ( ThornhillMetric inThornhillMetric,
                                               IGenericServices inGenericServices, 
                                               Component inParentComponent,
                                               AgentManagerUserInterface inAgentUI )
    {
	    super( inThornhillMetric, inGenericServices, inParentComponent, inAgentUI );
    }

    
    /* property getting */
    
    
    @Override
    public Object getProperty ( String inProperty )
    {
        // Only the shutoff state is answered, read from the metric on each call and boxed; other
        // names give null.
        if (inProperty.equals( "ShutoffStateProperty" ))
        {
            return new Boolean(getThornhillMetric().isShutoff());
        }
        return null;
    }

    

    /* action getting */


    @Override
    public boolean hasAction ( String inActionKey )
    {
        // Case-sensitive membership test. isActionEnabled is not overridden here, so enabling is
        // left to the superclass.
        if (inActionKey.equals( kCreateAlertFromMetricActionKey )
                || inActionKey.equals( kCreateMetricGroupingFromMetricActionKey )
                || inActionKey.equals( kCreateSnmpCollectionFromMetricActionKey )
                || inActionKey.equals( "ToggleShutoffStateAction" )
                || inActionKey.equals( "PurgeMetricsAction" )
                || inActionKey.equals( "ProduceCalledThornhillItemActionKey" ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    @Override
    public IExtendedAction getAction ( String inActionKey )
    {
        // Each branch forwards to the manager UI or to the metric, and unknown keys return null.
        if (inActionKey.equals(kCreateAlertFromMetricActionKey))
        {
            return getAgentUI().getCreateSimpleAlertFromMetricAction( getParentComponent(), 
                                                                     getThornhillMetric() );
        }
        else if (inActionKey.equals(kCreateMetricGroupingFromMetricActionKey))
        {
            return getAgentUI().getCreateMetricGroupingFromMetricAction( getParentComponent(), 
                                                                         getThornhillMetric() );
        }
        else if (inActionKey.equals(kCreateSnmpCollectionFromMetricActionKey))
        {
            return getAgentUI().getCreateSnmpCollectionFromMetricAction( getParentComponent(), 
                                                                         getThornhillMetric() );
        }
	    else if (inActionKey.equals( "ToggleShutoffStateAction" ))
	    {
	        return getThornhillMetric().getToggleShutoffStateAction( getGenericServices(), 
	                                                                 getParentComponent() );
	        
	    }
	    else if (inActionKey.equals("PurgeMetricsAction"))
	    {
	        return getThornhillMetric().getPurgeMetricsAction();
	    }
	    else if (inActionKey.equals("ProduceCalledThornhillItemActionKey"))
	    {
	        return getProduceCalledThornhillMetricAction();
	    }
        else
        {
            return null;
        }
    }

	
    
	/* access */
    
	
	public ThornhillMetric getThornhillMetric()
    {
        // The cast relies on the constructor accepting only a ThornhillMetric.
        return (ThornhillMetric)getUserObject();
    }

	
	protected AgentManagerUserInterface getAgentUI()
    {
        return (AgentManagerUserInterface)getManagerUI();
    }
	
	private AgentMetric getCalledAgentMetric ()
    {
	    // The attribute's prefix supplies the path to scan, while its name and type are carried
	    // over unchanged.
	    AgentMetric attribute = getThornhillMetric().getAgentMetric();
	    try
	    {
	        // Example: prefix [Frontends, Called Orders] with attribute Responses becomes [Orders]
	        // with the same attribute name and type. A prefix without a "Called " segment gives
	        // null.
	        AgentMetricPrefix calledPath = ThornhillMetricPathSelectable.getCalledESEPath( attribute.getAgentMetricPrefix() );
	        if ( calledPath == null )
	        {
	            return null;
	        }
	        else
	        {
	            return AgentMetric.getAgentMetric( calledPath, 
	                                               attribute.getAttributeName(), 
	                                               attribute.getAttributeType() );
	        }
	    }
	    catch (BadlyFormedNameException e)
	    {
	        // A badly formed name is logged as verbose feedback and becomes null, so the
	        // produce-called action is simply absent.
	        getAgentUI().getConsole().getModuleFeedback().verbose( e );
	        return null;
	    }
    }
	
	private IExtendedAction getProduceCalledThornhillMetricAction ()
    {
	    AgentMetric calledAttribute = getCalledAgentMetric ();
	    if ( calledAttribute == null )
	    {
	        return null;
	    }
	    else
	    {
	        // The produced action reuses this metric's own icon, looked up by its image key.
	        Icon icon = getGenericServices().IGenericServices_getImageBroker().getImageIcon( getThornhillMetric().getImageKey() );
	        return getThornhillMetric().getOwningThornhillAgent().getProduceThornhillMetricAction( calledAttribute, icon );
	    }
    }

}
