/*
 * Wraps a metric path as a selectable item. hasAction and isActionEnabled decide which keyed
 * actions are offered and usable, and getAction builds them, mostly through the agent manager UI
 * and otherwise through the path itself. The path of a called component is derived by scanning the
 * segments for a "Called " prefix. That static helper is shared with ThornhillMetricSelectable,
 * and when it finds nothing the produce-called action is null. Badly formed names are reported as
 * verbose module feedback instead of being thrown.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.Icon;

public class ThornhillMetricPathSelectable extends AThornhillItemSelectable
{

    /* action keys */

    public static final String kCreateMetricGroupingFromMetricPathActionKey = "CreateMetricGroupingFromMetricPathAction";
    public static final String kCreateAlertFromMetricPathActionKey          = "CreateAlertFromMetricPathAction";
    public static final String kCreateEntityAlertFromMetricPathActionKey    = "CreateEntityAlertFromMetricPathAction";
    public static final String kCreateSnmpCollectionFromMetricPathActionKey = "CreateSnmpCollectionFromMetricPathAction";
    public static final String kSetAlertNotificationsFromMetricPathActionKey = "SetAlertNotificationsFromMetricPathAction";
    
    
    /**
     * Segment prefix that marks a called component; getCalledESEPath strips it to get the
     * component's own name.
     */
    private static final String kBlamedPrefix = "Called ";
    
	/* constructor */
    public ThornhillMetricPathSelectable ( ThornhillMetricPath inThornhillMetricPath,
                                                   IGenericServices inGenericServices, 
                                                   Component inParentComponent,
                                                   AgentManagerUserInterface inAgentUI )
    {
	    super( inThornhillMetricPath, inGenericServices, inParentComponent, inAgentUI );
    }

    
    
    
    /* property getting */
    
    
    @Override
    public Object getProperty ( String inProperty )
    {
        // Answers only the shutoff state, read from the path on each call; other names give null.
        if (inProperty.equals( "ShutoffStateProperty" ))
        {
            return new Boolean(getThornhillMetricPath().isShutoff());
        }
        return null;
    }

    

    /* action getting */


    @Override
    public boolean hasAction ( String inActionKey )
    {
        // Entity alerts are offered only when the user object is an application metric path whose
        // simple name is not "Backend Calls". A plain ThornhillMetricPath never offers them.
        if (inActionKey.equals( kCreateEntityAlertFromMetricPathActionKey ))
        {
            if (getUserObject() instanceof ThornhillApplicationMetricPath)
            {
                ThornhillMetricPath thpath = (ThornhillMetricPath)getUserObject();
                if (thpath.getSimpleName().equals("Backend Calls") == false)
                {
                    return true;
                }
            }
            return false;
        }
        else if (inActionKey.equals( kCreateMetricGroupingFromMetricPathActionKey )
                 || inActionKey.equals( kCreateAlertFromMetricPathActionKey )
                 || inActionKey.equals( kCreateSnmpCollectionFromMetricPathActionKey )
                 || inActionKey.equals( "ToggleShutoffStateAction" )
                 || inActionKey.equals( "PurgeMetricsAction" )
                 || inActionKey.equals( kSetAlertNotificationsFromMetricPathActionKey )
                 || inActionKey.equals( "ProduceCalledThornhillItemActionKey" ))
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
        // Creation actions come from the agent manager UI with the parent component and this path.
        // Toggle and purge come from the path itself, and unknown keys return null.
        if (inActionKey.equals(kCreateMetricGroupingFromMetricPathActionKey))
        {
            return getAgentUI().getCreateMetricGroupingFromMetricPathAction( getParentComponent(), 
                                                                             getThornhillMetricPath() );
        }
        else if (inActionKey.equals(kCreateAlertFromMetricPathActionKey))
        {
            return getAgentUI().getCreateSimpleAlertFromMetricPathAction( getParentComponent(), 
                                                                         getThornhillMetricPath() );
        }
        else if (inActionKey.equals(kCreateEntityAlertFromMetricPathActionKey))
        {
            return getAgentUI().getCreateEntityAlertFromMetricPathAction( getParentComponent(), 
            															(ThornhillMetricPath)getUserObject());
        }
        else if (inActionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
        {
            return getAgentUI().getSetAlertNotificationsFromMetricPathAction( getParentComponent(), 
                                                                              (ThornhillMetricPath)getUserObject());
        }
        else if (inActionKey.equals(kCreateSnmpCollectionFromMetricPathActionKey))
        {
            return getAgentUI().getCreateSnmpCollectionFromMetricPathAction( getParentComponent(), 
                                                                              getThornhillMetricPath() );
        }
	    else if (inActionKey.equals( "ToggleShutoffStateAction" ))
	    {
	        return getThornhillMetricPath().getToggleShutoffStateAction( getGenericServices(), 
	                                                                     getParentComponent() );
	        
	    }
	    else if (inActionKey.equals("PurgeMetricsAction"))
	    {
	        return getThornhillMetricPath().getPurgeMetricsAction();
        }
	    else if (inActionKey.equals("ProduceCalledThornhillItemActionKey"))
	    {
	        // May return null when the path has no "Called " segment or its name is badly formed.
	        return getProduceCalledThornhillMetricPathAction();
	    }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isActionEnabled ( String inActionKey )
    {
        // Setting notifications is enabled only when an entity alert already exists for this
        // path's agent metric prefix. Every other key is enabled.
        if (inActionKey.equals(kSetAlertNotificationsFromMetricPathActionKey))
        {
            if (AppMapEntityAlertUtils.getMapEntityAlertFromMetricPrefix( getAgentUI().getThornhillUserInterface(), 
                                                                              ((ThornhillMetricPath)getUserObject()).getAgentMetricPrefix() ) != null)
            {
                return true;
            }
            return false;
        }
        return true;
    }
	
	
	/* access */
    
	
	protected ThornhillMetricPath getThornhillMetricPath()
    {
        return (ThornhillMetricPath)getUserObject();
    }

	
	/** Path to the called ESE, or null if this selectable has none. */
	private AgentMetricPrefix getCalledESEPath ()
	{
	    // A badly formed prefix is logged as verbose feedback and treated as having no called
	    // path, so callers need only a null check.
	    try
	    {
	        return getCalledESEPath( getThornhillMetricPath().getAgentMetricPrefix() );
	    }
	    catch (BadlyFormedNameException e)
	    {
	        getAgentUI().getConsole().getModuleFeedback().verbose( e );
	        return null;
	    }
	}
	
	
	static AgentMetricPrefix getCalledESEPath ( AgentMetricPrefix inESEPath )
	    throws BadlyFormedNameException
    {
        LinkedList<String> pathList = new LinkedList<>();
        // Walks the segments from last to first, prepending each so the list keeps the original
        // order. The first "Called " segment met from the end stops the walk, and the segments
        // before it are dropped. Example: [Frontends, Called Orders, Average Response Time] gives
        // [Orders, Average Response Time]. A prefix with no such segment, or with zero segments,
        // gives null.
        for ( int i = inESEPath.getSegmentCount() - 1; i >= 0; i-- )
        {
            String pathSegment = inESEPath.getSegment( i );
            if ( pathSegment.startsWith( kBlamedPrefix ) )
            {
                String calledComponentName = pathSegment.substring( kBlamedPrefix.length() );
                pathList.add( 0, calledComponentName );
                String[] pathArray = pathList.toArray( new String[0] );
                // Building the prefix may throw BadlyFormedNameException, which is passed to the
                // caller.
                return AgentMetricPrefix.getAgentMetricPrefix( pathArray );
            }
            else
            {
                pathList.add( 0, pathSegment );
            }
        }
        return null;
    }
	
	
	private IExtendedAction getProduceCalledThornhillMetricPathAction ()
	{
	    AgentMetricPrefix calledPath = getCalledESEPath ();
	    if ( calledPath == null )
	    {
	        return null;
	    }
	    else
        {
            // The produced action reuses this path's own icon, looked up by its image key through
            // the image broker.
            Icon icon = getGenericServices().IGenericServices_getImageBroker().getImageIcon( getThornhillMetricPath().getImageKey() );
            // The owning agent builds the action for the called path, rather than the manager UI.
            return getThornhillMetricPath().getOwningThornhillAgent().getProduceThornhillMetricPathAction( calledPath, icon ); 
	    }
	}
	
    
    protected AgentManagerUserInterface getAgentUI()
    {
        // Narrowing cast to the agent UI type that the constructor takes; every creation action
        // and the entity alert lookup go through it.
        return (AgentManagerUserInterface)getManagerUI();
    }
}
