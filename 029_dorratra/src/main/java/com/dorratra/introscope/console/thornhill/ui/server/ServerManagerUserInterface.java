/*
 * Provides the server-related console UI: the Server menus for two windows and the actions that
 * shut the server down. The shutdown command in the MM editor menu is a compound action built in
 * this order: a permission check for the shutdown activity, then a prompt that cancels itself when
 * the window broker says it is not safe to exit. Next comes a confirmation dialog wrapping a
 * shutdown action, and last an empty action whose enabled flag comes from a preference. Each
 * ShutDownServerAction registers a connection listener when built and removes it in doTearDown, so
 * its enabled state follows login and disconnect. The shutdown itself is a call on the
 * NexusManager.
 */
package com.dorratra.introscope.console.thornhill.ui.server;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ADestructiveExtendedAction;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.SimpleCompoundConfirmationAction;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class ServerManagerUserInterface extends AManagerUserInterface {
  /**
   * Console UI passed to the constructor; the permission check and PromptAction reach the
   * NexusManager and window broker through it.
   */
  private ThornhillUserInterface fThornhillUI;

  public ServerManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, NexusManager nexusManager) {
    super(genericServices, userInterface, nexusManager);
    this.fThornhillUI= userInterface;
  }

  /**
   * Each call builds a new action that registers its own connection listener, which stays
   * registered until that action is torn down.
   */
  public IExtendedAction getShutDownServerAction() {
    return new ShutDownServerAction();
  }

  public IExtendedAction getConfirmingShutDownServerAction(Component parentComponent) {
    IStringLocalizer local= this.getStringLocalizer();

    String message= local.IStringLocalizer_getLocalizedString("Confirm_Shut_Down_Server_Message"); //$NON-NLS-1$
    String title= local.IStringLocalizer_getLocalizedString("Confirm_Shut_Down_Server_Dialog_Title"); //$NON-NLS-1$
    String yes= local.IStringLocalizer_getLocalizedString("Confirm_Yes"); //$NON-NLS-1$
    String no= local.IStringLocalizer_getLocalizedString("Confirm_No"); //$NON-NLS-1$
    String[] options= {yes, no};
    // The "no" option is passed as the default choice, and the dialog wraps a new
    // ShutDownServerAction.
    return new SimpleCompoundConfirmationAction(this.getGenericServices(), parentComponent, message, title, 
        3, WilyUIUtilities.getStandardWarningIcon(), options, no, new ShutDownServerAction(), 
        2);

  }

  /**
   * Failures propagate to ShutDownServerAction.doTriggerAction, which turns them into an
   * ExtendedActionException.
   */
  private void shutDownServer() throws ServerNotAvailableException, ESEPermissionException {
    this.getThornhillUserInterface().getNexusUI().getNexusManager().shutdownServer();
  }

  public ExtendedJMenu createInvestigatorServerMenu(ThornhillWindowBroker windowBroker, JComponent parentComponent,
      IExtendedAction selectItemAction, IGenericServices genericServices) {
    ExtendedJMenu serverMenu= new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Server_Menu_Name"), 
        false); //$NON-NLS-1$
    WilyUIUtilities.setLocalizedMnemonic(serverMenu, "Server_Menu_Name_Mnemonic", this.getStringLocalizer()); //$NON-NLS-1$
    // The historical-agent mount action is wrapped as a monitored reporting action before being
    // added; the returned item then gets its mnemonic.
    JMenuItem mountAgentItem= serverMenu.add(WilyUIUtilities.makeMonitoredReportingAction(this.getThornhillUserInterface().getAgentUI().getPromptAndMountHistoricalAgentAction(
        parentComponent, selectItemAction), genericServices, parentComponent));
    WilyUIUtilities.setLocalizedMnemonic(mountAgentItem, "Mount_Historical_Process_Command_Mnemonic", this.getStringLocalizer()); //$NON-NLS-1$      
    return serverMenu;

  }

  public ExtendedJMenu createMMEditorServerMenu(ThornhillWindowBroker windowBroker, JComponent parentComponent, IGenericServices genericServices) {
    ExtendedJMenu serverMenu= new ExtendedActionAwareMenu(this.getStringLocalizer().IStringLocalizer_getLocalizedString("Server_Menu_Name"), 
        false); //$NON-NLS-1$
    WilyUIUtilities.setLocalizedMnemonic(serverMenu, "Server_Menu_Name_Mnemonic", this.getStringLocalizer()); //$NON-NLS-1$

    JMenuItem publicMIBMenuItem= serverMenu.add(WilyUIUtilities.makeMonitoredReportingAction(this.getThornhillUserInterface().getThornhillWindowBroker().getShowPublishMibWindowAction(), 
        genericServices, parentComponent));
    WilyUIUtilities.setLocalizedMnemonic(publicMIBMenuItem, "Publish_Mib_Command_Mnemonic", this.getStringLocalizer()); //$NON-NLS-1$

    serverMenu.addSeparator();

    String shutdownName= this.getStringLocalizer().IStringLocalizer_getLocalizedString("Shut_Down_Server_Command"); //$NON-NLS-1$
    // The members run in the order they are added: permission check, unsaved-state prompt,
    // confirmed shutdown, interactive-mode flag.
    CompoundExtendedAction theAction= new CompoundExtendedAction(shutdownName);
    Activity shutdownActivity= new Activity(Activity.kShutdown, this);
    
    EnforcePermissionsAction epa= new EnforcePermissionsAction(ServerResource.kServerResource, shutdownActivity, this.fThornhillUI.getAllManagersHandle().getNexusManager());
    theAction.addExtendedAction(epa);
    PromptAction promptAction = new PromptAction();
    theAction.addExtendedAction(promptAction);
    theAction.addExtendedAction(WilyUIUtilities.makeMonitoredReportingAction(this.getConfirmingShutDownServerAction(parentComponent), 
        genericServices, parentComponent));
    // Inverted: when the preference reports true, the EnforceInteractiveModeAction is created
    // disabled.
    boolean isEnabled = !this.getThornhillUserInterface().getAllManagersHandle().getPreferencesManager().isDisableWorkstationShutdownAvailable();
    theAction.addExtendedAction(new EnforceInteractiveModeAction(isEnabled));
    getModuleFeedback().debug(Messages.getString("ServerManagerUserInterface.InteractiveModeActionMessage_Log", Boolean.valueOf(isEnabled)));
    serverMenu.add(theAction);
    // The compound action was the last item added, so it is fetched at index count-1 to set its
    // mnemonic. Adding an item after it would move the mnemonic.
    WilyUIUtilities.setLocalizedMnemonic((JMenuItem) serverMenu.getMenuComponent(serverMenu.getMenuComponentCount() - 1), "Shut_Down_Server_Command_Mnemonic", this.getStringLocalizer()); //$NON-NLS-1$

    return serverMenu;
  }
  
  /**
   * Triggering does nothing; its only effect within the compound action is its enabled flag.
   */
  private class EnforceInteractiveModeAction extends AOneWayExtendedAction{

    private static final long serialVersionUID= -6728655087923983185L;

    public EnforceInteractiveModeAction(boolean interactiveModeEnabled) {
      setEnabled(interactiveModeEnabled);
    }
    

    public void doTriggerAction(ActionEvent e) throws ExtendedActionException {
     
    }
    
  }
  
  private class PromptAction extends AOneWayExtendedAction {

    private static final long serialVersionUID= 7928149360143090479L;

    public PromptAction() {
      super();
    }

    /** 
     * Cancels the action when the window broker reports that it is not
     * safe to exit.
     */
    public void doTriggerAction(ActionEvent e) throws ExtendedActionException {
      // The broker's answer replaces the initial true, so a false answer marks this step
      // cancelled.
      boolean state = true;
      state = fThornhillUI.getThornhillWindowBroker().isSafeToExit();

      if(state == false) { //aka dirty
        this.setCancelled(true);
      }

    }
  }

  @Override
  protected IStringLocalizer getStringLocalizer(){
    return super.getStringLocalizer();
  }
  private class ShutDownServerAction extends ADestructiveExtendedAction {

    private static final long serialVersionUID= -6059611333055626180L;

    private MyLoginHandler fMyLoginHandler;

    /**
     * Keeps a listener that enables the action on session creation and disables it on disconnect.
     */
    ShutDownServerAction() {
      super(ServerManagerUserInterface.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Shut_Down_Server_Command")); //$NON-NLS-1$
      fMyLoginHandler= new MyLoginHandler();
      ServerManagerUserInterface.this.getConsole().getAllManagersHandle().getNexusManager().addConnectionListener(fMyLoginHandler);
      // The listener reports only later changes, so the starting state is taken from isLoggedIn()
      // now.
      this.setEnabled(this.computeEnableState());
    }

    public void doTearDown() {
      // Removing the listener stops the NexusManager from keeping a reference to this torn-down
      // action.
      ServerManagerUserInterface.this.getConsole().getAllManagersHandle().getNexusManager().removeConnectionListener(fMyLoginHandler);
      super.doTearDown();
    }

    public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
      try {
        shutDownServer();
      } catch (Exception e) {
        // Every exception, checked or not, is converted using the outer localizer so the action
        // framework receives a localized failure.
        throwExtendedActionExceptionFromGenericException(ServerManagerUserInterface.this.getStringLocalizer(), e);
      }
    }

    boolean computeEnableState() {
      return ServerManagerUserInterface.this.getThornhillUserInterface().getAllManagersHandle().getNexusManager().isLoggedIn();
    }

    private class MyLoginHandler extends AConnectionListener {
      public void disconnected() {
        ShutDownServerAction.this.setEnabled(false);
      }

      public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
        ShutDownServerAction.this.setEnabled(true);
      }
    }

  }

}
