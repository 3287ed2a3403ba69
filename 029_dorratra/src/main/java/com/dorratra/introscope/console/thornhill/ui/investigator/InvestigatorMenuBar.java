/*
 * Builds the investigator window's menu bar: Console, Edit, Server, Properties, Viewer and Help,
 * in that order. Most menus come from ThornhillUserInterface factories, and the Viewer and
 * Properties items come from a JHotDraw menu builder. The constructor stores its collaborators,
 * registers a listener with the shared selection broker and then runs initialize. Every selection
 * change rebuilds the Properties menu. tearDownItemBrowserMenuBar must run on the Swing thread. It
 * unregisters the listener, tears down and releases every menu and the builder, and only takes
 * effect once.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AHostedMenuBar;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

public class InvestigatorMenuBar
extends AHostedMenuBar
implements KThornhillConsoleStringsKeys,
		   KSwingPropertyNames {

	private static final long serialVersionUID = -4472487983816588404L;

	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private InvestigatorPanel fItemBrowserPanel;
	private ComponentDrawingView fComponentDrawingView;
	private ExtendedJMenu fServerMenu;
	private ExtendedJMenu fConsoleMenu;
	private ExtendedJMenu fEditMenu;
	private ExtendedJMenu fPropertiesMenu;
	private ExtendedJMenu fViewerMenu;
	private ExtendedJMenu fHelpMenu;

	private ISelectionChangeListener fSelectionChangeListener;
	private boolean fTornDown;

	public InvestigatorMenuBar(IGenericServices genericServices,
							   ThornhillUserInterface thornhillUI,
							   InvestigatorPanel itemBrowserPanel,
							   ExtendedJFrame hostingFrame,
							   ComponentDrawingView componentDrawingView) {
		super();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fItemBrowserPanel = itemBrowserPanel;
		// fHostingFrame and fJHotDrawMenuBuilder are not declared here, so they are fields
		// inherited from AHostedMenuBar.
		fHostingFrame = hostingFrame;
		fComponentDrawingView = componentDrawingView;
		// The listener is registered before initialize, so changes that arrive during menu
		// building also rebuild the Properties menu.
		fSelectionChangeListener = new SelectionChangeListener();
		getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
		fTornDown = false;
		initialize();
	}

	public void initialize() {
		ThornhillUserInterface ui = getThornhillUserInterface();

		// The builder gets services whose action monitor is a new ExtendedActionMonitor, while the
		// selection and text-edit brokers are the same ones the original services return.
		IGenericServices overriddenServices = new OverriddenGenericServices(getGenericServices(),
																			new ExtendedActionMonitor(getStringLocalizer()),
																			getGenericServices().IGenericServices_getSelectionBroker(),
																			getGenericServices().IGenericServices_getTextEditActionBroker());
		// This reads the panel's figure links menu builder, so the InvestigatorPanel must already
		// be fully constructed.
		fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(overriddenServices,
													   getThornhillUserInterface(),
													   null,
													   this,
													   fComponentDrawingView,
													   fItemBrowserPanel.getFigureLinksMenuBuilder());

		//Console menu
		fConsoleMenu = ui.createConsoleMenu(getGenericServices(), fHostingFrame);
		// Menus appear on the bar left to right in the order they are added.
		add(fConsoleMenu);
		
		//Edit menu
		fEditMenu = ui.createEditMenu(getGenericServices());
		add(fEditMenu);

		//Server menu
		fServerMenu = ui.getServerUI().createInvestigatorServerMenu(ui.getThornhillWindowBroker(),
																    this,
																    fItemBrowserPanel.getWaitAndSelectAgentAction(),
																    getGenericServices());
		add(fServerMenu);

		//Properties menu
		fPropertiesMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Properties_Menu_Name"), false);
        WilyUIUtilities.setLocalizedMnemonic(fPropertiesMenu, "Properties_Menu_Name_Mnemonic", getStringLocalizer());
		add(fPropertiesMenu);

		//Viewer menu
		fViewerMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Viewer_Menu_Name"), false);
        WilyUIUtilities.setLocalizedMnemonic(fViewerMenu, "Viewer_Menu_Name_Mnemonic", getStringLocalizer());
		// Viewer actions are added once here, unlike Properties items, which are rebuilt.
		fJHotDrawMenuBuilder.addViewerMenuActions(fViewerMenu, true);
		add(fViewerMenu);

		//Help menu
		fHelpMenu = ui.createHelpMenu(fHostingFrame);
		add(fHelpMenu);

		// This must come after fPropertiesMenu and fJHotDrawMenuBuilder exist, because the method
		// uses both.
		setContextualCommandsFromSelection(getSelectionBroker().getCurrentSelection());
	}

	public void tearDownItemBrowserMenuBar() {
		// Asserts the caller is on the Swing event thread.
		SwingAssertion.assertSwingSafe();
		
		// Without this guard, a second call would dereference the menus and builder already nulled
		// below.
		if (isTornDown()) {
			return;
		}

		// The listener is removed first so that no selection event can reach
		// setContextualCommandsFromSelection after the fields below are nulled.
		getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);

		fGenericServices = null;
		fThornhillUI = null;
		fItemBrowserPanel = null;
		fHostingFrame = null;
		fComponentDrawingView = null;
		
		// Each menu releases its own resources through tearDownExtendedJMenu before its reference
		// is dropped.
		fServerMenu.tearDownExtendedJMenu();
		fServerMenu = null;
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

		// The flag is set last, so isTornDown reports true only after every release step has run.
		fTornDown = true;
	}
	
	/**
	 * Returns true if tearDownItemBrowserMenuBar() has been invoked, otherwise false.
	 * 
	 * @return true if tearDownItemBrowserMenuBar() has been invoked, otherwise false.
	 */
	private boolean isTornDown() {
		return fTornDown;
	}

	/**
	 * Use this to get at the Thornhill UI.
	 * 
	 * @return the Thornhill UI.
	 */
	private ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUI;
	}

	/**
	 * Use this to get at the generic services:
	 * 
	 * @return the generic services.
	 */
	private IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	/**
	 * Returns the StringLocalizer in use.
	 * 
	 * @return the StringLocalizer in use.
	 */
	private IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	private SelectionBroker getSelectionBroker() {
		return getGenericServices().IGenericServices_getSelectionBroker();
	}
	
	private void setContextualCommandsFromSelection(Selection selection) {
		SwingAssertion.assertSwingSafe(this);

		IExtendedAction autoSelectAction = fItemBrowserPanel.getWaitAndSelectRConstructAction();
		// The menu is cleared first so each selection change replaces the builder's actions
		// instead of appending a second copy.
		fPropertiesMenu.removeAll();
		fJHotDrawMenuBuilder.addDataViewingWidgetChangingActions(fPropertiesMenu, true);
		autoSelectAction.IExtendedAction_tearDown();
		// The menu's contents changed while it may be showing, so layout and painting are
		// refreshed.
		revalidate();
		repaint();
	}

	private class SelectionChangeListener
	extends ANonVetoingSelectionChangeListener {

		/**
		 * This runs for each change the selection broker reports while the listener is registered.
		 */
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
			setContextualCommandsFromSelection(selectionChangedEvent.getCurrentSelection());
		}
		
	}

}
