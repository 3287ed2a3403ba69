/*
 * Builds the manager window's menu bar: Console, Edit, Server, Elements, Properties, Viewer and
 * Help menus, in that order. It also keeps the Elements and Properties menus in step with the
 * current selection. The constructor stores the services, registers a selection listener and calls
 * initialize, which builds every menu and then fills the contextual items once from the current
 * selection. The Elements menu starts with a fixed block of "new item" creation commands; on each
 * later selection change, everything after that block is removed and rebuilt.
 * tearDownItemBrowserMenuBar unregisters the listener, tears down and clears each menu, and does
 * its work only on its first call.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.manager.AErrorReportingRemoteCommandObserver;
import com.dorratra.introscope.console.thornhill.manager.ARemoteCommandObserver;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AHostedMenuBar;
import com.dorratra.introscope.console.thornhill.ui.ThornhillItemMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

class ManagerMenuBar extends AHostedMenuBar implements KThornhillConsoleStringsKeys, KSwingPropertyNames
{
	private static final long serialVersionUID = -7595815043458163745L;
	/**
	 * Supplies the string localizer, action monitor and selection broker through the getters
	 * below; it is set to null on teardown, so those getters throw NullPointerException after
	 * tearDownItemBrowserMenuBar.
	 */
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private ManagerPanel fManagerPanel;
	private ExtendedJMenu fElementsMenu, fServerMenu, fConsoleMenu, fEditMenu, fPropertiesMenu, fViewerMenu,
			fHelpMenu, fNewAlertActionMenu, fNewAlertMenu;
	/**
	 * Kept in a field so that teardown removes the same listener instance that the constructor
	 * registered.
	 */
	private ISelectionChangeListener fSelectionChangeListener;
	/**
	 * Set only at the end of tearDownItemBrowserMenuBar, so a second teardown call returns early
	 * instead of tearing down menus that are already null.
	 */
	private boolean fTornDown;

	// Number of fixed items on the Elements menu.
	// On each selection change, all the items after this many are removed.
	private static int fPoliciesMenuNonContextItemsCount;
	
	/**
	 * fHostingFrame is assigned before initialize because initPoliciesMenu passes it to every
	 * creation action; the listener is added before the menus exist, and initialize finishes by
	 * syncing with the current selection.
	 */
	public ManagerMenuBar(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ManagerPanel itemBrowserPanel,
					ExtendedJFrame hostingFrame)
	{
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fManagerPanel = itemBrowserPanel;
		fHostingFrame = hostingFrame;
		fSelectionChangeListener = new SelectionChangeListener();
		getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
		fTornDown = false;

		initialize();
	}

	/**
	 * The order of the add calls fixes the left-to-right order of the menus on the bar.
	 */
	public void initialize()
	{
		ThornhillUserInterface ui = getThornhillUserInterface();

		// A second services object with its own new ExtendedActionMonitor but the same selection
		// and text-edit brokers; it is handed only to the JHotDraw menu builder.
		IGenericServices overriddenServices = new OverriddenGenericServices(getGenericServices(),
						new ExtendedActionMonitor(getStringLocalizer()),
						getGenericServices().IGenericServices_getSelectionBroker(),
						getGenericServices().IGenericServices_getTextEditActionBroker());

		// Created before the menus because the Viewer menu here, and the Properties menu on each
		// selection change, are filled by this builder.
		fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(overriddenServices, getThornhillUserInterface(), null, this, null,
						fManagerPanel.getFigureLinksMenuBuilder());

		fConsoleMenu = ui.createConsoleMenu(getGenericServices(), fHostingFrame);
		add(fConsoleMenu);

		fEditMenu = ui.createEditMenu(getGenericServices());
		add(fEditMenu);

		fServerMenu = ui.getServerUI().createMMEditorServerMenu(ui.getThornhillWindowBroker(), this, getGenericServices());
		add(fServerMenu);

		// initPoliciesMenu creates fElementsMenu, so it must run before the mnemonic and add calls
		// that follow.
		initPoliciesMenu(getActionMonitor());
		WilyUIUtilities.setLocalizedMnemonic(fElementsMenu, "Elements_Menu_Name_Mnemonic", getStringLocalizer());
		add(fElementsMenu);

		// Created empty; setContextualCommandsFromSelection clears and fills it.
		fPropertiesMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Properties_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(fPropertiesMenu, "Properties_Menu_Name_Mnemonic", getStringLocalizer());
		add(fPropertiesMenu);

		String viewer_menu_name = getStringLocalizer().IStringLocalizer_getLocalizedString("Viewer_Menu_Name");
		fViewerMenu = new ExtendedJMenu(viewer_menu_name, false);
		WilyUIUtilities.setLocalizedMnemonic(fViewerMenu, "Viewer_Menu_Name_Mnemonic", getStringLocalizer());
		fJHotDrawMenuBuilder.addViewerMenuActions(fViewerMenu, true);
		add(fViewerMenu);

		fHelpMenu = ui.createHelpMenu(fHostingFrame);
		add(fHelpMenu);

		// The listener only reacts to later changes, so the contextual Elements items and the
		// Properties menu are filled here for whatever is already selected.
		setContextualCommandsFromSelection(getSelectionBroker().getCurrentSelection());
	}

	public void tearDownItemBrowserMenuBar()
	{
		// Must run on the Swing event thread.
		SwingAssertion.assertSwingSafe();
		if (isTornDown())
			return;

		// The listener is removed first so that no selection change reaches
		// setContextualCommandsFromSelection after the menus and panel are nulled.
		getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);

		fGenericServices = null;
		fThornhillUI = null;
		fManagerPanel = null;
		fHostingFrame = null;

		// Each menu, including the two Elements submenus, is torn down on its own before its field
		// is cleared.
		fElementsMenu.tearDownExtendedJMenu();
		fElementsMenu = null;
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
		fNewAlertActionMenu.tearDownExtendedJMenu();
		fNewAlertActionMenu = null;
		fNewAlertMenu.tearDownExtendedJMenu();
		fNewAlertMenu = null;

		fSelectionChangeListener = null;

		fJHotDrawMenuBuilder.teardown();
		fJHotDrawMenuBuilder = null;

		fTornDown = true;
	}

	private boolean isTornDown()
	{
		return fTornDown;
	}

	private ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUI;
	}

	private IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	/**
	 * This getter and the two below reach through fGenericServices, so they work only until
	 * teardown.
	 */
	private IStringLocalizer getStringLocalizer()
	{
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	private ExtendedActionMonitor getActionMonitor()
	{
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}

	private SelectionBroker getSelectionBroker()
	{
		return getGenericServices().IGenericServices_getSelectionBroker();
	}

	/**
	 * Observer for remote creation commands. It shows a wait cursor before the command runs. When
	 * the result arrives, it restores the default cursor on the event thread and passes the result
	 * to the panel's wait-and-select action so that the new construct gets selected. A failure of
	 * that action is reported as an error with this menu bar as the parent.
	 */
	private class NoticeAndSelectNewConstruct extends AErrorReportingRemoteCommandObserver
	{
		public NoticeAndSelectNewConstruct(ThornhillUserInterface ui, java.awt.Component component)
		{
			super(ui, component);
		}

		public void noticeAboutToExecute()
		{
			setCursorSafe(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}

		public void noticeCommandResult(Object commandResult)
		{
			// Captured by the Runnable below; the cursor and action work is posted with
			// invokeLater so that it runs on the Swing event thread.
			final Object result = commandResult;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getComponent().setCursor(java.awt.Cursor.getDefaultCursor());
					IExtendedAction waitAndSelectRConstructAction = fManagerPanel.getWaitAndSelectRConstructAction();
					try
					{
						// The command result becomes the action's consumable, and the action is
						// then triggered with a null argument.
						waitAndSelectRConstructAction.IExtendedAction_setConsumable(result);
						waitAndSelectRConstructAction.IExtendedAction_triggerAction(null);
					} catch (ExtendedActionException e)
					{
						getThornhillUserInterface().reportError2(getGenericServices(), ManagerMenuBar.this,
								e.getEntireUserMessage(getStringLocalizer()));
					}
				}
			});
		}
	}

	/**
	 * sets up the menu for selecting new items to create
	 */
	public void initPoliciesMenu(ExtendedActionMonitor actionMonitor)
	{
		// Creation items get selection in one of two ways. Some are wrapped by
		// addSelectItemAction: alert actions, simple alert, calculator, SNMP collection and
		// management module. Others pass creationObserver and select from the remote result:
		// summary alert, downtime, dashboard, metric grouping and bundled contributors.
		IStringLocalizer local = getStringLocalizer();
		// One observer instance is shared by every creation action that accepts an observer.
		ARemoteCommandObserver creationObserver = new NoticeAndSelectNewConstruct(getThornhillUserInterface(), ManagerMenuBar.this);

		fElementsMenu = new ExtendedActionAwareMenu(local.IStringLocalizer_getLocalizedString("Elements_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(fElementsMenu, "Elements_Menu_Name_Mnemonic", local);

		// Create alert action section
		fNewAlertActionMenu = new ExtendedJMenu(
						local.IStringLocalizer_getFormattedLocalizedString(
										"New_Item_Command",
										new Object[] { getThornhillUserInterface().getItemTypeName(AlertActionItemType.kAlertActionItemType) }));
		IExtendedAction[] alertActionCreators = getThornhillUserInterface().getAlertActionUI().getPromptAndCreateNewAlertActionActionArray(
						fHostingFrame);
		// There must be at least one alert action creator, so the submenu is never empty.
		Assertion.wilyAssert(alertActionCreators.length != 0);
		for (int x = 0; x < alertActionCreators.length; x++)
		{
			IExtendedAction action = addSelectItemAction(alertActionCreators[x]);
			fNewAlertActionMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		}
		fElementsMenu.add(fNewAlertActionMenu);
		// The mnemonic goes on the last component just added, here the alert action submenu; the
		// same pattern follows each later add.
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"Alarm_Mnemonic", local);

		fNewAlertMenu = new ExtendedJMenu(
						local.IStringLocalizer_getFormattedLocalizedString(
										"New_Item_Command",
										new Object[] { getThornhillUserInterface().getItemTypeName(AlertItemType.kAlertItemType) }));

		IExtendedAction action = getThornhillUserInterface().getAlertUI().getPromptAndCreateNewConstructAction(fHostingFrame,
						SimpleAlertItemType.kSimpleAlertItemType);
		action = addSelectItemAction(action);
		fNewAlertMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fNewAlertMenu.getMenuComponent(fNewAlertMenu.getMenuComponentCount() - 1), "Simple_Alert_Mnemonic",
						local);
		
		// Unlike the simple alert item above, this action is not wrapped; its new construct is
		// selected through creationObserver.
		action = getThornhillUserInterface().getAlertUI().getPromptAndCreateNewConstructAction(fHostingFrame,
						SummaryAlertItemType.kSummaryAlertItemType, creationObserver);
		fNewAlertMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fNewAlertMenu.getMenuComponent(fNewAlertMenu.getMenuComponentCount() - 1), "Summary_Alert_Mnemonic",
						local);

		fElementsMenu.add(fNewAlertMenu);
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1), "Alert_Mnemonic",
						local);

		action = getThornhillUserInterface().getAlertDowntimeUI().getPromptAndCreateNewConstructAction(fHostingFrame, creationObserver);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"Alert_Downtime_Schedule_Mnemonic", local);

		action = getThornhillUserInterface().getCalculatorUI().getPromptAndCreateNewConstructAction(fHostingFrame,
						CalculatorItemType.kCalculatorItemType);
		action = addSelectItemAction(action);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"Calculator_Mnemonic", local);
		
		action = getThornhillUserInterface().getDashboardUI().getPromptAndCreateNewConstructAction(fHostingFrame, creationObserver);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"Dashboard_Mnemonic", local);
		
		action = getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateNewConstructAction(fHostingFrame, creationObserver);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"MetricGrouping_Mnemonic", local);
		
		//add bundled components
		for (ABundledConstructContributor extension : getThornhillUserInterface().getUIContributors()) {
			action = extension.getManagerUI().getPromptAndCreateNewConstructAction(fHostingFrame, creationObserver);
			fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		}
		
		// Applies to whatever item is last after the loop: the last contributor's item, or the
		// metric grouping item when there are no contributors.
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"ReportTemplate_Mnemonic", local);

		action = getThornhillUserInterface().getSnmpCollectionUI().getPromptAndCreateNewConstructAction(fHostingFrame,
									SnmpCollectionItemType.kSnmpCollectionItemType);
		action = addSelectItemAction(action);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"SnmpCollection_Mnemonic", local);
		
		// The separator sets the management module item apart from the other creators, and it
		// counts toward the fixed item count.
		fElementsMenu.addSeparator();
		action = getThornhillUserInterface().getBundleUI().getPromptAndCreateNewConstructAction(fHostingFrame,
				ManagementModuleItemType.kManagementModuleItemType);
		action = addSelectItemAction(action);
		fElementsMenu.add(WilyUIUtilities.makeMonitoredReportingAction(action, getGenericServices(), ManagerMenuBar.this));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fElementsMenu.getMenuComponent(fElementsMenu.getMenuComponentCount() - 1),
						"Bundle_Mnemonic", local);

		// getItemCount counts submenus and separators too; with two contributors the fixed block
		// is two submenus, downtime, calculator, dashboard, metric grouping, two contributor
		// items, SNMP, separator and management module, which is 11.
		fPoliciesMenuNonContextItemsCount = fElementsMenu.getItemCount();
	}

	/**
	 * <p>
	 * Called when selection changes to sync menu items that can be taken on the current selection.
	 * </p>
	 */
	private void setContextualCommandsFromSelection(Selection selection)
	{
		// Must run on the Swing event thread.
		SwingAssertion.assertSwingSafe(this);

		// Removing at the same index until the count drops trims everything after the fixed block;
		// for example, with a count of 11 and 14 items, index 11 is removed three times.
		while (fElementsMenu.getItemCount() > fPoliciesMenuNonContextItemsCount)
			fElementsMenu.remove(fPoliciesMenuNonContextItemsCount);

		// Passed to the item builder for the contextual commands it adds.
		IExtendedAction autoSelectAction = fManagerPanel.getWaitAndSelectRConstructAction();
		ThornhillItemMenuBuilder.addEnabledActionsToMenuFromSelection(getGenericServices(), this, fElementsMenu, selection, true, autoSelectAction,
						getThornhillUserInterface());

		// The Properties menu is rebuilt from scratch on each selection change.
		fPropertiesMenu.removeAll();
		fJHotDrawMenuBuilder.addDataViewingWidgetChangingActions(fPropertiesMenu, true);

		autoSelectAction.IExtendedAction_tearDown(); // This simply cleans up the auto select action which is no longer needed.

		// Menu contents changed, so layout and painting are refreshed.
		revalidate();
		repaint();
	}

	/**
	 * Creates a CompoundExtendedAction with the itemCreationAction as the first component followed by the panel's wait-and-select action.
	 * */
	private IExtendedAction addSelectItemAction(IExtendedAction itemCreationAction)
	{
		// The compound takes the creation action's name so that the menu item shows the same text.
		// The creation action runs first, then the panel's wait-and-select action.
		CompoundExtendedAction createAndSelectItemAction = new CompoundExtendedAction(itemCreationAction.IExtendedAction_getName());
		createAndSelectItemAction.addExtendedAction(itemCreationAction);
		createAndSelectItemAction.addExtendedAction(fManagerPanel.getWaitAndSelectRConstructAction());

		return createAndSelectItemAction;
	}

	/**
	 * Forwards each selection change to setContextualCommandsFromSelection with the event's
	 * current selection.
	 */
	private class SelectionChangeListener
		extends ANonVetoingSelectionChangeListener
	{
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent)
		{
			setContextualCommandsFromSelection(selectionChangedEvent.getCurrentSelection());
		}
	}
}
