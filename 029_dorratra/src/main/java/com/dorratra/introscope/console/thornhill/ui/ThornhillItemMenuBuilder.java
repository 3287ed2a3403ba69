package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.agent.ThornhillMetricPathSelectable;
import com.dorratra.introscope.console.thornhill.ui.agent.ThornhillMetricSelectable;
import com.dorratra.introscope.console.thornhill.ui.application.ThornhillApplicationSelectable;
import com.dorratra.introscope.console.thornhill.ui.business.ThornhillBusinessMetricPathSelectable;
import com.dorratra.introscope.console.thornhill.ui.business.ThornhillBusinessProcessSelectable;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * Utility methods for creating context-sensitive command menus based on
 * the thornhill actions associated with the currently selected thornhill items.
 */
public abstract class ThornhillItemMenuBuilder {
	/**
	 * Same as the full overload with isAppTree set to false.
	 */
	public static void addEnabledActionsToMenuFromSelection(IGenericServices genericServices, Component parentComponent, ExtendedJMenu menu, 
			Selection selection, boolean addSeparatorBeforeFirstItem, IExtendedAction autoSelectAction, ThornhillUserInterface thornhillUI)
	{
		addEnabledActionsToMenuFromSelection(genericServices, parentComponent, menu, selection, addSeparatorBeforeFirstItem, autoSelectAction, thornhillUI, false);
	}
	
