/*
 * Builds the menu bar for the dashboard editor window. The console and help menus come from the
 * user-interface object, while the File, Edit and Properties menus are assembled here from three
 * sources: the window's save actions, the undo and redo actions of the generic services, and a
 * JHotDraw menu builder that shares a figure-links builder. The constructor stores its
 * collaborators and creates both builders before running init, which needs all of them. The Edit
 * menu ends with a compound action that places the dashboard properties dialog between producing
 * and applying the dashboard state. setDomain forwards a new domain to the JHotDraw builder, and
 * tearDownMenuBar releases the menus, that action and both builders.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.util.text.IStringLocalizer;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DashboardEditorMenuBar extends JMenuBar implements KThornhillConsoleStringsKeys,
      KCoreCommonStringsKeys, KSwingPropertyNames, KFigureAttributeConstants, KESEUIConstants

   {

   private static final long serialVersionUID = -8930841764765248368L;

   private IGenericServices fGenericServices;
   private ThornhillUserInterface fThornhillUI;
   private DashboardEditorWindow fDashboardEditorWindow;

   private ExtendedJMenu fConsoleMenu;
   private ExtendedJMenu fFileMenu;
   private ExtendedJMenu fEditMenu;
   private ExtendedJMenu fPropertiesMenu;
   private ExtendedJMenu fHelpMenu;

   /**
    * Kept in a field, unlike the other menu items, so that tearDownMenuBar can tear down the
    * monitored wrapper created in init.
    */
   private IExtendedAction fFullChangeDashboardPropertiesAction;

   private JHotDrawMenuBuilder fJHotDrawMenuBuilder;
   private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

   public DashboardEditorMenuBar(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
         ThornhillDomain thornhillDomain, DashboardEditorWindow dashboardEditorWindow)

      {
      super();

      fThornhillUI = thornhillUI;
      fGenericServices = genericServices;
      fDashboardEditorWindow = dashboardEditorWindow;

      // Created first because the JHotDraw builder below takes it as an argument; both builders
      // work on the editor window's drawing view, so the window must already hold that view.
      fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getDashboardFigureLinksMenuBuilder(getGenericServices(),
            getThornhillUserInterface(), dashboardEditorWindow.getThornhillEditorDrawingView());

      fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(genericServices, thornhillUI, thornhillDomain, this,
            dashboardEditorWindow.getThornhillEditorDrawingView(), fFigureLinksMenuBuilder);
      // Runs last, because init reads the fields set above through the private getters and uses
      // fJHotDrawMenuBuilder.
      init(thornhillUI);
      }

   private void init(ThornhillUserInterface thornhillUI)
      {
      // The console menu is built by the user-interface object for this editor window and sits
      // first on the bar.
      fConsoleMenu = thornhillUI.createConsoleMenu(getGenericServices(), fDashboardEditorWindow);
      add(fConsoleMenu);

      // The File menu is added to the bar before its items; items appended afterwards still show
      // in it.
      fFileMenu = new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "File_Menu_Name"), false);
      WilyUIUtilities.setLocalizedMnemonic(fFileMenu, "File_Menu_Name_Mnemonic", getStringLocalizer());

      add(fFileMenu);

      // Each save action is wrapped by makeReportingAction. The item that the add creates is then
      // fetched as the menu's last component so its mnemonic and accelerator can be set, so that
      // lookup must follow the add directly, before any other item is appended.
      fFileMenu.add(WilyUIUtilities.makeReportingAction(getDashboardEditorWindow().getSaveDashboardAction(),
            getGenericServices(), this));
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fFileMenu.getMenuComponent(fFileMenu.getMenuComponentCount() - 1),
            "Save_Mnemonic", getStringLocalizer());
      WilyUIUtilities.setLocalizedAccelerator((JMenuItem) fFileMenu.getMenuComponent(fFileMenu.getMenuComponentCount() - 1),
            "Save_Accelerator", getStringLocalizer());

      fFileMenu.add(WilyUIUtilities.makeReportingAction(getDashboardEditorWindow().getSaveDashboardAsAction(),
            getGenericServices(), this));
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fFileMenu.getMenuComponent(fFileMenu.getMenuComponentCount() - 1),
            "SaveAs_Mnemonic", getStringLocalizer());

      // SaveAsWithNameChange
      fFileMenu.add(WilyUIUtilities.makeReportingAction(getDashboardEditorWindow().getSaveAndRenameDashboardAction(),
            getGenericServices(), this));
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fFileMenu.getMenuComponent(fFileMenu.getMenuComponentCount() - 1),
            "SaveAndRename_Mnemonic", getStringLocalizer());

      // The Edit menu, unlike File, is filled completely before it is added to the bar below.
      fEditMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Menu_Name"), false);
      WilyUIUtilities.setLocalizedMnemonic(fEditMenu, "Edit_Menu_Name_Mnemonic", getStringLocalizer());

      // Undo and redo are taken from the extended action monitor held by the generic services, not
      // built here.
      fEditMenu.add(getGenericServices().IGenericServices_getExtendedActionMonitor().getUndoAction());
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fEditMenu.getMenuComponent(fEditMenu.getMenuComponentCount() - 1),
            "Undo_Mnemonic", getStringLocalizer());
      WilyUIUtilities.setLocalizedAccelerator((JMenuItem) fEditMenu.getMenuComponent(fEditMenu.getMenuComponentCount() - 1),
            "Undo_Accelerator", getStringLocalizer());

      fEditMenu.add(getGenericServices().IGenericServices_getExtendedActionMonitor().getRedoAction());
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fEditMenu.getMenuComponent(fEditMenu.getMenuComponentCount() - 1),
            "Redo_Mnemonic", getStringLocalizer());
      WilyUIUtilities.setLocalizedAccelerator((JMenuItem) fEditMenu.getMenuComponent(fEditMenu.getMenuComponentCount() - 1),
            "Redo_Accelerator", getStringLocalizer());

      // edit menu
      fJHotDrawMenuBuilder.addEditMenuActions(fEditMenu, true);
      // The three parts are added in this order. The window first produces the current
      // DashboardState. The properties dialog then receives it through setConsumable, which
      // asserts it is a DashboardState, and produces an edited state. Finally the window's change
      // action applies the result.
      String localizedChangeDashboardSizeString = getStringLocalizer().IStringLocalizer_getLocalizedString(
            "ChangeDashboardPropertiesMenuItemName");
      CompoundExtendedAction changeDashboardSizeAction = new CompoundExtendedAction(localizedChangeDashboardSizeString);
      changeDashboardSizeAction.addExtendedAction(getDashboardEditorWindow().createProduceCurrentDashboardPropertiesAction());
      changeDashboardSizeAction.addExtendedAction(DashboardPropertiesDialog.getSetDashboardPropertiesAction(
            getGenericServices(), this, getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardPropertiesDialogTitle"),
            getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardSizeDialogPrompt")));
      changeDashboardSizeAction.addExtendedAction(getDashboardEditorWindow().createChangeDashboardPropertiesAction());
      // Wrapped in a monitored reporting action, where the File items only get a reporting one;
      // the wrapper is kept in a field for teardown.
      fFullChangeDashboardPropertiesAction = WilyUIUtilities.makeMonitoredReportingAction(
            (IExtendedAction) changeDashboardSizeAction, getGenericServices(), this);
      fEditMenu.add(fFullChangeDashboardPropertiesAction);
      WilyUIUtilities.setLocalizedMnemonic((JMenuItem) fEditMenu.getMenuComponent(fEditMenu.getMenuComponentCount() - 1),
            "ChangeDashboardPropertiesMenuItemName_Mnemonic", getStringLocalizer());

      add(fEditMenu);

      fPropertiesMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Properties_Menu_Name"), false);
      WilyUIUtilities.setLocalizedMnemonic(fPropertiesMenu, "Properties_Menu_Name_Mnemonic", getStringLocalizer());
      // The Properties menu holds only the editor-property actions supplied by the JHotDraw
      // builder.
      fJHotDrawMenuBuilder.addEditorPropertiesMenuActions(fPropertiesMenu, true);
      add(fPropertiesMenu);

      // The help menu is built by the user-interface object against this editor window and sits
      // last on the bar.
      fHelpMenu = thornhillUI.createHelpMenu(getDashboardEditorWindow());
      add(fHelpMenu);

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
    * Fetched from the generic services on every call rather than cached in a field.
    */
   private IStringLocalizer getStringLocalizer()
      {
      return getGenericServices().IGenericServices_getStringLocalizer();
      }

   private DashboardEditorWindow getDashboardEditorWindow()
      {
      return fDashboardEditorWindow;
      }

   /**
    * Passes the new domain to the JHotDraw builder only; the menus themselves are not rebuilt.
    */
   public void setDomain(ThornhillDomain thornhillDomain)

      {
      fJHotDrawMenuBuilder.setDomain(thornhillDomain);
      }

   /**
    * Drops the window reference and calls tearDownExtendedJMenu(true) on all five menus, then
    * tears down the properties action and both builders. This must be the last call on the bar,
    * since setDomain afterwards would dereference the nulled builder field.
    */
   public void tearDownMenuBar()
      {
      fDashboardEditorWindow = null;

      fConsoleMenu.tearDownExtendedJMenu(true);
      fFileMenu.tearDownExtendedJMenu(true);
      fEditMenu.tearDownExtendedJMenu(true);
      fPropertiesMenu.tearDownExtendedJMenu(true);
      fHelpMenu.tearDownExtendedJMenu(true);

      fFileMenu = null;
      fEditMenu = null;
      fPropertiesMenu = null;
      fHelpMenu = null;

      fPropertiesMenu = null;
      fFullChangeDashboardPropertiesAction.IExtendedAction_tearDown();
      fFullChangeDashboardPropertiesAction = null;
      fJHotDrawMenuBuilder.teardown();
      fJHotDrawMenuBuilder = null;
      fFigureLinksMenuBuilder.teardown();
      }

   }
