/*
 * Builds "Links" menus of navigation actions for the current selection. Two variants come from the
 * static factories: one for dashboard figures and one for the item browser. Each builder registers
 * a listener with the selection broker. On every selection change it empties the shared links
 * submenu and, while the nexus manager is connected, refills it through the subclass
 * initializeMenu. getLinkContextMenu instead builds a fresh, separate menu from the current
 * selection. Every added action is wrapped for monitored reporting and forced queuing of selection
 * changes.
 */
package com.dorratra.introscope.console.thornhill.ui.linking;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public abstract class FigureLinksMenuBuilder {
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	protected Component fParentComponent;

	/**
	 * Shared submenu returned by getLinkMenu and rebuilt on each selection change; it is created
	 * disabled.
	 */
	private ExtendedJMenu fLinksSubMenu;
	private final ISelectionChangeListener fSelectionChangeListener;
	/**
	 * Read and written only inside synchronized methods, so teardown and menu rebuilds see a
	 * consistent value.
	 */
	private boolean fTorndown = false;

	/**
	 * The constructor is private, so the two nested builders are the only possible subclasses.
	 */
	private FigureLinksMenuBuilder(
			IGenericServices genericServices, 
			ThornhillUserInterface thornhillUI,
			Component parentComponent) {
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fParentComponent = parentComponent;
		
		String linksMenuName = genericServices.IGenericServices_getStringLocalizer()
									.IStringLocalizer_getLocalizedString("LinksMenuItemName");
	    fLinksSubMenu = new ExtendedJMenu(linksMenuName);
		fLinksSubMenu.setEnabled(false);

		fSelectionChangeListener = new SelectionChangeListener();
		// From here until teardown, selection changes reach updateForSelectionChange.
		fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
	}

	public static FigureLinksMenuBuilder getDashboardFigureLinksMenuBuilder(
            IGenericServices genericServices, 
            ThornhillUserInterface thornhillUI,
            Component parentComponent) {
	    return new DashboardFigureLinksMenuBuilder(genericServices, thornhillUI, parentComponent);
	}

    public static FigureLinksMenuBuilder getItemBrowserFigureLinksMenuBuilder(
            IGenericServices genericServices, 
            ThornhillUserInterface thornhillUI,
            Component parentComponent) { 
	    return new ItemBrowserFigureLinksMenuBuilder(genericServices, thornhillUI, parentComponent);
	} 
	
	public JMenu getLinkMenu() {
		return fLinksSubMenu;
	}

    /**
     * Each call returns a new menu that does not touch fLinksSubMenu and is filled without
     * checking the connection state.
     */
    public JMenu getLinkContextMenu() {
        String linksMenuName = fGenericServices.IGenericServices_getStringLocalizer()
                                    .IStringLocalizer_getLocalizedString("LinksMenuItemName");
        ExtendedJMenu linksSubMenu = new ExtendedJMenu(linksMenuName);
        linksSubMenu.setEnabled(false);
        initializeMenu(linksSubMenu, fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection());
        return linksSubMenu;
    }

	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}

	protected ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}

	/**
	 * Safe to call repeatedly: the listener is removed only on the first call.
	 */
	public synchronized void teardown() {
	    if (!isTorndown()) {
	        fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);
	        fTorndown = true;
	    }
	}
	
	protected synchronized boolean isTorndown() {
	    return fTorndown;
	}
	
	/**
	 * Synchronized with teardown, so once teardown has returned no further rebuild happens.
	 */
	private synchronized void updateForSelectionChange(SelectionChangedEvent selectionChangedEvent) {
	    if (isTorndown()) {
	        return;
	    }
		fLinksSubMenu.removeAll();
		
		// While disconnected the submenu is left empty after removeAll.
		if (fThornhillUI.getNexusUI().getNexusManager().isConnected())
		{
		  initializeMenu(fLinksSubMenu, selectionChangedEvent.getCurrentSelection());
		}
	}
	
	protected abstract void initializeMenu(ExtendedJMenu linksMenu, Selection selection);
	
    /**
     * The reporting wrapper is innermost, and the force-queue wrapper from the selection broker
     * encloses it and is the one returned.
     */
    protected IExtendedAction 
    addTopLevelExtendedActionWrappers(IExtendedAction extendedAction) {
        IExtendedAction monitoredReportingAction = 
            WilyUIUtilities.makeMonitoredReportingAction(extendedAction, getGenericServices(), fParentComponent);
        
        IExtendedAction forceQueueSelectionChangesAction = 
            getGenericServices()
                .IGenericServices_getSelectionBroker()
                .makeForceQueueSelectionChangesAction(monitoredReportingAction);
        
        return forceQueueSelectionChangesAction;
    }
    
	private class SelectionChangeListener extends ANonVetoingSelectionChangeListener {
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
			updateForSelectionChange(selectionChangedEvent);
		}
	}

	/**
	 * Lists within-window explorer actions first, then dashboard actions, with the current
	 * dashboard link shown in bold.
	 */
	private static class ItemBrowserFigureLinksMenuBuilder extends FigureLinksMenuBuilder {
        public ItemBrowserFigureLinksMenuBuilder(
                IGenericServices genericServices, 
                ThornhillUserInterface thornhillUI,
                Component parentComponent) {
            super(genericServices, thornhillUI, parentComponent);
        }
        
        protected synchronized void initializeMenu(ExtendedJMenu fLinksSubMenu, Selection currentSelection) {
            IExtendedAction[] relatedDashboardActions = 
                FigureLinksHelper.getRelatedItemBrowserLinkActionsToConsole(getThornhillUI(), 
                        fParentComponent, currentSelection);

            IExtendedAction[] relatedExplorerActions = 
                FigureLinksHelper.getRelatedItemLinkActionsWithinWindow(getThornhillUI(), 
                            fParentComponent, currentSelection);

            for (int i = 0; i < relatedExplorerActions.length; ++i) {
                  IExtendedAction actionWrapper = addTopLevelExtendedActionWrappers(relatedExplorerActions[i]);
                  fLinksSubMenu.add(actionWrapper);
            }
            
            // Add a separator between link types.
            if (relatedDashboardActions.length > 0 && relatedExplorerActions.length > 0) {
                fLinksSubMenu.add(new JSeparator());
            }
            
            // Get the default link, if it exists, which will be null otherwise.
            IExtendedAction currentDashboardLinkAction = 
                FigureLinksHelper.getCurrentDashboardLinkAction(getThornhillUI(), 
                            fParentComponent, currentSelection);

            for (int i = 0; i < relatedDashboardActions.length; ++i) {
                  IExtendedAction actionWrapper = addTopLevelExtendedActionWrappers(relatedDashboardActions[i]);
                  JMenuItem item = fLinksSubMenu.add(actionWrapper);
                  // A null current link matches nothing under the usual equals contract, so no
                  // item is bolded.
                  if (relatedDashboardActions[i].equals(currentDashboardLinkAction)) {
                      Font currentFont = item.getFont();
                      item.setFont(currentFont.deriveFont(Font.BOLD));
                  }
            }
        }
	}
	
	/**
	 * Lists custom links of the first selected figure carrying "LinkList", with the default one
	 * bolded. Related dashboard actions follow with duplicates removed, then a separator, then
	 * item-browser actions.
	 */
	private static class DashboardFigureLinksMenuBuilder extends FigureLinksMenuBuilder {
        public DashboardFigureLinksMenuBuilder(
                IGenericServices genericServices, 
                ThornhillUserInterface thornhillUI,
                Component parentComponent) {
            super(genericServices, thornhillUI, parentComponent);
        }
        
        protected synchronized void initializeMenu(ExtendedJMenu fLinksSubMenu, Selection currentSelection) {
        	
            // Stays null when no selected figure carries "LinkList"; later null marks the absence
            // of a custom section.
            IExtendedAction[] customActions = (IExtendedAction[])null;
            
        	Iterator figureLinkSelectables = currentSelection.getAllSelectablesWithProperty("LinkList").iterator();
        	// Only the first selectable with the property is used; any others are ignored.
        	if(figureLinkSelectables.hasNext())
        	{
        		FigureSelectable figureSelectable = (FigureSelectable) figureLinkSelectables.next();
        		Figure figure = (Figure) figureSelectable.getUserObject();
        		CustomLinks customLinks = (CustomLinks)figure.getAttribute("LinkList");

        		// determine the default action
        		IExtendedAction defaultAction =
        			FigureLinksHelper.getDefaultCustomLinkAction(getThornhillUI(),
        					fParentComponent, customLinks);

        		// make the action for each type of item in the selection
        		customActions = FigureLinksHelper.getCustomLinkActions(getThornhillUI(), 
        				fParentComponent, customLinks);
        		for(int i =0; i < customActions.length; i++)
        		{
        			IExtendedAction actionWrapper = addTopLevelExtendedActionWrappers(customActions[i]);
        			JMenuItem item = fLinksSubMenu.add(actionWrapper);

        			if(customActions[i].equals(defaultAction))
        			{
        				Font currentFont = item.getFont();
        				item.setFont(currentFont.deriveFont(Font.BOLD));
        			}
        		}
        	}
        	
        	// if not applicable, then it will be an empty array
        	IExtendedAction[] relatedActions = 
        		FigureLinksHelper.getRelatedDashboardLinkActionsWithinConsole(getThornhillUI(), 
        				fParentComponent, currentSelection);
        	// Drops the current dashboard link and any action equal to a custom action. For
        	// example, related {A,B,C} with current B and custom {C} leaves {A}. The HashSet round
        	// trip does not keep the helper's order.
        	if(relatedActions.length > 0)
        	{
        		Set<IExtendedAction> relatedActionsList = new HashSet<IExtendedAction>(Arrays.asList(relatedActions));

        		IExtendedAction currentDashboardLinkAction = 
        			FigureLinksHelper.getCurrentDashboardLinkAction(getThornhillUI(), 
        					fParentComponent, currentSelection);

        		if (currentDashboardLinkAction != null) {
        			relatedActionsList.remove(currentDashboardLinkAction);
        		}
        		
        		if (customActions != null) {
        			relatedActionsList.removeAll((Collection) Arrays.asList(customActions));
        		}
        		
        		relatedActions = relatedActionsList.toArray(new IExtendedAction[0]);
        			
        	}


        	for (int i = 0; i < relatedActions.length; ++i) { 
        		IExtendedAction actionWrapper = addTopLevelExtendedActionWrappers(relatedActions[i]);
        		fLinksSubMenu.add(actionWrapper);
        	}
        	
			IExtendedAction[] relatedExplorerActions = 
        		FigureLinksHelper.getRelatedDashboardLinkActionsToItemBrowser(getThornhillUI(), 
        				fParentComponent, currentSelection);

        	// A found "LinkList" figure counts as a preceding section even when it yielded an
        	// empty action array.
        	if((relatedActions.length > 0 || customActions != null) && relatedExplorerActions.length > 0)
        		fLinksSubMenu.add(new JSeparator());
        	
        	for(int i = 0; i < relatedExplorerActions.length; i++)
        	{
        		IExtendedAction actionWrapper = addTopLevelExtendedActionWrappers(relatedExplorerActions[i]);
        		fLinksSubMenu.add(actionWrapper);
        	}
        }
	}
}