	public static void addEnabledActionsToMenuFromSelection(IGenericServices genericServices, Component parentComponent, ExtendedJMenu menu, 
			Selection selection, boolean addSeparatorBeforeFirstItem, IExtendedAction autoSelectAction, ThornhillUserInterface thornhillUI, boolean isAppTree)
	{
		// The separator goes in first and is taken out again at the end if no item follows it.
		boolean itemAdded = false;
		AThornhillItemSelectable thornhillItemSelectable = null;

		if (addSeparatorBeforeFirstItem)
		{
			menu.addSeparator();
		}
		
		// The selection to operate on has to represent a single thornhill item. We
		// ignore multiselections.
		if (selection.selectableTypeCount("ThornhillItemSelectable",true) == 1)
		{
			// Only a selection holding exactly one thornhill item gets any actions; with zero or
			// several, the menu receives at most the separator.
			thornhillItemSelectable = (AThornhillItemSelectable) selection.getFirstSelectableByType("ThornhillItemSelectable");
		}
		
		if (thornhillItemSelectable != null) 
		{
			// Add menu items for all actions that the thornhill item understands.
			// Obviously the full set of thornhill actions handled here should be kept in-sync with 
			// those that can be executed via the thornhill item selectables.
			// Most of these items are selectable and enabled only when the context tree has only one item 
			// selected and it has the relevant actions bound to it. Others will be disabled if the user
			// does not have permissions to execute them (e.g. Copy Direct Ancestors of a non-Super Domain group).
			
			itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "DeleteConstructAction", null) || itemAdded;
			// Each call sits left of "|| itemAdded" so it always runs; with the operands swapped,
			// short-circuiting would skip every action after the first one added.
			itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CopyBundleAction", autoSelectAction) || itemAdded;
			itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CopyBundledConstructAction", autoSelectAction) || itemAdded;
			
	        // Begin Actions supported for Metric Groupings only
            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "AlertFromMetricGroupingAction", autoSelectAction) || itemAdded;
            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "SnmpCollectionFromMetricGroupingAction", autoSelectAction) || itemAdded;
            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CalculatorFromMetricGroupingAction", autoSelectAction) || itemAdded;
            // End Actions supported for Metric Groupings only
            
			if (!isAppTree) {
	            // Begin Actions supported for Metric Paths only
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateMetricGroupingFromMetricPathAction", autoSelectAction) || itemAdded;
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateAlertFromMetricPathAction", autoSelectAction) || itemAdded;
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateSnmpCollectionFromMetricPathAction", autoSelectAction) || itemAdded;
	            
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateMetricGroupingFromMetricAction", autoSelectAction) || itemAdded;
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateSnmpCollectionFromMetricAction", autoSelectAction) || itemAdded;
	            itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateAlertFromMetricAction", autoSelectAction) || itemAdded;
	            // End Actions supported for Metric Paths only	            
			}
            
            // Begin permission sensitive actions for super domain groupings
			Activity[] activities = { new Activity(Activity.kCreateElement, null) };
            // The permission lookup runs only for the app tree, because && short-circuits first.
            if (isAppTree && hasSuperDomainPermissions(genericServices, thornhillItemSelectable, activities)) {
                itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "CreateEntityAlertFromMetricPathAction", null) || itemAdded;
                itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "SetAlertNotificationsFromMetricPathAction", null) || itemAdded;
                itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "DeleteUnusedAlertsAction", null) || itemAdded;
            }
            // End permission sensitive actions for super domain groupings
			
			itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "UnmountAgentAction", null) || itemAdded;
		    itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "BatchShutoffAction", null) || itemAdded;            
		    itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "BatchTurnOnAction", null) || itemAdded;
		    
		    // Begin Actions supported for everything but metric paths and metrics in app tree
			if (!isAppTree) {
			   // The toggle needs a Boolean "ShutoffStateProperty" on the selectable to set its
			   // initial check state.
			   itemAdded = addToggleActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, "ToggleShutoffStateAction", "ShutoffStateProperty", null) || itemAdded;
			}
            // End Actions supported for everything but metric paths and metrics in app tree
            
                   
		    itemAdded = addDynamicInstrumentationActionItemsIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu) || itemAdded;
		    		    
			// Contributor actions are added without the auto-select wrapper.
			for (ABundledConstructContributor extension: thornhillUI.getUIContributors())
			{
				for (String action: extension.getSelectableActions())
				{
					itemAdded = addActionItemIfSupported(genericServices, parentComponent, thornhillItemSelectable, menu, action, null) || itemAdded;
				}
			}
		}

		if (!itemAdded && addSeparatorBeforeFirstItem)
		{
			// Nothing was added after the leading separator, so the last item is that separator.
			menu.remove(menu.getItemCount()-1);
		}
	}

    /**
     * Answer whether the requested activities are bound in the domain associated with the item selectable
     */
    private static boolean hasSuperDomainPermissions(IGenericServices genericServices, AThornhillItemSelectable itemSelectable, Activity[] activities)
    {
        // Metrics are checked against their owning agent's domain, and other metric-path-like
        // items against the super domain. Any other selectable is permitted without a check.
        boolean isPermitted = false;
        ThornhillUserInterface thornhillUI = itemSelectable.getManagerUI().getThornhillUserInterface();
        NexusManager nexManager = thornhillUI.getAlertUI().getBundledConstructTrackingConsoleManager().getNexusManager();
        // Test the associated metric if its for an agent
        if (itemSelectable instanceof ThornhillMetricSelectable) {
            ThornhillMetricSelectable selectable = (ThornhillMetricSelectable)itemSelectable;
            IDomain domain = selectable.getThornhillMetric().getOwningThornhillAgent().getThornhillDomain().getDomain();
            isPermitted = nexManager.hasPermission(domain, activities);
        }
        // Test the super domain for other types of metricPathLike nodes
        else if (itemSelectable instanceof ThornhillMetricPathSelectable ||
                 itemSelectable instanceof ThornhillBusinessMetricPathSelectable ||
                 itemSelectable instanceof ThornhillApplicationSelectable ||
                 itemSelectable instanceof ThornhillBusinessProcessSelectable) 
        {
            IDomain domain = itemSelectable.getManagerUI().getThornhillUserInterface().getAllManagersHandle().getDomainManager().getSuperDomain();
            isPermitted = nexManager.hasPermission(domain, activities);
        }
        else {
            isPermitted = true;
        }
        
        return isPermitted;
    }
    
	/**
	 * Adds the dynamic instrumentation group framed by separators. These items are never wrapped
	 * with auto-select, and their enabled state is left untouched.
	 */
	private static boolean addDynamicInstrumentationActionItemsIfSupported(IGenericServices genericServices, Component parentComponent,
			AThornhillItemSelectable thornhillItemSelectable, ExtendedJMenu menu)
	{
		boolean added = false;
		if (thornhillItemSelectable.hasAction("DynamicInstrumentActionKey"))
		{
			IExtendedAction changeInstrumentationLevelAction = thornhillItemSelectable.getAction("ChangeInstrumentationLevelActionKey");
			IExtendedAction exportAction = thornhillItemSelectable.getAction("ExportDynamicInstrumentActionKey");
			IExtendedAction removeAction = thornhillItemSelectable.getAction("RemoveDynamicInstrumentActionKey");
			IExtendedAction makePermanentLevelAction = thornhillItemSelectable.getAction("MakeInstrumentLevelPermanentActionKey");

			// A change-level action on its own does not open the group; export, remove or
			// make-permanent must be present.
			if (exportAction != null || removeAction != null || makePermanentLevelAction != null)
			{
				added = true;
			}

			if (added)
			{
				menu.addSeparator();
				if (changeInstrumentationLevelAction != null)
				{
					menu.add(WilyUIUtilities.makeMonitoredReportingAction(changeInstrumentationLevelAction, genericServices, parentComponent));
				}

				if (makePermanentLevelAction != null)
				{
					menu.add(WilyUIUtilities.makeMonitoredReportingAction(makePermanentLevelAction, genericServices, parentComponent));
				}

				// This second separator is added even when neither export nor remove exists.
				menu.addSeparator();
				if (exportAction != null)
				{
					menu.add(WilyUIUtilities.makeMonitoredReportingAction(exportAction, genericServices, parentComponent));
				}

				if (removeAction != null)
				{
					menu.add(WilyUIUtilities.makeMonitoredReportingAction(removeAction, genericServices, parentComponent));
				}
			}
		}

		return added;
	}


	/**
	 * Add menu item to the given menu with the given key action.
	 * @return true if the menu item is added
	 */
	private static boolean addActionItemIfSupported(IGenericServices genericServices, Component parentComponent, AThornhillItemSelectable thornhillItemSelectable, ExtendedJMenu menu, String actionKey, IExtendedAction autoSelectAction)
	{
		// Returns true whenever the key is supported, even if the item ends up disabled.
		boolean added = false;
		if (thornhillItemSelectable.hasAction(actionKey))
		{
			IExtendedAction action = thornhillItemSelectable.getAction(actionKey);
			if(autoSelectAction != null)
			{
				action = makeAutoSelecting(genericServices, action, autoSelectAction);
			}
			
			JMenuItem menuItem = menu.add(WilyUIUtilities.makeMonitoredReportingAction(action, genericServices, parentComponent));
			// Enablement is taken once, when the menu is built, and is not refreshed afterwards.
			menuItem.setEnabled(thornhillItemSelectable.isActionEnabled(actionKey));
			added = true;
		}
		return added;
	}
	
	/**
	 * Add toggle menu item to the given menu with the given key action.
	 * @return true if the menu item is added
	 */
	private static boolean addToggleActionItemIfSupported(IGenericServices genericServices, Component parentComponent, AThornhillItemSelectable thornhillItemSelectable, ExtendedJMenu menu, String actionKey, String selectedPropertyKey, IExtendedAction autoSelectAction)
	{
		boolean added = false;
		if (thornhillItemSelectable.hasAction(actionKey))
		{
			boolean initiallySelected = false;
			
			
			// The property must exist and hold a Boolean; the cast below depends on both.
			Assertion.wilyAssert(thornhillItemSelectable.hasProperty(selectedPropertyKey));
			Object selectedPropertyValue = thornhillItemSelectable.getProperty(selectedPropertyKey);
			Assertion.wilyAssert(selectedPropertyValue instanceof Boolean);
			
			initiallySelected = ((Boolean)selectedPropertyValue).booleanValue();
			
			IExtendedAction action = thornhillItemSelectable.getAction(actionKey);
			if(autoSelectAction != null)
			{
				action = makeAutoSelecting(genericServices, action, autoSelectAction);
			}
		
			// The toggle's enabled state is not set here, unlike plain action items.
			menu.addToggleAction(WilyUIUtilities.makeMonitoredReportingAction(action, genericServices, parentComponent), initiallySelected);
			added = true;
		}
		return added;
	}

	/**
	 * Answer a compound action combining the operation [action] 
	 * with the promise that it will only be executed on a valid selection.
	 * @param genericServices, the services broker used for ExtendedActions
	 */
	private static IExtendedAction makeAutoSelecting(
									IGenericServices genericServices,
									IExtendedAction action,
									IExtendedAction autoSelectAction) 
	{
		try {
			// Each compound action gets its own copy of the auto-select action, so menu items do
			// not share one instance.
			autoSelectAction = (IExtendedAction)autoSelectAction.clone();
		} 
		catch (CloneNotSupportedException cnse) {
			Assertion.unimplemented(Messages.getString("ThornhillItemMenuBuilder.CloneNotSupportedException_Log")); //$NON-NLS-1$
			
			// Fall back to the original auto-select action.
			genericServices.IGenericServices_getModuleFeedback().verbose(cnse);
		}
		
		// The compound action takes the wrapped action's name, so the menu text stays the same.
		// The wrapped action is added before the auto-select action.
		CompoundExtendedAction combinedAction = new CompoundExtendedAction(action.IExtendedAction_getName());
		combinedAction.addExtendedAction(action);
		combinedAction.addExtendedAction(autoSelectAction);
		
		return combinedAction;
	}
}
