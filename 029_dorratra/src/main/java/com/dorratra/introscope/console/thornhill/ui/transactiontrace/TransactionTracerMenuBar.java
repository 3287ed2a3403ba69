/*
 * Builds the menu bar for a transaction-trace window and keeps its Links submenu in step with the
 * current selection. The constructor stores the services, UI, actions and hosting frame, then
 * calls initialize, which adds the console, edit, trace, properties and help menus in that order.
 * Last, it registers a selection listener that rebuilds the Links submenu, found under Properties,
 * with link actions for each new selection. tearDown removes that listener, tears the menus down
 * and empties the bar.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksHelper;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.EditJMenu;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

class TransactionTracerMenuBar extends JMenuBar {

    private static final long serialVersionUID = -2511426254951148055L;

    private ExtendedJFrame fHostingFrame;

    private TransactionTracerUserInterface fTransactionTracerUI;

    private IGenericServices fGenericServices;

    private TransactionTraceSessionActions fSessionActions;

    /**
     * May be null; when it is, createTraceMenu leaves out the stop, reset and show-agents items
     * and the separators that follow them.
     */
    private TransactionTraceControllerActions fControllerActions;

    private ExtendedJMenu fConsoleMenu;
    private ExtendedJMenu fTraceMenu;

    private ExtendedJMenu fPropertiesMenu;

    private ExtendedJMenu fHelpMenu;

    /**
     * Not created in initialize but inside createPropertiesMenu, so it exists only once that call
     * has run; selectionChanged empties and refills it.
     */
    private ExtendedJMenu fLinksMenu;

    private ExtendedJMenu fEditMenu;

    /**
     * Kept so tearDown can remove this same instance from the selection broker.
     */
    private ISelectionChangeListener fLinksMenuSelectionListener;

    /**
     * Added to the trace menu disabled; nothing in this class enables it, and
     * getTransactionFilterMenuItem hands it out.
     */
    private JCheckBoxMenuItem fTransactionFilterMenuItem;

    public TransactionTracerMenuBar(IGenericServices genericServices, TransactionTracerUserInterface transactionTracerUI,
            TransactionTraceSessionActions sessionActions, TransactionTraceControllerActions controllerActions, ExtendedJFrame hostingFrame) {
        fTransactionTracerUI = transactionTracerUI;

        fGenericServices = genericServices;

        fSessionActions = sessionActions;

        fControllerActions = controllerActions;

        fHostingFrame = hostingFrame;

        // initialize runs last because createTraceMenu reads fControllerActions and
        // fSessionActions, and the menus need fGenericServices and fHostingFrame.
        initialize();
    }

    private void initialize() {
        ThornhillUserInterface thornhillUI = getThornhillUserInterface();
        
        fConsoleMenu = thornhillUI.createConsoleMenu(fGenericServices, fHostingFrame);
        add(fConsoleMenu);
     
        fEditMenu = new EditJMenu(fGenericServices);
        // Disable the select all menu item.
        ((EditJMenu) fEditMenu).getSelectAllAction().setEnabled(false);
        add(fEditMenu);

        fTraceMenu = createTraceMenu();
        add(fTraceMenu);
        
        fPropertiesMenu = createPropertiesMenu();
        add(fPropertiesMenu);

        fHelpMenu = thornhillUI.createHelpMenu(fHostingFrame);
        add(fHelpMenu);
        
        // Registered only after createPropertiesMenu has set fLinksMenu, so a selection event
        // never reaches selectionChanged while fLinksMenu is null.
        fLinksMenuSelectionListener = new LinksMenuSelectionListener();
        fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fLinksMenuSelectionListener);
    }

    
    /**
     * The listener is removed first, so no selection event can refill the Links menu while it is
     * being torn down. Console, trace and help menus are torn down with true and their fields
     * nulled. Properties, links and edit menus use the no-argument form and keep their fields.
     */
    public void tearDown() {
        fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fLinksMenuSelectionListener);
        fLinksMenuSelectionListener = null;
        
        fConsoleMenu.tearDownExtendedJMenu(true);
        fConsoleMenu = null;
        
        fTraceMenu.tearDownExtendedJMenu(true);
        fTraceMenu = null;
        
        fHelpMenu.tearDownExtendedJMenu(true);
        fHelpMenu = null;
        
        fPropertiesMenu.tearDownExtendedJMenu();
        fLinksMenu.tearDownExtendedJMenu();
        fEditMenu.tearDownExtendedJMenu();
     
        fSessionActions = null;
        fControllerActions = null;
        fHostingFrame = null;
        // Drops every top-level menu from this bar after each has been torn down.
        removeAll();
    }

    private ThornhillUserInterface getThornhillUserInterface() {
        return fTransactionTracerUI.getThornhillUserInterface();
    }
    
    private String getLocalizedString(String key) {
        return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
    }

    private ExtendedJMenu createPropertiesMenu() {
        ExtendedJMenu retMenu = new ExtendedActionAwareMenu(getLocalizedString("Properties_Menu_Name"), false);
        WilyUIUtilities.setLocalizedMnemonic(retMenu, "Properties_Menu_Name_Mnemonic", fGenericServices.IGenericServices_getStringLocalizer());
        fLinksMenu = new ExtendedJMenu(getLocalizedString("LinksMenuItemName"));
        retMenu.add(fLinksMenu);
        return retMenu;
    }

    private ExtendedJMenu createTraceMenu() {
        ExtendedJMenu retMenu = new ExtendedActionAwareMenu(getLocalizedString("ITTTraceMenuTitle"), false);
        WilyUIUtilities.setLocalizedMnemonic(retMenu, "ITTTraceMenuMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
        
        if (fControllerActions != null) {
            // add trace control stuff
            retMenu.add(fControllerActions.getStopAction());
            // add appends the new item at the end, so index getMenuComponentCount() - 1 picks it
            // out. For example, after stop is added to an empty menu the count is 1 and index 0 is
            // the stop item.
            WilyUIUtilities.setLocalizedMnemonic((JMenuItem)retMenu.getMenuComponent(retMenu.getMenuComponentCount() - 1), "ITTStopSessionActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());

            retMenu.add(fControllerActions.getResetAction());
            WilyUIUtilities.setLocalizedMnemonic((JMenuItem)retMenu.getMenuComponent(retMenu.getMenuComponentCount() - 1), "ITTResetSessionActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
            retMenu.addSeparator();

            retMenu.add(fControllerActions.getShowAgentsAction());
            WilyUIUtilities.setLocalizedMnemonic((JMenuItem)retMenu.getMenuComponent(retMenu.getMenuComponentCount() - 1), "ITTShowAgentsActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
            retMenu.addSeparator();
        }
        
        retMenu.add(fSessionActions.getSaveAsAction());
        WilyUIUtilities.setLocalizedMnemonic((JMenuItem)retMenu.getMenuComponent(retMenu.getMenuComponentCount() - 1), "ITTSaveAsActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
        
        // The export item, and its mnemonic, appear only when the session actions report export as
        // enabled.
        if (fSessionActions.isExportEnabled()) {
            retMenu.add(fSessionActions.getExportAction());
            WilyUIUtilities.setLocalizedMnemonic((JMenuItem)retMenu.getMenuComponent(retMenu.getMenuComponentCount() - 1), "ITTExportActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
        }
        
        retMenu.addSeparator();
        
        // Uses the item that add returns instead of looking it up by index; this item gets both a
        // mnemonic and an accelerator.
        JMenuItem correlatedTransItem = retMenu.add(fSessionActions.getCorrelatedTransactionAction());
        WilyUIUtilities.setLocalizedMnemonic(correlatedTransItem, "ITTCorrelatedEventsActionMnemonic", fGenericServices.IGenericServices_getStringLocalizer());
        WilyUIUtilities.setLocalizedAccelerator(correlatedTransItem, "ITTCorrelatedEventsActionAccelerator", fGenericServices.IGenericServices_getStringLocalizer());

        // Added with no mnemonic or accelerator.
        retMenu.add(fSessionActions.getSimilarTransactionAction());
        retMenu.addSeparator();

        // A check-box item is built around the filter action so the menu shows an on/off state.
        fTransactionFilterMenuItem = new JCheckBoxMenuItem(fSessionActions.getFilterTransactionComponentsAction());
        fTransactionFilterMenuItem.setEnabled(false);

        retMenu.add(fTransactionFilterMenuItem);

        return retMenu;
    }

    private void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
        Selection selection = selectionChangedEvent.getCurrentSelection();
        // Old link actions are cleared first. If the helper returns an empty array, the Links menu
        // stays empty.
        fLinksMenu.removeAll();
        // Passes this menu bar as the component argument, together with the Thornhill UI and the
        // new selection.
        IExtendedAction[] actions = FigureLinksHelper.getRelatedTransactionTracerLinkActions(fTransactionTracerUI.getThornhillUserInterface(), this, selection);
        for (int i = 0; i < actions.length; i++) {
            fLinksMenu.add(actions[i]);
        }
    }

    /**
     * An inner adapter that forwards each broker callback to the enclosing selectionChanged.
     */
    private class LinksMenuSelectionListener extends ANonVetoingSelectionChangeListener {
        public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
            TransactionTracerMenuBar.this.selectionChanged(selectionChangedEvent);
        }
    }

    JCheckBoxMenuItem getTransactionFilterMenuItem() {
        return fTransactionFilterMenuItem;
    }
    
    /**
     * Returns the same select-all action that initialize disabled.
     */
    public IExtendedAction getSelectAllAction() {
        return ((EditJMenu) fEditMenu).getSelectAllAction();
    }
}
