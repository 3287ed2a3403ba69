/*
 * Provides the alert-specific parts of the console's construct manager UI on top of the generic
 * bundled-construct manager UI. It registers an adapter that turns ThornhillAlert objects into
 * selectable items, and it chooses editor panels, creation actions and clone actions by checking
 * whether an alert's type is SimpleAlertItemType. A simple alert is always created through a
 * compound action with three steps added in a fixed order: prompt for and create a metric
 * grouping, force the new construct inactive, then create the alert from creation parameters. That
 * last step is given only the item type, so it relies on the steps before it. Separately, each new
 * session re-reads a server property that selects the global traffic lamp renderer.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.manager.ARemoteCommandObserver;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.widget.SimpleTrafficLampRendererProducer;
import com.dorratra.ui.widget.TrafficLampRendererFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;

import org.eclipse.core.runtime.Platform;

public class AlertManagerUserInterface extends ABundledConstructManagerUserInterface {

		/**
		 * Registers the alert adapter factory with the Eclipse adapter manager so that
		 * ThornhillAlert objects can be adapted to selectables, then subscribes to connection
		 * events; both happen each time an instance is built.
		 */
		public AlertManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface, AlertManager thornhillConsoleManager) {
			super( genericServices, thornhillUserInterface, thornhillConsoleManager);
			Platform.getAdapterManager().
				registerAdapters(new AlertAdapterFactory(), ThornhillAlert.class);
			listenForConnection();
		}


		/**
		 * Adds a listener on the nexus manager so that every session created afterwards
		 * re-evaluates the traffic lamp style against that session's post office; sessions created
		 * before this call are not seen.
		 */
		private void listenForConnection() {
			getConsole().getAllManagersHandle().getNexusManager().addConnectionListener(new AConnectionListener() {

				public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
					setTrafficLampRendererFactory(postOffice);
				}
			});
		}



		/**
		 * Sets process-wide state on TrafficLampRendererFactory, so the most recently created
		 * session decides the renderer. Only a non-null property value that Boolean.parseBoolean
		 * accepts (case-insensitive "true") installs the simple producer; null, "false", "yes" or
		 * any other text resets to the default.
		 */
		public static void setTrafficLampRendererFactory(PostOffice postOffice) {
			IPropertyService propService = MessageServiceFactory2.getServiceSafe(postOffice, IPropertyService.class);
			try {
			String useOldTrafficLamps = propService.getProperty("introscope.enterprisemanager.workstation.useSimpleAlertLights");
			if (useOldTrafficLamps != null && Boolean.parseBoolean(useOldTrafficLamps)){
				TrafficLampRendererFactory.setTrafficLampRendererProducer(new SimpleTrafficLampRendererProducer());
			} else {
				TrafficLampRendererFactory.resetTrafficLampRendererProducer();
			}
			} catch (ConnectionException ce) {
				TrafficLampRendererFactory.resetTrafficLampRendererProducer();
				WorkstationPlugin.getDefault().getModuleFeedback().verbose(ce);
			}
		}


		/**
		 * The cast holds because the constructor accepts only an AlertManager for the manager it
		 * passes to the superclass.
		 */
		public AlertManager getAlertManager(){
		    return (AlertManager)getThornhillConsoleManager();
		}



		// javadoc inherited
	 	public AEditorPanel getEditorPanel(IThornhillItem element) {
	 	    // check to see if we have a simple or summary alert
	 	    if (element.getType() instanceof SimpleAlertItemType)
	 	    {
    	        // The cast to ThornhillAlert assumes every element handed to this manager is an
    	        // alert; any other class would throw ClassCastException here or below.
    	        return new SimpleAlertEditorPanel(getGenericServices(), getThornhillUserInterface(), (ThornhillAlert)element);
	 	    }
	 	    else {
	 			// Every type that is not SimpleAlertItemType lands here, not only summary alerts.
	 			return new SummaryAlertEditorPanel(getGenericServices(), getThornhillUserInterface(), (ThornhillAlert)element, true);
	 	    }
		}

	 	// javadoc inherited
	 	public IExtendedAction getPromptAndCreateNewConstructAction(Component parentContainer, ItemType type, String actionName, String dialogTitle, ARemoteCommandObserver remoteCommandObserver)
	 	{
	 		// Simple alerts bypass the inherited creation prompt, and the remote command observer
	 		// is dropped for them; all other types use the superclass behaviour with the observer.
	 		if (type instanceof SimpleAlertItemType) return getPromptAndCreateNewSimpleAlertAction(parentContainer, actionName, dialogTitle);
	 		else return super.getPromptAndCreateNewConstructAction(parentContainer, type, actionName, dialogTitle, remoteCommandObserver);
		}

	 	// javadoc inherited
	 	public IExtendedAction getPromptAndCreateNewConstructAction(Component parentContainer, ItemType type, String actionName, String dialogTitle)
	 	{
	 		// Same dispatch as the overload with an observer, for callers that have none.
	 		if (type instanceof SimpleAlertItemType) return getPromptAndCreateNewSimpleAlertAction(parentContainer, actionName, dialogTitle);
    		else return super.getPromptAndCreateNewConstructAction(parentContainer, type, actionName, dialogTitle);
		}
	 	
		/**
		 * Builds the compound action for a brand-new simple alert with no source item. The
		 * grouping prompt is preloaded with initial parameters whose name is the localized
		 * new-alert label.
		 */
		public IExtendedAction getPromptAndCreateNewSimpleAlertAction(Component parentContainer, String actionName, String dialogTitle)
		{
			try
			{
				// The pop-up needs a metric grouping, so make an action that 
				// creates a metric grouping builder action and activates it.
				BundledConstructSimpleCreationParameters initialCreationParams = getThornhillUserInterface().getMetricGroupingUI().
	    				getBundledConstructTrackingConsoleManager().getInitialSimpleCreationParams(MetricGroupingItemType.kMetricGroupingItemType, 
	    						getNewActionLocalizedName(SimpleAlertItemType.kSimpleAlertItemType), 1);
	    		// Named with the same new-alert label used for the initial grouping parameters, so
	    		// the menu entry and the prefilled name match.
	    		CompoundExtendedAction createFullAlertAction = 
	    			new CompoundExtendedAction(getNewActionLocalizedName(SimpleAlertItemType.kSimpleAlertItemType));

		    	createFullAlertAction.addExtendedAction(getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateAction(parentContainer, MetricGroupingItemType.kMetricGroupingItemType, actionName, initialCreationParams, dialogTitle));
		    	
		    	// Runs between the grouping prompt and alert creation, so the alert step sees the
		    	// construct already set inactive.
		    	createFullAlertAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());

		    	createFullAlertAction.addExtendedAction(getCreateAlertFromMetricGroupCreationParametersAction());		    	
		    	
		    	return createFullAlertAction;
			}
		    catch(UnknownItemTypeException e)
			{
		    	// The UnknownItemTypeException from the initial-parameter lookup is reported
		    	// against parentContainer; throwing the helper's result means this path never
		    	// returns an action.
		    	throw reportAndThrowUnknownItemTypeException(parentContainer, e);
			}
		}    


	/**
	 * Starts from an existing grouping, so no grouping is prompted for and no compound action is
	 * built: it delegates to the inherited wrapping-construct prompt in the grouping's own domain.
	 */
	public IExtendedAction getCreateSimpleAlertFromMetricGroupingAction(Component parentComponent, ThornhillMetricGrouping metricGrouping) 
    {
		String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        // 35 is the label limit used by every create and clone action in this class.
        int maxLength = 35;
    	String truncatedMetricGroupingName = metricGrouping.getTruncatedName(maxLength, truncationMarker);       	
        // The label combines three parts: the alert type name, the source item's singular type
        // name, and the source's truncated name.
        String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name",
    			    		getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType), 
	                        metricGrouping.getTypeNameSingularLocalizedString(getStringLocalizer()),  
	                        truncatedMetricGroupingName);
        
        String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title",
                								getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType),
    			    							getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType) );
        
	    return getPromptAndCreateWrappingConstructAction(SimpleAlertItemType.kSimpleAlertItemType, parentComponent, actionName, metricGrouping, 
	    		   										 metricGrouping.getThornhillDomain().getDomain(), 
	    		   										 dialogTitle);   	        
    }    	
		
	/**
	 * Wraps the single create-from-partial-parameters step in its own compound action. Because
	 * that step receives only SimpleAlertItemType, it works only as the last step of an enclosing
	 * compound action.
	 */
	private IExtendedAction getCreateAlertFromMetricGroupCreationParametersAction() {
    	CompoundExtendedAction action = new CompoundExtendedAction();
    	
    	// Add action to do the actual construct creation from the creation params.
		action.addExtendedAction(getBundledConstructTrackingConsoleManager().getCreateWrappingConstructFromPartialCreationParametersAction(SimpleAlertItemType.kSimpleAlertItemType));
		
		return action;		
	}
	
	
	/**
	 * Returns a name no longer than maxLength. A longer name is cut so that the kept text plus the
	 * marker is exactly maxLength. For example, with a 40-character name, maxLength 35 and a
	 * 3-character marker: overage is 5, so the end index is 40-5-3=32, and 32 characters plus the
	 * marker make 35. A marker longer than maxLength gives a negative end index, and substring
	 * then throws.
	 */
	private String getTruncatedName(int maxLength, String truncationMarker, String name) {
		if(name.length() <= maxLength) {
			return name;
		} else {
			int overage = name.length() - maxLength;
			String subname = name.substring(0,name.length()-overage-truncationMarker.length());
			subname = subname + truncationMarker;
			return subname;
		}
	}	
	
    
    /**
     * Builds the three-step simple-alert creation from a single metric. The action label uses the
     * truncated metric name, while the untruncated alertName is passed on as the alert's default
     * name.
     */
    public IExtendedAction getCreateSimpleAlertFromMetricAction(Component parentComponent, ThornhillMetric metric) 
    {
    	String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        int maxLength = 35;
    	String truncatedMetricName = metric.getTruncatedName(maxLength, truncationMarker); 
    	String alertName = metric.getSimpleName();

    	// if this is a business application metric and we are calling from investigator views, prefix the metric name with the business service or front-end name
    	if (metric.getOwningThornhillAgent().isBusinessApplicationMetricAgent() && parentComponent instanceof AppInvestigatorTree) {
    		// The prefix is applied only to business application metrics opened from an
    		// AppInvestigatorTree; any other parent component keeps the plain names.
    		AgentMetricPrefix amp = metric.getAgentMetric().getAgentMetricPrefix();
    		StringBuffer prefix = new StringBuffer();

    		// For example, segments "By Business Service" and "Checkout" give the prefix
    		// "Checkout: ". Under "By Frontend", a last segment of "Health" takes segment 1
    		// instead. Any other first segment leaves the prefix empty, and then no separator is
    		// added.
    		if (amp.getSegment(0).equals("By Business Service")) {
    			prefix.append(amp.getLastSegment());
    		} else if (amp.getSegment(0).equals("By Frontend")) {
    			// for the health metric, don't duplicate the front-end, business service below it and front-end metrics are the same name as their group.
    			if (amp.getLastSegment().equals("Health")) {
	    			prefix.append(amp.getSegment(1));
    			} else {
	    			prefix.append(amp.getLastSegment());
    			}
    		}
    		if (prefix.length() > 0) prefix.append(": ");

    		// The already-truncated name is prefixed and truncated a second time so the label
    		// still fits in 35 characters. alertName is never truncated.
    		truncatedMetricName = getTruncatedName(maxLength, truncationMarker, prefix.toString() + truncatedMetricName);
    		alertName = prefix.toString() + alertName;
    	}
    	
        String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name",
			    		getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType), 
                        metric.getTypeNameSingularLocalizedString(getStringLocalizer()),  
                        truncatedMetricName);
        
        String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title",
                								getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType),
                								getThornhillUserInterface().getItemTypeName(MetricItemType.kMetricItemType) );
        								    	
	    // This is the only variant that passes an explicit alert name to the grouping prompt.
	    CompoundExtendedAction alertFromMetricAction = new CompoundExtendedAction(actionName);
		
	    // The action creates a metric grouping builder action and activates it.
	    alertFromMetricAction.addExtendedAction( getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateWrappingConstructAction
	    		(MetricGroupingItemType.kMetricGroupingItemType, parentComponent, actionName, metric, 
	    		 metric.getOwningThornhillAgent().getThornhillDomain().getDomain(), dialogTitle, alertName));
	    
	    alertFromMetricAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());
	    
	    alertFromMetricAction.addExtendedAction(getCreateAlertFromMetricGroupCreationParametersAction());
    	    			
	    return alertFromMetricAction;
    }

    
    /**
     * Same three steps as the metric variant, but with no prefix logic and no explicit alert name,
     * so the grouping prompt falls back to its own default name.
     */
    public IExtendedAction getCreateSimpleAlertFromMetricPathAction(Component parentComponent, ThornhillMetricPath metricPath) 
    {
		String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        int maxLength = 35;
    	String truncatedMetricPathName = metricPath.getTruncatedName(maxLength, truncationMarker); 
        String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name",
			    		getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType), 
                        metricPath.getTypeNameSingularLocalizedString(getStringLocalizer()),  
                        truncatedMetricPathName);

        String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title",
                								getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType),
                								getThornhillUserInterface().getItemTypeName(MetricPathItemType.kMetricPathItemType) );
	    
        CompoundExtendedAction alertFromMetricPathAction = new CompoundExtendedAction(actionName);
		    
		    // The action creates a metric grouping builder action and activates it.
		    alertFromMetricPathAction.addExtendedAction( getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateWrappingConstructAction
		    		(MetricGroupingItemType.kMetricGroupingItemType, parentComponent, actionName, metricPath, 
		    		 metricPath.getOwningThornhillAgent().getThornhillDomain().getDomain(), dialogTitle));
		    
		    alertFromMetricPathAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());
		    
		    alertFromMetricPathAction.addExtendedAction(getCreateAlertFromMetricGroupCreationParametersAction());
	    			
	    return alertFromMetricPathAction;
    }
    
    /**
     * Unlike the metric and metric-path variants, the label and the dialog title use the localized
     * "Application_Noun" rather than a type name from the item. truncatedMetricPathName holds the
     * application's truncated name.
     */
    public IExtendedAction getCreateSimpleAlertFromApplicationAction(Component parentComponent, ThornhillApplication application) 
    {
		String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        int maxLength = 35;
    	String truncatedMetricPathName = application.getTruncatedName(maxLength, truncationMarker); 
        String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name",
			    		getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType), 
	                    getStringLocalizer().IStringLocalizer_getLocalizedString("Application_Noun"),  
                        truncatedMetricPathName);

        String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title",
                								getThornhillUserInterface().getItemTypeName(SimpleAlertItemType.kSimpleAlertItemType),
                								getStringLocalizer().IStringLocalizer_getLocalizedString("Application_Noun"));
	    
        CompoundExtendedAction action = new CompoundExtendedAction(actionName);		    
		    // The action creates a metric grouping builder action and activates it.
		    action.addExtendedAction( getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateWrappingConstructAction
		    		(MetricGroupingItemType.kMetricGroupingItemType, parentComponent, actionName, application, 
		    		 application.getOwningThornhillAgent().getThornhillDomain().getDomain(), dialogTitle));
		    
		    action.addExtendedAction(getEnforceConstructInitiallyInactiveAction());		    
		    action.addExtendedAction(getCreateAlertFromMetricGroupCreationParametersAction());
	    			
	    return action;
    }
    
    /**
     * Simple alerts are deep-cloned together with their grouping; any other type goes to the
     * summary clone, and the construct must be a ThornhillAlert in both cases.
     */
    public IExtendedAction getPromptAndCloneConstructAction(Component parentComponent, AThornhillConstruct construct){
    	if (construct.getType() instanceof SimpleAlertItemType){
    		return getDeepCloneAlertAction(parentComponent, (ThornhillAlert)construct);
    	}
    	else
    		return getPromptAndCloneSummaryAlertAction(parentComponent, (ThornhillAlert)construct);
    }
    
    /**
     * Tries to copy the tracked metric grouping as well as the alert. A ConstructNotFoundException
     * is treated as "no grouping", and the method then falls back to the inherited
     * single-construct clone.
     */
    public IExtendedAction getDeepCloneAlertAction(Component parentComponent, ThornhillAlert alert) {
        ThornhillMetricGrouping trackedThornhillMetricGrouping = null;
        try {
            trackedThornhillMetricGrouping = alert.getTrackedThornhillMetricGrouping();
        } catch(ConstructNotFoundException e) {
            // NOP, it just means they didn't have a tracked thornhill metric grouping
        }
        IStringLocalizer local = getStringLocalizer();
    	String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        int maxLength = 35;
        String truncatedAlertName = alert.getTruncatedName(maxLength, truncationMarker); 
        String actionName = local.IStringLocalizer_getFormattedLocalizedString("Copy_Construct_Action_Name",
    			    		alert.getTypeNameSingularLocalizedString(local), 
                            truncatedAlertName);
        // The default clone name is formatted from the full alert name; only the action label uses
        // the 35-character truncation.
        String initialName = local.IStringLocalizer_getFormattedLocalizedString("Cloned_Construct_Default_Name",
                                   alert.getName());

        int initialCreationFlags = 1;
        // Both this fallback and the grouping-clone path below pass the same initial name and
        // flags.
        if(trackedThornhillMetricGrouping == null){
        	return super.getPromptAndCloneConstructAction( parentComponent, 
        													 alert, 
            				                                 initialName, 
            				                                 initialCreationFlags);
        }
        
        CompoundExtendedAction deepCloneAlertAction = new CompoundExtendedAction(actionName);
	    deepCloneAlertAction.addExtendedAction(getThornhillUserInterface().getMetricGroupingUI().getPromptAndCloneConstructAction(
	    		parentComponent, 
	    		trackedThornhillMetricGrouping,
	    		initialName, 
	    		initialCreationFlags));
		// The alert descriptor is read when this action is built, not when it runs, so later edits
		// to the alert are not reflected in the clone.
		deepCloneAlertAction.addExtendedAction( 
				getBundledConstructTrackingConsoleManager().
				   getCreateDeepClonedConstructFromPartialCreationParametersAction(alert.getCurrentESEAlertDescriptor(), SimpleAlertItemType.kSimpleAlertItemType));
        return deepCloneAlertAction;
    }
    
	/**
	 * Always goes through the inherited clone prompt, with the same default-name pattern and flag
	 * value as the simple-alert fallback; no grouping is copied.
	 */
	public IExtendedAction getPromptAndCloneSummaryAlertAction(Component parentComponent, ThornhillAlert alert)
    {
       	IStringLocalizer local = getStringLocalizer();
    	String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker");
        int maxLength = 35;
        String truncatedAlertName = alert.getTruncatedName(maxLength, truncationMarker); 
        String actionName = local.IStringLocalizer_getFormattedLocalizedString("Copy_Construct_Action_Name",
    			    		alert.getTypeNameSingularLocalizedString(local), 
                            truncatedAlertName);
        String initialName = local.IStringLocalizer_getFormattedLocalizedString("Cloned_Construct_Default_Name",
                                   alert.getName());

        int initialCreationFlags = 1;
        
        return super.getPromptAndCloneConstructAction( parentComponent, 
													 alert, 
				                                     initialName, 
				                                     initialCreationFlags);
    }
    

	
 		/**
     	* class to adapt ThornhillAlert to ASelectable
     	*/
	private class AlertAdapterFactory extends AThornhillItemAdapterFactory {
    	/**
    	 * Simple and summary alerts get their own selectable classes, both built with a null third
    	 * argument and this manager; any other alert type yields null.
    	 */
    	protected ASelectable getSelectable(Object o) {
    		final ThornhillAlert ta = ((ThornhillAlert)o);
    		if (ta.getType() instanceof SimpleAlertItemType)
    		    return new ThornhillAlertSelectable(ta, getGenericServices(), null, AlertManagerUserInterface.this);	    		   
    		
    		else 
    		    if (ta.getType() instanceof SummaryAlertItemType)
    		        return new ThornhillSummaryAlertSelectable(ta, getGenericServices(), null, AlertManagerUserInterface.this);
    		  
    		return null;
    	}    	
	}

            

    
}
