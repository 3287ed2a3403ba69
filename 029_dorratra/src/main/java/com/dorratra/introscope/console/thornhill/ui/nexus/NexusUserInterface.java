/*
 * Manages the nexus connection: the constructor registers a LoginHandler with the NexusManager.
 * When a session is created, the handler registers a ConnectionListener with the console service,
 * and the listener's closing callback logs out. The class also opens login dialogs and builds a
 * confirming logout action. When that action runs, LogoutAction logs out only if the window broker
 * reports it is safe. Each logout saves the broker's window state first and then calls
 * NexusManager.logout.
 */
package com.dorratra.introscope.console.thornhill.ui.nexus;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.spec.server.beans.console.ConsoleEventNotification;
import com.dorratra.introscope.spec.server.beans.console.IConsoleEventNotification;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ADestructiveExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.SimpleCompoundConfirmationAction;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class NexusUserInterface extends AManagerUserInterface {
	
  private ThornhillUserInterface fThornhillUI;
  /**
   * Registered once as a connection listener so session creation triggers the console-event
   * registration.
   */
  private LoginHandler fLoginHandler;
  
  public NexusUserInterface(IGenericServices genericServices, ThornhillUserInterface thornhillUI, NexusManager nexusManager) {
    super( genericServices, thornhillUI, nexusManager );
    fThornhillUI = thornhillUI;
    fLoginHandler = new LoginHandler();
    getNexusManager().addConnectionListener(fLoginHandler);
  }
  
  public ThornhillUserInterface getThornhillUI() {
    return fThornhillUI;
  }
  
  public NexusManager getNexusManager() {
    return (NexusManager)getThornhillConsoleManager();
  }

  public NexusLoginDialog getLoginWindow(NexusLocator nexusLocator) {
    return new NexusLoginDialog(getGenericServices(), nexusLocator, this,
        getNexusManager().getPreferences());
  }
  
  class LogoutAction extends ADestructiveExtendedAction {

    private static final long serialVersionUID = 3273585383787906805L;

    LoginHandler fLoginHandler;

    /**
     * Inner class, so it reaches the outer UI's broker, localizer and logout.
     */
    LogoutAction() {
      super(getStringLocalizer().IStringLocalizer_getLocalizedString("Logout_Command")); //$NON-NLS-1$
    }

    public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
      ThornhillWindowBroker twb = fThornhillUI.getThornhillWindowBroker();
      Assertion.wilyAssert(twb != null);
      // When the broker reports open work that blocks logout, the action is marked cancelled
      // rather than logging out.
      if (twb.isSafeToLogout()) {
        try {
          logout();
        } catch (Exception e) {

          // Any logout failure is rethrown as an ExtendedActionException built with the outer
          // localizer.
          throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
        }
      } 
      else {
        setCancelled(true); 
      }
    }
  }

  private void logout() {
    // Window state is saved before the manager logs out, while the broker still has its windows.
    getThornhillUserInterface().getThornhillWindowBroker().saveState();
    getNexusManager().logout();
  }
  
  protected IStringLocalizer getStringLocalizer() {
    return super.getStringLocalizer();
  }

  private class LoginHandler extends AConnectionListener {
    public LoginHandler() {
    }

    /**
     * Each new session gets its own console-event registration on that session's PostOffice.
     */
    public void sessionCreated(PostOffice po, SessionToken token) {
        startConnectionQuery(po, token);
    }
    
    public void disconnected() {
      //connection closed notice is instead noticed via events from the Enterprise Manager.
    }
  }
  /* 
   *@param domain PostOffice used to look up the console service
   * 
   */
  public void startConnectionQuery(PostOffice domain, SessionToken token) {
	  // Looks up the console service on the given PostOffice; the registration below sends the
	  // token and a callback bound to the same PostOffice.
	  final IConsoleService     consoleService =
	    									   MessageServiceFactory.getServiceSafe( domain, 
	    							   				   					   			     IConsoleService.class);

	  final IConsoleEventNotification    cellCallback = new ConnectionListener();
	  
	  final ConsoleEventNotification consoleCallbackReg = new ConsoleEventNotification( domain, cellCallback);
	  
	  try { 
		  //Register for console events.
		  consoleService.registerConsoleAndGetEvents(token, consoleCallbackReg); 
	  } 
  	  catch (ConnectionException e) { 
  		  // Failures are only logged at debug level, so no closing notice will arrive for this
  		  // session and no automatic logout follows.
  		  getModuleFeedback().debug( e );
	  } 
  	  catch (IllegalSessionException e) { 
  		getModuleFeedback().debug( e );
	  }

  }
  /*
   *  Logs out when the server connection is closing.
   */

  private class ConnectionListener implements IConsoleEventNotification {
	  private ConnectionListener() {
	  }

	  //Ignore all events
	  public void handleEvents(ESEEvent[] aEvents) throws ConnectionException {}

	  /**
	   * Server-announced closing is the signal for logout; disconnected in LoginHandler
	   * deliberately does nothing.
	   */
	  public void closing() throws ConnectionException {
		  noticeConnectionClosed();
	  }

  }

  /**
   * Logs out without the broker safety check or state save that LogoutAction performs.
   */
  public void noticeConnectionClosed() {
    getNexusManager().logout();
  }
  
  public IExtendedAction getConfirmingLogoutAction(Component parentComponent) {
    IStringLocalizer local = getStringLocalizer();
    String message = local.IStringLocalizer_getLocalizedString("Confirm_Logout_Message");         //$NON-NLS-1$
    String title = local.IStringLocalizer_getLocalizedString("Confirm_Logout_Dialog_Title");      //$NON-NLS-1$
    String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");                        //$NON-NLS-1$
    String no = local.IStringLocalizer_getLocalizedString("Confirm_No");                          //$NON-NLS-1$
    String[] options = new String[] { yes, no };
    // The LogoutAction is handed to the confirmation action, so the broker check and logout follow
    // the user's answer in the Yes/No dialog.
    return (IExtendedAction)new SimpleCompoundConfirmationAction(getGenericServices(), parentComponent,message,
                                    title,
                                    3,
                                    null,  // no icon
                                    options, options[1],   /*Make 'No' the default selection */
                                    new LogoutAction());

  }



}
