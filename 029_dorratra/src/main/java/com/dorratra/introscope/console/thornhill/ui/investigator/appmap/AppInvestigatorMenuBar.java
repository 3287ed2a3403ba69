package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AHostedMenuBar;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.wilyassert.SwingAssertion;

/**
 * Menubar for the app investigator. Console, Edit, Properties, Viewer and Help appear in the order
 * they are added. Only Properties is rebuilt when the selection changes.
 */
public class AppInvestigatorMenuBar extends AHostedMenuBar implements KThornhillConsoleStringsKeys, KSwingPropertyNames
{
	private static final long serialVersionUID = 1L;

	/**
	 * Generic services.  All access of services flow through this interface.
	 */
	private IGenericServices fGenericServices;
	
	/**
	 * The Thornhill user interface that creates the console, edit and help menus.
	 */
	private ThornhillUserInterface fThornhillUI;
	
	/**
	 * The panel that is being controlled by this menubar (the top level AppInvestigatorPanel).
	 */
	private AppInvestigatorPanel fItemBrowserPanel;
	
	/**
	 * Drawing view is used to access drawn items in the view. 
	 */
	private ComponentDrawingView fComponentDrawingView;
	
	/**
	 * Responsible for listening to selection change events.  This menubar responds to selection changes
	 * by rebuilding the properties menu.
	 */
	private SelectionChangeListener fSelectionChangeListener;
	
	/**
	 * The "Console" menu for the application.
	 */
	private ExtendedJMenu fConsoleMenu;
	
	/**
	 * The "Edit" menu for the application.
	 */
	private ExtendedJMenu fEditMenu;
	
	/**
	 * Properties menu
	 */
	private ExtendedJMenu fPropertiesMenu;
	
	/**
	 * Viewer manipulation menu.
	 */
	private ExtendedJMenu fViewerMenu;
	
	/**
	 * The "Help" menu for the application.
	 */
	private ExtendedJMenu fHelpMenu;
	
	/**
	 * Whether this menubar has already been torn down.
	 */
	private boolean fTornDown;
	
	public AppInvestigatorMenuBar(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
				AppInvestigatorPanel itemBrowserPanel, ExtendedJFrame hostingFrame, ComponentDrawingView componentDrawingView) {
		super();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fItemBrowserPanel = itemBrowserPanel;
		fHostingFrame = hostingFrame;
		fComponentDrawingView = componentDrawingView;
		fSelectionChangeListener = new SelectionChangeListener();
		// The broker keeps this listener until teardown removes it, so every instance must be torn
		// down to stop receiving selection events.
		fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
		initialize();
	}
	
	private void initialize() {
		
		// The JHotDraw builder gets services with its own new action monitor, while the Console
		// and Edit menus use the shared services directly.
		IGenericServices overriddenServices = new OverriddenGenericServices(fGenericServices,
					new ExtendedActionMonitor(fGenericServices.IGenericServices_getStringLocalizer()),
					fGenericServices.IGenericServices_getSelectionBroker(), fGenericServices.IGenericServices_getTextEditActionBroker());
		
		// Create the JHotDraw menubuilder
		fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(overriddenServices, fThornhillUI,
				null, this, fComponentDrawingView, fItemBrowserPanel.getFigureLinksMenuBuilder());
		
		// Create the different menus
		fConsoleMenu = fThornhillUI.createConsoleMenu(fGenericServices, fHostingFrame);
		// The order of the add calls below is the left-to-right order of the menus on the bar.
		add(fConsoleMenu);
		
		fEditMenu = fThornhillUI.createEditMenu(fGenericServices);
		add(fEditMenu);
		
		fPropertiesMenu = new ExtendedJMenu(fGenericServices.IGenericServices_getStringLocalizer()
				.IStringLocalizer_getLocalizedString("Properties_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(fPropertiesMenu, "Properties_Menu_Name_Mnemonic", fGenericServices.IGenericServices_getStringLocalizer());
		add(fPropertiesMenu);
		
		fViewerMenu = new ExtendedJMenu(fGenericServices.IGenericServices_getStringLocalizer()
				.IStringLocalizer_getLocalizedString("Viewer_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(fViewerMenu, "Viewer_Menu_Name_Mnemonic", fGenericServices.IGenericServices_getStringLocalizer());
		// The Viewer menu is filled once here. The Properties menu is refilled on each selection
		// change.
		fJHotDrawMenuBuilder.addViewerMenuActions(fViewerMenu, true);
		add(fViewerMenu);
		
		fHelpMenu = fThornhillUI.createHelpMenu(fHostingFrame);
		add(fHelpMenu);
		
		// Prime the contextual commands with the current selection.
		setContextualCommandsFromSelection(fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection());
	}
	
	/**
	 * Teardown this menubar.
	 */
	public void teardown() {
		
		// Swing Safety...
		SwingAssertion.assertSwingSafe();
		
		// Makes teardown callable more than once. Fields are nulled below, so a second pass would
		// otherwise fail on null references.
		if (!fTornDown) {	
			// Teardown this menubar by removing the SelectionListener
			fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);
			// This must follow the listener removal, because the broker is reached through this
			// field.
			fGenericServices = null;
			
			// Teardown by dropping the references to other objects.
			fThornhillUI = null;
			fItemBrowserPanel = null;
			fHostingFrame = null;
			fComponentDrawingView = null;
			
			fConsoleMenu.tearDownExtendedJMenu();
			fConsoleMenu = null;
			
			fEditMenu.tearDownExtendedJMenu();
			fEditMenu = null;
			
			fPropertiesMenu.tearDownExtendedJMenu();
			fPropertiesMenu = null;
			
			fViewerMenu.tearDownExtendedJMenu();
			fViewerMenu = null;
			
			fHelpMenu.tearDownExtendedJMenu();
			fHelpMenu = null;
			
			fSelectionChangeListener = null;
			
			fJHotDrawMenuBuilder.teardown();
			fJHotDrawMenuBuilder = null;
			
			fTornDown=true;
		}
		
	}
	
	/**
	 * Rebuild the properties menu so that it holds the actions for the current selection.
	 * @param selection The new selection to use to set the contextual commands.
	 */
	private void setContextualCommandsFromSelection(Selection selection) {
		// Runs on the Swing thread, whether reached from initialize or from a selection event.
		SwingAssertion.assertSwingSafe(this);
		
		// just destroy and rebuild the properties menu, which only contains item related stuff...
		fPropertiesMenu.removeAll();
		// The menu is emptied first so actions do not pile up across selection changes.
		fJHotDrawMenuBuilder.addDataViewingWidgetChangingActions(fPropertiesMenu, true);
		
		// The menu contents changed after it may have been shown, so layout and painting are
		// refreshed.
		revalidate();
		repaint();
	}


	
	/**
	 * Listen to changes to the selection in the UI and refresh the contextual commands.
	 */
	private class SelectionChangeListener extends ANonVetoingSelectionChangeListener {
		/**
		 * Every selection change rebuilds the Properties menu; nothing filters unchanged
		 * selections.
		 */
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent event) {
			// Refresh contextual commands.
			setContextualCommandsFromSelection(event.getCurrentSelection());
		}
	}
}
