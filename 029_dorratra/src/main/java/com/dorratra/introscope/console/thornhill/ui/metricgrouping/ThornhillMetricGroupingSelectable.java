/*
 * Adds three metric-grouping actions (create alert, SNMP collection, calculator) on top of the
 * bundled construct selectable. hasAction and getAction answer for those keys first and pass every
 * other key to the superclass. getAction builds each action from the metric grouping manager UI,
 * against the parent component and the wrapped grouping. The getters cast getUserObject and
 * getManagerUI back to the types the constructor receives. isActionEnabled turns actions off when
 * resource alerts are on and the grouping counts as a resource alert in its bundle.
 */
package com.dorratra.introscope.console.thornhill.ui.metricgrouping;

import com.dorratra.introscope.appmap.common.AppMapAlertUtil;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillMetricGroupingSelectable extends ThornhillBundledConstructSelectable 
{

    /**
     * Keys are matched with equals, so callers must pass exactly these strings to reach the
     * metric-grouping actions.
     */
    public static final String kAlertFromMetricGroupingActionKey = "AlertFromMetricGroupingAction";
    public static final String kSnmpCollectionFromMetricGroupingActionKey = "SnmpCollectionFromMetricGroupingAction";
    public static final String kCalculatorFromMetricGroupingActionKey = "CalculatorFromMetricGroupingAction";
    
    
    public ThornhillMetricGroupingSelectable( ThornhillMetricGrouping tmg, IGenericServices genericServices, Component parentComponent,
    		MetricGroupingManagerUserInterface metricGrouingUI )
    {
    	super( tmg, genericServices, parentComponent, metricGrouingUI );
    }
    
    public boolean hasAction(String actionKey)
    {
    	// equals is called on actionKey, so a null key throws NullPointerException rather than
    	// falling through to the superclass.
    	final boolean hasAction = actionKey.equals( kAlertFromMetricGroupingActionKey ) 
        							||  actionKey.equals( kSnmpCollectionFromMetricGroupingActionKey )
        							||  actionKey.equals( kCalculatorFromMetricGroupingActionKey );
        		
    	// Keys not listed above are answered by the superclass, so inherited actions stay
    	// available.
    	return hasAction ? true : super.hasAction( actionKey );
    }
    
    public IExtendedAction getAction( String actionKey )
    {
    	// Stays null for unmatched keys, and also if the UI returns null for a matched key; either
    	// way the superclass is asked instead.
    	IExtendedAction action = null;
    	
    	if ( actionKey.equals( kAlertFromMetricGroupingActionKey ) )
    	{    		    		    	
    		action = getMetricGroupingUI().getCreateSimpleAlertFromMetricGroupingAction( getParentComponent(), getThornhillMetricGrouping() );
    	}
    	else if ( actionKey.equals( kSnmpCollectionFromMetricGroupingActionKey ) )
    	{
    		action = getMetricGroupingUI().getCreateSnmpCollectionFromRuleAction( getParentComponent(), getThornhillMetricGrouping() );
    	}
    	else if ( actionKey.equals( kCalculatorFromMetricGroupingActionKey ) )
    	{
    		action = getMetricGroupingUI().getCreateCalculatorFromRuleAction( getParentComponent(), getThornhillMetricGrouping() );
    	}
    	
    	return action == null ? super.getAction( actionKey ) : action;
    }
    
    protected ThornhillMetricGrouping getThornhillMetricGrouping() 
    {
        return (ThornhillMetricGrouping)getUserObject();
    }
    
    protected MetricGroupingManagerUserInterface getMetricGroupingUI() 
    {
        return (MetricGroupingManagerUserInterface)getManagerUI();
    }
    
    /**
     * The answer does not depend on actionKey: every key gets the same enabled state for a given
     * grouping.
     */
    public boolean isActionEnabled(String actionKey) 
    {        
        AThornhillBundledConstruct mgConstruct = getThornhillBundledConstruct();        
        IDescriptor desc = mgConstruct.getESEDescriptor();
        
        if(desc instanceof ESEMetricGroupingDescriptor)
        {
            ESEMetricGroupingDescriptor mgDesc = (ESEMetricGroupingDescriptor)desc;
            // A missing server property defaults to true, so resource-alert checking applies
            // unless the server turns it off.
            boolean isResourceAlertsEnabled = getAllManagersHandle().getPreferencesManager(
                                                ).getServerPropertyAsSafeBoolean(
                                                    "introscope.enterprisemanager.resourcealerts.enabled", true); 
            
            if(isResourceAlertsEnabled)
            {
                try
                {                    
                    String moduleName = mgConstruct.getThornhillBundle().getName();
                    
                    // Uses the grouping's descriptor name together with its bundle name, so the
                    // same name can be a resource alert in one bundle and not in another.
                    boolean isResource = AppMapAlertUtil.isResourceAlert(mgDesc.getName(), moduleName);
                    
                    return !isResource;                    
                }
                catch (ConstructNotFoundException e)
                {
                    // Ignore and treat the action as enabled
                }                
            }
        }
        
        // Reached when the descriptor is not a metric grouping, resource alerts are off, or the
        // bundle lookup failed; all of these leave the action enabled.
        return true;
             
    }
    
}
