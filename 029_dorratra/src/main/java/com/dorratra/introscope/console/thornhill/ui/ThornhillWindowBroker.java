/*
 * Tracks the console's windows, creates new ones, and tears them down on logout or exit. Each
 * window request wraps a factory in a WindowCreator and goes to ServerAwareWindowDisplayerQueue.
 * While a login is in progress the queue holds requests, then shows them on the Swing thread once
 * the domain manager's rewind completes; requests made while logged out are dropped. A shared
 * WindowListener keeps fManagedWindows ordered most recently activated first, and that list drives
 * the exit checks, state saving and teardown. The connection listener calls handleLogin when a
 * session is created and handleLogout on disconnect, which returns the user to the login window.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ConsoleCommandLine;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AThornhillMetricFacade;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.nexus.ConnectionFailedException;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.ActiveFeedbackWindow;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DashboardEditorWindow;
import com.dorratra.introscope.console.thornhill.ui.debug.DebugFrame;
import com.dorratra.introscope.console.thornhill.ui.help.ThornhillConsoleHelpSystem;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerHistoricalQueryRangeHyperlinkItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerHyperlinkItem;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.console.thornhill.ui.nexus.NexusLoginDialog;
import com.dorratra.introscope.console.thornhill.ui.nexus.NexusUserInterface;
import com.dorratra.introscope.console.thornhill.ui.notify.NotificationMessageFrame;
import com.dorratra.introscope.console.thornhill.ui.prefs.UserPreferencesWindow;
import com.dorratra.introscope.console.thornhill.ui.snmp.PublishMibWindow;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.LiveErrorViewerWindow;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceQueryWindow;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.ApplicationGridTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructCreationModalDialog;
import com.dorratra.introscope.console.thornhill.ui.util.EnforceAnyDomainPermissionsAction;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.SerializationUtils;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.MultiMessageFrame;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.swing.AGenericModalDialog;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.util.BrowserControl;
import com.dorratra.util.ArrayEnumeration;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.locale.LocaleUtils;
import com.dorratra.util.properties.IPropertyEventListener;
import com.dorratra.util.properties.NotifyingIndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 *
 * <p>The ThornhillWindowBroker is responsible for managing all of the windows that
 * a user can bring up (including dialogs initiated from those windows),
 * and also for handling lost session events with the server that cause
 * some or all windows to be torn down.</p>
 *
 */
public class ThornhillWindowBroker implements KWilyUserInterfaceConstants, KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys {

  // Members that are shared with the world
  private IGenericServices fGenericServices;
  /**
   * Shared hub from which the console, the managers and the sub-UIs (nexus, dashboard,
   * preferences, transaction tracer) are read throughout this class.
   */
  private ThornhillUserInterface fThornhillUI;

  /**
   * Console whose command line decides which windows open after login and which nexus the login
   * window targets.
   */
  private ThornhillConsole fConsole;
  // These members are kept locally as convenience shortcuts because we expect to use them a lot
  private NexusUserInterface fNexusUI;
  /**
   * Read once in the constructor to pick up the persistent debug-window flag.
   */
  private PreferencesManager fPreferencesManager;
  // More private members
  private NexusManager fNexusManager;
  /**
   * Non-null only while a login window exists. showLoginWindow returns early when it is set,
   * closeLoginWindow clears it, and the two command-line login methods assert it is null on entry.
   */
  private NexusLoginDialog fLoginWindow;
  /**
   * Created lazily by showUserPreferencesWindow; closeAllWindowsSync tears it down and nulls it,
   * so each session builds its own.
   */
  private UserPreferencesWindow fUserPreferencesWindow;
  /**
   * Created lazily and only closed, not nulled, in closeAllWindowsSync, so later sessions reuse
   * the same instance.
   */
  private PublishMibWindow fPublishMibWindow;
  /**
   * Built lazily by getAlertNotificationFrame and nulled in closeAllWindowsSync, so the next call
   * after a teardown creates a fresh frame.
   */
  private MultiMessageFrame fAlertNotificationFrame;

  /**
   * Gates window creation on login state; every window request in this class goes through it.
   */
  private ServerAwareWindowDisplayerQueue fServerAwareWindowDisplayerQueue;

  /**
   * Front of the list is the most recently opened or activated window. Entries are added by the
   * window listener and removed on close requests, on windowClosed, and all at once in
   * closeAllWindowsSync.
   */
  private final List fManagedWindows;
  /**
   * One listener instance is shared by every managed window, so unmanageWindow can detach it by
   * identity.
   */
  private WindowListener fWindowListener; // Listener for windows firing open/close events
  // Booleans for keeping track of state
  private boolean fFirstLogin;
  /**
   * Set only for the duration of closeAllWindowsSync so close requests made during teardown skip
   * the save-dirty-state prompt.
   */
  private boolean fIsTearingDown;
  /**
   * True only while isSafeToExit polls the windows; the showNew... methods return without showing
   * anything while it is set.
   */
  private boolean fIsAskingSafeToExit;
  /**
   * Read once in the constructor; when true, the debug frame replaces every default or
   * command-line window.
   */
  private boolean fUseDebugWindow;
  /**
   * Null until the first window is staggered; afterwards each staggered window is placed one 15,15
   * step beyond it.
   */
  private Point fLastStaggeredWindowLocation;
  // A ModalStatusDialog is an information-only dialog that disables the
  // application while it's showing.
  private ModalStatusDialog fCurrentModalStatusDialog;
  /**
   * Created lazily by getDummyFrame and used as the owner of ModalStatusDialog.
   */
  private DummyFrame fDummyFrame;

  /**
   * Listener on the transient preference properties; teardown unregisters it and drops the
   * reference.
   */
  private IPropertyEventListener fLoginHandler;

  /**
   * Registered with the NexusManager by the login methods; its two callbacks are what drive
   * handleLogin and handleLogout.
   */
  private final AConnectionListener fListener;
  
  /**
   * Doubles as the first staggered position and the step between staggered windows: 15,15 then
   * 30,30 then 45,45, and back to 15,15 when the next step would not fit.
   */
  private static final Point kStaggeredWindowInitialLocation = new Point(15, 15);
  /**
   * Key prefix passed to every IStateSaver save and restore call, so saved window state and
   * restored window state use the same keys.
   */
  private static final String kWindowStateKeyPrefix = "ThornhillWindowBroker_WindowState";
  

  /**
   * Only caches handles and sets the starting state. The connection listener is not registered
   * here; showLoginWindow, commandLineLogin and commandLineSingleSignOn register it.
   */
  public ThornhillWindowBroker(IGenericServices genericServices, ThornhillUserInterface thornhillUI) {
    super();

    fGenericServices = genericServices;
    fThornhillUI = thornhillUI;
    fConsole = fThornhillUI.getConsole();

    // Get handles to these first two for convenience
    fNexusUI = fThornhillUI.getNexusUI();
    fPreferencesManager = fThornhillUI.getAllManagersHandle().getPreferencesManager();
    fNexusManager = fThornhillUI.getAllManagersHandle().getNexusManager();

    fCurrentModalStatusDialog = null;

    fLastStaggeredWindowLocation = null;

    fFirstLogin = true;
    fIsTearingDown = false;
    fIsAskingSafeToExit = false;
    
    fUseDebugWindow = fPreferencesManager.getPersistentProperties().getBooleanProperty("introscope.workstation.debug.window.enable");

    fServerAwareWindowDisplayerQueue = new ServerAwareWindowDisplayerQueue();

    // Wrapped so single add and remove calls stay atomic, because windows are registered from the
    // Swing thread while other threads may call into the broker.
    fManagedWindows = Collections.synchronizedList(new LinkedList());
    fWindowListener = new WindowManagerListener();
    
    // On disconnect this either exits the process (SCAUTH) or goes back to the login window; on a
    // new session it starts the post-login window sequence.
    fListener = new AConnectionListener(40) {
      private SessionToken session = null;

      // With SCAUTH on, the process always ends with System.exit(1), either after an exit check
      // that the windows accepted or straight away when a window vetoes. Without SCAUTH the user
      // is sent back to the login window.
      public void disconnecting() {
        if (fConsole.getConsoleCommandLine().getSCAuthEnabled()) {
          showSCAuthWarningDisconnect();
          // After SCAUTH disconnection, the look and feel state has been lost so restore it so that subsequent actions or errors will look right
          UIManager.put("MenuUI.sharedActionMap", null);
          // isSafeToExit lets each window save its dirty state first. The finally block makes
          // exit(1) run even when closing the login window or exitAsync throws.
          if (isSafeToExit()) {
            try {
              if (fLoginWindow != null) {
                fLoginWindow.programmaticallyForceClose();
              }
              fThornhillUI.exitAsync();
            } catch (Exception e) {
              getModuleFeedback().error(Messages.getString("TransactionTraceController.TransactionTraceException_Log") + e);
            } finally {
              System.exit(1);
            }
          } else {
            System.exit(1);
          }
        } else {
          // Posted to the Swing thread because handleLogout ends in closeAllWindowsSync, which
          // asserts Swing safety, while this callback may arrive on another thread.
          handleLogoutOnSwingThread();
        }
        session = null;
      }

      // The token is stored before handleLogin so the session is current when the post-login
      // sequence starts.
      public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
        session = sessionToken;
        handleLogin();
      }
    };
  }

  /**
   * Defers handleLogout to the Swing event thread; the caller does not wait for it.
   */
  private void handleLogoutOnSwingThread() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          handleLogout();
        }
      });
  }

  /**
   * Unregisters the login handler from the transient preference properties and clears the field.
   */
  public void teardown () {
    NotifyingIndexedProperties transientProperties = 
      getThornhillUI().getPreferencesUI().getTransientProperties();
   
    transientProperties.removeBroadcastListener(fLoginHandler);
    fLoginHandler = null;
  }
  
  /*
   * true if a console (debug) window is to be displayed upon login instead of the
   * default initial windows.
   * A separate boolean is needed in order to set this value before logging on.
   */
  private boolean useDebugWindow () {
    return fUseDebugWindow;
  }
  
  
  /**
   * In debug mode the debug frame is the only window shown here; showDefaultInitialWindow and the
   * command-line window paths skip their own windows when this flag is set.
   */
  public void finishBootstrap() {
    if (useDebugWindow()) {
      DebugFrame debug =  new DebugFrame(getGenericServices(), getThornhillUI());
      ContainerSupport.packAndShow(debug);
    }
  }

  private IGenericServices getGenericServices() {
    return fGenericServices;
  }

  private IStringLocalizer getStringLocalizer() {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }


  private IModuleFeedbackChannel getModuleFeedback() {
    return getGenericServices().IGenericServices_getModuleFeedback();
  }



  protected ThornhillUserInterface getThornhillUI() {
    return fThornhillUI;
  }


  /**
   * Empty-titled frame with the workstation icon, used as the owner of ModalStatusDialog.
   */
  private class DummyFrame extends ExtendedJFrame {

	private static final long serialVersionUID = 7337710958825254593L;

	public DummyFrame() {
		super(ThornhillWindowBroker.this.getGenericServices(), "", "workstation_window_icon16");
    }
  }
  /**
   * Lazily created on first use and then reused for every modal status dialog.
   */
  public ExtendedJFrame getDummyFrame() {
    if ( fDummyFrame == null ) {
      fDummyFrame = new DummyFrame();
    }
    return fDummyFrame;
  }

  /**
   * Synchronized lazy creation, so concurrent callers share one frame until closeAllWindowsSync
   * nulls it.
   */
  public synchronized MultiMessageFrame getAlertNotificationFrame() {
    if (fAlertNotificationFrame == null) {

    fAlertNotificationFrame = new NotificationMessageFrame(
      getGenericServices(),
      new SimpleLocalizableMessage("AlertNotificationSingularNoun"),
      new SimpleLocalizableMessage("AlertNotificationPluralNoun"),
      100,    new SimpleLocalizableMessage("AlertNotificationWindowMaxNumMessagesExceededMessage"),
      getStringLocalizer().IStringLocalizer_getLocalizedString("AlertNotificationWindowTitle"),
      "workstation_window_icon16",
      getThornhillUI());
      
    }

    return fAlertNotificationFrame;
  }


  /**
   * Single queue instance for the broker's lifetime; its state is reset on logout rather than
   * replaced.
   */
  private ServerAwareWindowDisplayerQueue getDisplayerQueue() {
    return fServerAwareWindowDisplayerQueue;
  }

  /**
   * Shows the login window for the nexus specified in nexusLocator, and
   * notifies the user if the previous connection was lost.
   * <p>
   *
   * @param nexusLocator nexus information specified by user.
   */
  public synchronized void showLoginWindow(NexusLocator nexusLocator) {
    
    // Registered before the early return, so the listener is added on every call, including calls
    // made while a login window is already up.
    fThornhillUI.getAllManagersHandle().getNexusManager().addConnectionListener(fListener);

    // Clears the shared menu action map entry in UIManager, the same reset the SCAUTH disconnect
    // path applies.
    UIManager.put("MenuUI.sharedActionMap", null);

    // A second request while the login window exists does nothing more, so only one login window
    // is shown at a time.
    if (fLoginWindow != null) {
      return;
    }

    fLoginWindow = fNexusUI.getLoginWindow(nexusLocator);
    ContainerSupport.packAndShow(fLoginWindow);

    // The connection-lost warning appears only when this is not the first login and the logout was
    // not requested by the user; the request flag is read and cleared in one call.
    if (fFirstLogin || fNexusManager.checkAndClearIsLogoutRequested()) {
      fFirstLogin = false;
    } else {
      putUpLogoutNotificationDialog();
    }
  }

  /**
   * Retrieves the user information from command line and logs the user in the
   * workstation console.
   * <p>
   *
   * @param nexusLocator nexus information specified by user.
   */
  public synchronized void commandLineLogin(NexusLocator nexusLocator) {
          
    UIManager.put("MenuUI.sharedActionMap", null);

    Assertion.wilyAssert(fLoginWindow == null, Messages.getString("ThornhillWindowBroker.LoginWindowDisplayError_Log"));

    ConsoleCommandLine consoleCommandLine = fThornhillUI.getConsole().getConsoleCommandLine();

    try {
      try {
        fNexusManager.login(nexusLocator, consoleCommandLine.getUsername(), consoleCommandLine.getPassword());
        handleLogin();
      } catch (ConnectionFailedException ex) {
        // Connection failures are rewrapped so both failure kinds share the single handler below.
        throw new LoginFailedException(ex.getLocalizedMessage());
      }
    } catch (LoginFailedException ex) {
      getModuleFeedback().debug(ex);
      // After this assignment a later showLoginWindow returns early and reuses this window.
      fLoginWindow = fNexusUI.getLoginWindow(nexusLocator);
      fLoginWindow.showErrorDialogSync(ex);
      ContainerSupport.packAndShow(fLoginWindow);
    }

    if (fFirstLogin || fNexusManager.checkAndClearIsLogoutRequested()) {
      fFirstLogin = false;
    } else {
      putUpLogoutNotificationDialog();
    }
    
    // Registered after the login attempt, whichever way it went, so later disconnects reach the
    // listener.
    fThornhillUI.getAllManagersHandle().getNexusManager().addConnectionListener(fListener);
  }

  /**
   * Attempts to log in using single sign on credentials
   *
   * @param nexusLocator nexus information specified by user
   * @param ssoToken the single sign on token
   * @return true if login is successful, false otherwise
   */
  public synchronized boolean commandLineSingleSignOn(NexusLocator nexusLocator, String ssoToken) {
    boolean succeeded = false;
        
    UIManager.put("MenuUI.sharedActionMap", null);
    
    Assertion.wilyAssert(fLoginWindow == null, Messages.getString("ThornhillWindowBroker.LoginWindowDisplayError_Log"));
  
    try {
      try {
          fNexusManager.validateSingleSignOnCredentials(nexusLocator, ssoToken);
          succeeded = true;
          // Cleared only on success, so a later interactive login after a failed SSO still counts
          // as the first login.
          fFirstLogin = false;
          
          // We need the connectionListener added otherwise our session won't be updated
          fThornhillUI.getAllManagersHandle().getNexusManager().addConnectionListener(fListener);
          handleLogin();
      } catch (ConnectionFailedException cfe) {
          throw new LoginFailedException(cfe.getLocalizedMessage());
      }
    } catch (LoginFailedException e) {
        // Both connection and login failures end here with succeeded still false.
        getModuleFeedback().verbose(Messages.getString("ThornhillWindowBroker.SSOAttemptFailedMessage_Log") + e); 
    }
    
    return succeeded;
  }

  /**
   * Posted to the Swing thread and parented on fLoginWindow, which both callers set before
   * calling.
   */
  private void putUpLogoutNotificationDialog() {
    final IStringLocalizer local = getStringLocalizer();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(
          fLoginWindow,
          local.IStringLocalizer_getLocalizedString(
                "Enterprise_Manager_Connection_Lost_Dialog_Message"),
          local.IStringLocalizer_getLocalizedString(
                "Enterprise_Manager_Connection_Lost_Dialog_Title"),
          JOptionPane.WARNING_MESSAGE,
          WilyUIUtilities.getStandardWarningIcon());
      }
    });
  }

  /**
   * The login window is also removed from fManagedWindows, because the shared listener may have
   * added it when it opened.
   */
  protected synchronized void closeLoginWindow() {
    if (fLoginWindow != null) {
      ContainerSupport.programmaticallyForceClose(fLoginWindow);
      fManagedWindows.remove(fLoginWindow);
      fLoginWindow = null;
    }
  }

  /**
   * Must run on the Swing thread. The dialog is packed, shrunk if it cannot fit on screen, and
   * moved on screen before it is shown.
   */
  public void showModalDialog(AGenericModalDialog dialog) {

    SwingAssertion.assertSwingSafe();

    dialog.pack();

    if (!WilyUIUtilities.windowCanFitOnScreen(dialog)) {
      WilyUIUtilities.resizeWindowToFitOnScreen(dialog);
    }
    WilyUIUtilities.relocateWindowToFitOnScreen(dialog);
    dialog.show();
  }

  /**
   * Closes any status dialog already showing before creating the new one, so at most one is
   * tracked.
   */
  public void showModalStatusDialog(String statusMessage) {
    hideModalStatusDialog();
    fCurrentModalStatusDialog = new ModalStatusDialog(statusMessage);
    fCurrentModalStatusDialog.pack();
    ContainerSupport.show(fCurrentModalStatusDialog);
  }

  /**
   * Force-closes the tracked dialog; does nothing when none is showing.
   */
  public void hideModalStatusDialog() {
    if (fCurrentModalStatusDialog != null) {
      ContainerSupport.programmaticallyForceClose(fCurrentModalStatusDialog);
      fCurrentModalStatusDialog = null;
    }
  }

  /**
   * Returns the first managed window of exactly the given class, or null
   * if there is none.
   */
  public synchronized ABrokeredWindow getExistingWindow(
                                       Class windowClassType) {
    // The match is on the exact class, so subclasses do not match. The list is ordered most
    // recently used first, so the first match is the most recently activated window of that class.
    ABrokeredWindow dashboardWindow = null;
    Iterator windows = fManagedWindows.iterator();
    while (windows.hasNext()) {
      JFrame window = (JFrame) windows.next();
      if (window.getClass().equals(windowClassType)) {
        dashboardWindow = (ABrokeredWindow) window;
        break; // no need to continue looking
      }
    }
    return dashboardWindow;
  }

  /**
   * Hands a DashboardsViewerWindow to the passed consumer.
   * The last parameter controls whether a new window will always be
   * created or whether an existing window will be used if it can be found.
   */
  public synchronized void showDashboardsViewerWindow(
                             IBrokeredWindowConsumer brokeredWindowConsumer,
                             boolean newWindow) {
    if (newWindow) {
      showNewDashboardsViewerWindow(brokeredWindowConsumer, (HistoricalQueryRange) null);
      return;
    }
    ABrokeredWindow window = getExistingWindow(DashboardsViewerWindow.class);
    if (window != null) {
      brokeredWindowConsumer.IBrokeredWindowConsumer_consume(window);
      return;
    }
    showNewDashboardsViewerWindow(brokeredWindowConsumer, (HistoricalQueryRange) null);
  }

  /**
   * Convenience form with no consumer; a null range gives a live, non-historical viewer.
   */
  public synchronized void showNewDashboardsViewerWindow(HistoricalQueryRange historicalQueryRange) {
    showNewDashboardsViewerWindow(null, historicalQueryRange);
  }  
  public synchronized void showNewDashboardsViewerWindow(
                             IBrokeredWindowConsumer brokeredWindowConsumer,
                             HistoricalQueryRange historicalQueryRange) {
    // The assertion reports a call made during the exit check; the return that follows skips the
    // window even when assertions are off.
    Assertion.wilyAssert(!fIsAskingSafeToExit);
    if ( isAskingSafeToExit() ) { return; }

    // May block inside the queue until the post-login rewind marks display safe; the window is
    // then built on the Swing thread.
    getDisplayerQueue().waitForStateMachineAndShowOneWindow(
                        new WindowCreator(
                              getDashboardsViewerInstantiator(historicalQueryRange),
                              null,
                              brokeredWindowConsumer));

  }


  /**
   * Shows a new InvestigatorWindow; the optional consumer is handed the
   * window before it is shown.
   */
  
  public synchronized void showNewInvestigatorWindow(HistoricalQueryRange historicalQueryRange) {
    showNewInvestigatorWindow(null, historicalQueryRange);
  }
  
  /**
   * Same gating as the dashboards viewer: nothing is shown during an exit check, and the queue may
   * wait for the post-login rewind.
   */
  public synchronized void showNewInvestigatorWindow(
                             IBrokeredWindowConsumer brokeredWindowConsumer,
                             HistoricalQueryRange historicalQueryRange) {
    Assertion.wilyAssert(!fIsAskingSafeToExit);
    if ( isAskingSafeToExit() ) { return; }

    getDisplayerQueue().waitForStateMachineAndShowOneWindow(
                        new WindowCreator(
                              getInvestigatorInstantiator(historicalQueryRange),
                              null,
                              brokeredWindowConsumer));
  }

  /**
   * Shows a new ManagerWindow; the optional consumer is handed the
   * window before it is shown.
   */
  
  public synchronized void showNewManagementModuleEditorWindow(HistoricalQueryRange historicalQueryRange) {
    showNewManagementModuleEditorWindow(null, historicalQueryRange);
  }
  
  /**
   * Builds a ManagerWindow through the administrator factory, with the same exit-check and queue
   * gating as the other showNew methods.
   */
  public synchronized void showNewManagementModuleEditorWindow(
                             IBrokeredWindowConsumer brokeredWindowConsumer,
                             HistoricalQueryRange historicalQueryRange) {
    Assertion.wilyAssert(!fIsAskingSafeToExit);
    if ( isAskingSafeToExit() ) { return; }

    getDisplayerQueue().waitForStateMachineAndShowOneWindow(
                        new WindowCreator(
                              getAdministratorInstantiator(historicalQueryRange),
                              null,
                              brokeredWindowConsumer));
  }


  /**
   * A null dashboard with creation parameters opens the editor for a new dashboard; an existing
   * dashboard is passed with null parameters. With tryToShowSync on the Swing thread, the window
   * is built and shown before this returns.
   */
  public synchronized void showNewDashboardEditorWindow(
          ThornhillDashboard thornhillDashboard,
          ABundledConstructCreationParameters params,
          boolean tryToShowSync) {
    Assertion.wilyAssert(!fIsAskingSafeToExit);
    if ( isAskingSafeToExit() ) { return; }

    getDisplayerQueue().waitForStateMachineAndShowOneWindow(
                        new WindowCreator(
                              getDashboardEditorInstantiator(thornhillDashboard, params),
                              null),
                        tryToShowSync);
  }

  /**
   * Creates the preferences window on first use (creation also packs and shows it), then brings it
   * to the front with focus.
   */
  private void showUserPreferencesWindow() {
    if (!userPreferencesWindowCreated()) {
      createUserPreferencesWindow();
    }

    ContainerSupport.showAndForceToFrontWithFocus(fUserPreferencesWindow);
  }

  /**
   * Packs and shows the alert frame each time, creating it first if a teardown cleared it.
   */
  private void showAlertNotificationsFrame() {
    ContainerSupport.packAndShowAndForceToFrontWithFocus(getAlertNotificationFrame());
  }

  /**
   * Reuses the single MIB window instance after its first creation.
   */
  private void showPublishMibWindow() {
    if (fPublishMibWindow == null) {
      fPublishMibWindow = new PublishMibWindow(getGenericServices(), getThornhillUI());
    }
    ContainerSupport.packAndShowAndForceToFrontWithFocus(fPublishMibWindow);
  }

  private boolean userPreferencesWindowCreated() {
    if (fUserPreferencesWindow != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The assertion runs only when Java assertions are enabled. If the server is unavailable an
   * error is reported and the field stays null.
   */
  private void createUserPreferencesWindow() {
    try {
      assert(fNexusManager.getLoginSession().getLoggedInThornhillUser() != null);
      fUserPreferencesWindow = new UserPreferencesWindow(getGenericServices(), getThornhillUI(), fNexusManager.getLoginSession().getLoggedInThornhillUser());
      ContainerSupport.packAndShow(fUserPreferencesWindow);
    } catch (ServerNotAvailableException e) {
        fThornhillUI.reportError(getGenericServices(), null, "Prefs_Not_Available_Server_Error");
    }
  }

  /**
   * Help is shown through the help system's own window; closeAllWindowsSync closes that window
   * when it is showing.
   */
  private void showHelpWindow() {
    ThornhillConsoleHelpSystem.showHelp(getGenericServices(),fThornhillUI);
  }

  // This is to signal when the workstation can be exited or when the nexus can be logged out.
  // The difference between calling this versus just exiting is that windows can use this call
  // to veto the exit.
  public boolean isSafeToLogout() {
    return isSafeToExit();
  }

  public synchronized boolean isAskingSafeToExit() {
    return fIsAskingSafeToExit;
  }

  /**
   * Each managed window is asked, most recently used first, to save its dirty state; the first
   * window that declines stops the loop and the result is false. With no managed windows the
   * result is true.
   */
  public synchronized boolean isSafeToExit() {
    boolean safe = true;
    fIsAskingSafeToExit = true;

    // operate over a pre-emptive copy
    LinkedList list = new LinkedList();
    list.addAll(fManagedWindows);
    Iterator disposableWindows = list.iterator();
    while (disposableWindows.hasNext()) {
      ABrokeredWindow aWindow = (ABrokeredWindow) disposableWindows.next();
      safe = aWindow.saveDirtyStateSync();
      if (!safe) { break; } // gracefully stop checking for dirties
    }
    fIsAskingSafeToExit = false;
    return safe;
  }

  /**
   * Closes every window, discarding unsaved state, then clears the raw image cache so images can
   * be collected.
   */
  public void handleExit() {
    closeAllWindowsSync();

    // clear the image cache, so that the images can be GC'd.
    getGenericServices().IGenericServices_getImageBroker().clearRawImageCache();
  }
  
  /**
   * Uses the same localized strings as the connection-lost notice, but shows them through
   * WilyJDialog with no parent window.
   */
  private void showSCAuthWarningDisconnect() {
    IStringLocalizer local = getStringLocalizer();
    String message = local.IStringLocalizer_getLocalizedString("Enterprise_Manager_Connection_Lost_Dialog_Message"); 
    String title = local.IStringLocalizer_getLocalizedString("Enterprise_Manager_Connection_Lost_Dialog_Title");
    WilyJDialog.showMessageDialog(getGenericServices(), null, message, title, JOptionPane.WARNING_MESSAGE);   
  }

  /**
   * Must run on the Swing thread. Managed windows lose their dirty state and are force-closed. The
   * preferences, help, alert and MIB windows are closed afterwards through their own fields. The
   * login window is left alone.
   */
  private synchronized void closeAllWindowsSync() {

    SwingAssertion.assertSwingSafe();

    fIsTearingDown = true;

    // operate over a pre-emptive copy
    Collection managedWindowsSnapshot = new LinkedList(fManagedWindows);
    Iterator disposableWindows = managedWindowsSnapshot.iterator();
    while (disposableWindows.hasNext()) {
      ABrokeredWindow aWindow = (ABrokeredWindow) disposableWindows.next();

      if (aWindow == fLoginWindow) {
        continue;
      } // handled separately


      // Dirty state is discarded first so the close cannot prompt to save.
      aWindow.loseDirtyStateSync();
      aWindow.programmaticallyForceClose();

    }

    // Clears whatever entries the windowClosed handler left, including the login window's entry,
    // although fLoginWindow itself is kept.
    fManagedWindows.clear();

    if ( fUserPreferencesWindow != null ) {
      if ( fUserPreferencesWindow.isShowing() ) {
        fUserPreferencesWindow.programmaticallyForceClose();
      }
      fUserPreferencesWindow.tearDown();
    }
    // Nulled so the next showUserPreferencesWindow builds a new window for the next user.
    fUserPreferencesWindow = null;

    if (ThornhillConsoleHelpSystem.isShowingWindow()) {
      ThornhillConsoleHelpSystem.getSingletonWindow().programmaticallyForceClose();
    }

    if ( fAlertNotificationFrame != null && fAlertNotificationFrame.isShowing() ) {
      fAlertNotificationFrame.programmaticallyForceClose();
    }
    // Dropping the frame makes the next session create a new one through
    // getAlertNotificationFrame.
    fAlertNotificationFrame = null;

    if (fPublishMibWindow != null && fPublishMibWindow.isShowing()) {
      fPublishMibWindow.programmaticallyForceClose();
    }

    // Reset last, so close requests fired during the teardown above skip the save prompt.
    fIsTearingDown = false;
  }


  /**
   * Shows the windows requested on the command line, the saved windows,
   * or the default window.
   */
  public void showInitialWindows() {

    try {
      // Initialize the locale from the server if no localized resources exist for the default locale
      if (!LocaleUtils.haveLocalizedResource(Locale.getDefault(),
                                             "com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings",
                                             ThornhillUIConsole.class.getClassLoader())) {
        ThornhillUIConsole.setLocale(fNexusManager.getServerLocale(),
                                     fConsole.getApplicationFeedback(),
                                     getStringLocalizer());
      }

      ConsoleCommandLine commandLine = fConsole.getConsoleCommandLine();

      // Checked in this order: investigator (agent summary, then metric, then plain), historical
      // query, management module, then console (a named dashboard or the default window).
      if ( commandLine.isOpenNondefaultWindowFromCommandLine() ) {
        if (commandLine.isOpenInvestigatorWindowFromCommandLine()) {
          if (commandLine.isOpenAgentSummaryWindowFromCommandLine()) {
            showAgentSummaryWindowAsync();
          } else if (commandLine.isOpenMetricSummaryWindowFromCommandLine()) {
            showMetricWindowAsync();
          } else {
            showInvestigatorWindow();
          }
        } else if (commandLine.isOpenHistoricalQueryWindowFromCommandLine()) {
          showHistoricalQueryWindow();
        } else if (commandLine.isOpenManagementModuleWindowFromCommandLine()) {
          showManagementModuleWindow();
        } else if (commandLine.isOpenConsoleWindowFromCommandLine()) {
          if (commandLine.isOpenConsoleWindowDashboardFromCommandLine()) {
            showDashboardWindowAsync();
          } else {
            // if no other info provided by user, just use the default window for the console
            showDefaultInitialWindow();
          }
        } else {
          showDefaultInitialWindow();
        }
      } else {   // we didn't open any of the presets from the command line
        // A null records string means nothing was ever saved, so the default window is shown.
        ThornhillUserProperties userProps = fNexusManager.getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();

        String windowStateRecordsString = userProps.getWindowStateRecordsString();
        if (windowStateRecordsString == null) {
          showDefaultInitialWindow();
        } else {
          // Deserialized with this class's loader, so the WindowStateRecord class resolves.
          List WindowStateRecords =
              (List) SerializationUtils.getSerializableObjectFromString(windowStateRecordsString,
              this.getClass().getClassLoader());
            // an empty saved list shows the default window
          if (WindowStateRecords.size() == 0) {
              showDefaultInitialWindow();
          } else {
            // A failure while restoring is logged verbosely and replaced by the default window, so
            // a corrupt saved record never leaves the user with no window.
            try {
              showSavedWindows(WindowStateRecords);
            } catch (Throwable t) {
              getModuleFeedback().verbose(Messages.getString("ThornhillWindowBroker.RestoreUserWindowsError_Log"), t);
              // just in case loading fails, still have to show a window
              showDefaultInitialWindow();
            }
          }
        }
      }
    } catch (Exception e) { // this is unexpected, still have to show a window
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.RestoreWindowStateError_Log") + e);
      showDefaultInitialWindow();
    }


    // set the bring to front for the alert frame
    //Default is checked
    if (checkForLoggedInUser()){
      // Defaults to true and stays true if the server cannot be reached; the whole step is skipped
      // when no user is logged in.
      boolean flip = true;
  
      try {
        ThornhillUserProperties userProps = fNexusManager.getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
        flip = userProps.getBringToFrontOnNewMessage();
      } catch(ServerNotAvailableException snae) {
        getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.MessageCheckBoxSaveFailedError_Log"));
        getModuleFeedback().verbose(snae);
      }
      getAlertNotificationFrame().setBringToFrontOnNewMessage(flip);
    }
  }


  /**
   * The saved list is ordered most recently used first, so walking it backwards queues that window
   * last.
   */
  private void showSavedWindows(List WindowStateRecords) {

    // walk the saved records in reverse order
    for (ListIterator windowStates = WindowStateRecords.listIterator(WindowStateRecords.size()); windowStates.hasPrevious(); ) {
      WindowStateRecord windowState = (WindowStateRecord) windowStates.previous();

      WindowCreator windowCreator = new WindowCreator(
          getInstantiatorForSavedClass(windowState.getWindowClass()),
          windowState.getWindowStateContainer());

      // Right after login the queue is unsafe, so these records wait in the queue until the domain
      // rewind finishes.
      getDisplayerQueue().displayBrokeredWindow(windowCreator);
    }
  }

  /**
   * In debug mode nothing is queued here, because finishBootstrap shows the debug frame instead.
   */
  private void showDefaultInitialWindow() {
    if (!useDebugWindow()) {  // debug window is brought up separately once logged in
      WindowCreator windowCreator = new WindowCreator(getDashboardsViewerInstantiator(), null );
      getDisplayerQueue().displayBrokeredWindow(windowCreator);
    }
  }

  /**
   * Defers the dashboard lookup to the Swing event thread.
   */
  private void showDashboardWindowAsync() {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        showDashboardWindowSync();
      }
    });
  }

  /**
   * Opens the command-line dashboard through the hyperlink dispatcher. A domain and module narrow
   * the lookup when both are given; otherwise the name alone is used. A missing dashboard or a
   * malformed lens name falls back to the default window.
   */
  private void showDashboardWindowSync() {
    if (!useDebugWindow()) {
      try {
        String dashboardName = fConsole.getConsoleCommandLine().getDashboardName();
 
        // Ensure the dashboard manager rewind has run at least once before looking up the dashboard
        final boolean[] rewound = new boolean[] {false};
        DashboardManagerEventAdapter listener = new DashboardManagerEventAdapter() {
          public void IGizmoManagerEventListener_gizmosRewindComplete(ThornhillGizmoEvent event) {
            rewound[0] = true;
          }
        };
        try {
          getDashboardManager().addBroadcastListenerWithRewind(listener, true);
          // The assertion expects the rewind-complete callback to have run during the add call.
          Assertion.wilyAssert(rewound[0]);
        } finally {
          // The listener is removed in finally so it never outlives this lookup, even when the add
          // throws.
          getDashboardManager().removeBroadcastListener(listener);
        }
        
        String domain = fConsole.getConsoleCommandLine().getDomain();
        String module = fConsole.getConsoleCommandLine().getModule();

        ThornhillDashboard dashboard = null;
        if(domain!=null && module!=null) {
            dashboard = getDashboardManager().getDashboardByNameModuleAndDomain(dashboardName, module, domain);
        }
        else {
            dashboard = getDashboardManager().findDashboard(dashboardName);
        }
        
        // A null lookup result is turned into ConstructNotFoundException so it shares the fallback
        // below.
        if(dashboard==null) {
            throw new ConstructNotFoundException(Messages.getString("ThornhillWindowBroker.DashboardErrorMessage_Log"));
        }


        String lens = fConsole.getConsoleCommandLine().getConsoleLens();
        AgentLens agentLens = null;
        // The lens is optional; without one the dashboard is shown with a null lens.
        if (lens != null) {
          AgentNameSpecifierIgnoringDomain specifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(lens);
          agentLens = new AgentLens(fThornhillUI, specifier);
        }

        DashboardHyperlinkNavigatorItem hyperlink = new DashboardHyperlinkNavigatorItem(fThornhillUI, dashboard, agentLens);
        fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(hyperlink, true);
      } catch (ConstructNotFoundException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.DashboardOpenError_Log"), e);
        showDefaultInitialWindow();
      } catch (BadlyFormedNameException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.DashboardOpenError_Log"), e);
        showDefaultInitialWindow();
      }
    }
  }


  /**
   * Defers the agent lookup to the Swing event thread.
   */
  private void showAgentSummaryWindowAsync() {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        showAgentSummaryWindowSync();
      }
    });
  }

  /**
   * Opens the application grid viewer for the command-line agent in an investigator, with a
   * historical range when the command line requests one. A missing or malformed agent falls back
   * to the default window.
   */
  private void showAgentSummaryWindowSync() {
    if (!useDebugWindow()) {
      try {
        String agentName = fConsole.getConsoleCommandLine().getAgentName();
        ThornhillAgent agent = getThornillAgent(agentName);
        TypeViewerHyperlinkItem hyperlink;
        if (fConsole.getConsoleCommandLine().isOpenAgentSummaryHistoricalQueryRangeWindowFromCommandLine()) {
            HistoricalQueryRange historicalQueryRange = fConsole.getConsoleCommandLine().getHistoricalQueryRange();
            hyperlink = new TypeViewerHistoricalQueryRangeHyperlinkItem(fThornhillUI, 
                                                                        agent,
                                                                        InvestigatorWindow.class,
                                                                        ApplicationGridTypeViewer.class.getName(),
                                                                        Messages.getString("ThornhillWindowBroker.ApplicationGridTxt"),
                                                                        historicalQueryRange);
        }
        else {
          hyperlink = new TypeViewerHyperlinkItem(fThornhillUI, 
                                                  agent, 
                                                  InvestigatorWindow.class, 
                                                  ApplicationGridTypeViewer.class.getName(),
                                                  Messages.getString("ThornhillWindowBroker.ApplicationGridTxt") 
                                                  );
        }
        fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(hyperlink, true);
      } catch (ConstructNotFoundException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.AgentSummaryError_Log"), e);
        showDefaultInitialWindow();
      } catch (BadlyFormedNameException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.AgentSummaryError_Log"), e);
        showDefaultInitialWindow();
      }
    }
  }


  /**
   * Parses the name first, so a malformed name throws before any listener is added. The method
   * then blocks until the agent manager reports its rewind complete, and looks the agent up
   * afterwards.
   */
  private ThornhillAgent getThornillAgent(String agentName) throws BadlyFormedNameException, ConstructNotFoundException {
    AgentName process = AgentName.getAgentName(agentName);

    // Wait for the rewind on agents to complete
    final Latch latch = new Latch();
    AgentManagerEventAdapter listener = new AgentManagerEventAdapter() {
      public void IGizmoManagerEventListener_gizmosRewindComplete(ThornhillGizmoEvent event) {
        latch.release();
      }
    };
    fConsole.getAllManagersHandle().getAgentManager().addBroadcastListenerWithRewind(listener);
    try {
      latch.acquire();
    } catch ( InterruptedException e ) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.AgentSummaryError_Log"), e);
    } finally {
      fConsole.getAllManagersHandle().getAgentManager().removeBroadcastListener(listener);
    }

    return fConsole.getAllManagersHandle().getAgentManager().findAgent(process);
  }


  /**
   * Defers the metric lookup to the Swing event thread.
   */
  private void showMetricWindowAsync() {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        showMetricWindowSync();
      }
    });
  }

  /**
   * Opens the command-line metric or metric path in an investigator, in historical mode when the
   * command line asks for it. Each lookup or parse failure is logged at debug level and falls back
   * to the default window.
   */
  private void showMetricWindowSync() {
    if (!useDebugWindow()) {
      try {
        String metricName = fConsole.getConsoleCommandLine().getMetricName();

        // A name containing ':' is a full metric name; otherwise it is treated as a metric prefix
        AThornhillMetricFacade metricPath;
        String agentName = fConsole.getConsoleCommandLine().getAgentName();
        ThornhillAgent agent = getThornillAgent(agentName);

        // For example, a name of the form A|B:C holds a colon and is resolved as a full metric,
        // while A|B is resolved as a metric prefix path.
        if ( metricName.indexOf(':') > -1) {
          AgentMetric agentMetric = AgentMetric.getAgentMetric(metricName);
          metricPath = agent.findThornhillMetricFromPartalMetric(agentMetric);
        } else {
          AgentMetricPrefix prefix = AgentMetricPrefix.getAgentMetricPrefix(metricName);
          metricPath = agent.findThornhillMetricPathFromAgentMetricPrefix(prefix);
        }

        
        ThornhillHyperlinkNavigatorItem hyperlink;
        if ( fConsole.getConsoleCommandLine().isOpenMetricSummaryHistoricalQueryRangeWindowFromCommandLine() ) {
          HistoricalQueryRange historicalQueryRange =  fConsole.getConsoleCommandLine().getHistoricalQueryRange();
          hyperlink = new ThornhillHistoricalQueryRangeHyperlinkNavigatorItem(fThornhillUI, metricPath, InvestigatorWindow.class, historicalQueryRange);
        }
        else {
          hyperlink = new ThornhillHyperlinkNavigatorItem(fThornhillUI, metricPath, InvestigatorWindow.class);
        }
        fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(hyperlink, true);
      } catch (MetricNotFoundException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.MetricError_Log"), e);
        showDefaultInitialWindow();
      } catch (ConstructNotFoundException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.MetricSummaryError_Log"), e);
        showDefaultInitialWindow();
      } catch (BadlyFormedNameException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.MetricSummaryError_Log"), e);
        showDefaultInitialWindow();
      } catch(MetricPathNotFoundException e) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.MetricSummaryError_Log"), e);
        showDefaultInitialWindow();
      }
    }

  }

  /**
   * Queued like the default window; skipped in debug mode.
   */
  private void showInvestigatorWindow() {
    if (!useDebugWindow()) {
      WindowCreator windowCreator = new WindowCreator(getInvestigatorInstantiator(), null );
      getDisplayerQueue().displayBrokeredWindow(windowCreator);
    }
  }

  /**
   * Opens a ManagerWindow through the queue unless debug mode is on.
   */
  private void showManagementModuleWindow() {
    if (!useDebugWindow()) {
      WindowCreator windowCreator = new WindowCreator(getAdministratorInstantiator(), null );
      getDisplayerQueue().displayBrokeredWindow(windowCreator);
    }
  }

  /**
   * The query window is seeded with the historical query taken from the command line.
   */
  private void showHistoricalQueryWindow() {
    if (!useDebugWindow()) {
      WindowCreator windowCreator = new WindowCreator(getHistoricalQueryViewerInstantiator(), null );
      getDisplayerQueue().displayBrokeredWindow(windowCreator);
    }
  }


  /**
   * The queue is switched to unsafe first, which starts its displayer thread and rewind listener,
   * so the windows queued by showInitialWindows wait for the domain rewind rather than being
   * dropped as logged-out requests.
   */
  public void handleLogin() {
    getDisplayerQueue().loginStarted();
    
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        closeLoginWindow();
        showInitialWindows();
      }
    });

  }
  
  /**
   * The queue is reset before anything else, so a waiting display thread wakes up and drops its
   * queue, and window requests made during teardown are ignored. The login window is then shown
   * again for the command-line nexus.
   */
  private void handleLogout() {
      getDisplayerQueue().logoutStarted();
      closeAllWindowsSync();

      getGenericServices().IGenericServices_getImageBroker().clearRawImageCache();

      fThornhillUI.getAllManagersHandle().getAppMapAlertManager().resetSubscriptions();

      showLoginWindow(fConsole.getConsoleCommandLine().getNexusLocator());
  }


  /**
   * Saves the alert bring-to-front flag and the open window layout into the user's properties;
   * both steps do nothing without a logged-in user.
   */
  public void saveState() {
    saveAlertNotificationStatus();
    saveWindowStatesToPreferences();
  }

  private void saveAlertNotificationStatus () {

    if (!checkForLoggedInUser()) {
      return;
    }

    // Reading the flag creates the alert frame if none exists yet.
    boolean value = getAlertNotificationFrame().getBringToFrontOnNewMessage();

    try {
      ThornhillUserProperties userProps = fNexusManager.getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
      userProps.setBringToFrontOnNewMessage(value);
    } catch (IOException ioe) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.MessageCheckBoxSaveFailedError_Log"));
      getModuleFeedback().verbose(ioe);
    } catch (ServerNotAvailableException snae){
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.MessageCheckBoxSaveFailedError_Log"));
      getModuleFeedback().verbose(snae);
    }
  }


  /**
   * Any exception while reading the session counts as no logged-in user.
   */
  private boolean checkForLoggedInUser() {
    try {
      if (fNexusManager.getLoginSession().getLoggedInThornhillUser() == null) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Records each savable brokered window's class and state in list order, most recently used
   * first. An empty list is still saved, and on the next login it shows the default window.
   */
  private synchronized void saveWindowStatesToPreferences() {

    if (!checkForLoggedInUser()) {
      return;
    }

    LinkedList WindowStateRecords = new LinkedList();

    Iterator windows = fManagedWindows.iterator();
    while (windows.hasNext()) {
      JFrame window = (JFrame) windows.next();
      if (window instanceof ABrokeredWindow) {
        ABrokeredWindow castWindow = (ABrokeredWindow) window;
        if (castWindow.isSavable()) {
          Hashtable stateContainer = new Hashtable();
          // Keys in the state container use the same prefix that positionAndShowWindow passes when
          // restoring.
          castWindow.IStateSaver_saveState(stateContainer, kWindowStateKeyPrefix);
          WindowStateRecords.add(new WindowStateRecord(castWindow.getClass(), stateContainer));
        }
      }
    }

    try {
      ThornhillUserProperties userProps = fNexusManager.getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
      userProps.setWindowStateRecordsString(SerializationUtils.serializableObjectToString(WindowStateRecords));
    } catch (IOException ioe) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.SaveWindowStateError_Log"));
      getModuleFeedback().verbose(ioe);
    } catch (ServerNotAvailableException snae) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.SaveWindowStateError_Log"));
      getModuleFeedback().verbose(snae);
    }
  }


  /**
   * all the various actions for menu item and buttons
   */
  public AbstractAction getShowNewInvestigatorAction(final ExtendedJFrame parentComponent) {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("New_Investigator_Window")) {

      private static final long serialVersionUID = 3364996025454695417L;

	  private Component fParentComponent;

	  {
        fParentComponent = parentComponent;
      }

      public void actionPerformed(ActionEvent e) {
        showNewInvestigatorWindow(fParentComponent instanceof IHistoricalWindow ? ((IHistoricalWindow)fParentComponent).getHistoricalRange() : null);
      }
    };
  }


  /**
   * Same range inheritance as the investigator action, opening a ManagerWindow.
   */
  public AbstractAction getShowNewAdministratorAction(final ExtendedJFrame parentComponent) {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("New_Manager_Window")) {
	  private static final long serialVersionUID = -165021422948115908L;
	  private Component fParentComponent;

      {
        fParentComponent = parentComponent;
      }
      public void actionPerformed(ActionEvent e) {
        showNewManagementModuleEditorWindow(fParentComponent instanceof IHistoricalWindow ? ((IHistoricalWindow)fParentComponent).getHistoricalRange() : null);
      }
    };
  }


  /**
   * Same range inheritance, opening a new dashboards viewer.
   */
  public AbstractAction getShowNewDashboardViewerAction(final ExtendedJFrame parentComponent) {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("New_Dashboard_Viewer_Window")) {

      private static final long serialVersionUID = 1325807109882803852L;

	  private Component fParentComponent;

	  {
        fParentComponent = parentComponent;
      }

      public void actionPerformed(ActionEvent e) {
        showNewDashboardsViewerWindow(fParentComponent instanceof IHistoricalWindow ? ((IHistoricalWindow)fParentComponent).getHistoricalRange() : null);
      }
    };
  }



  /**
   * The permission check for editing in the dashboard's own domain is added first, then the step
   * that opens the editor asynchronously.
   */
  public IExtendedAction createShowNewExistingDashboardEditorAction(String actionName, final ThornhillDashboard thornhillDashboard) {
    Assertion.wilyAssert(thornhillDashboard != null); // never to be used for a brand new dashboard

    CompoundExtendedAction action = new CompoundExtendedAction(actionName);

    Activity activity = new Activity(Activity.kEditDashboard, this);
    EnforcePermissionsAction epa = new EnforcePermissionsAction(thornhillDashboard.getThornhillDomain().getDomain(), activity, fThornhillUI.getAllManagersHandle().getNexusManager());
    action.addExtendedAction((IExtendedAction) epa);

    action.addExtendedAction( new AOneWayExtendedAction(actionName) {

		private static final long serialVersionUID = 1L;

		public void doTriggerAction(ActionEvent e) {
        showNewDashboardEditorWindow(thornhillDashboard, null, false);
      }
    });

    return action;
  }

  private DashboardManager getDashboardManager() {
    return fThornhillUI.getDashboardUI().getDashboardManager();
  }
  private DashboardManagerUserInterface getDashboardManagerUI() {
    return fThornhillUI.getDashboardUI();
  }

  /**
   * Three steps in order: a check that the user may edit dashboards in some domain, a modal
   * creation dialog, then a final step that opens the editor for a new dashboard with the
   * parameters it was given.
   */
  public IExtendedAction createShowNewDashboardEditorAction(String actionName, Component parent ) {
    CompoundExtendedAction action = new CompoundExtendedAction(actionName);

    Activity activity = new Activity(Activity.kEditDashboard, this);
    EnforceAnyDomainPermissionsAction epa = new EnforceAnyDomainPermissionsAction(activity, fThornhillUI) ;
    action.addExtendedAction((IExtendedAction)epa);


    // Starting parameters for the creation dialog, named after the localized new-dashboard action.
    ABundledConstructCreationParameters pms = getDashboardManager().getInitialSimpleCreationParams
      (getDashboardManagerUI().getNewActionLocalizedName(DashboardItemType.kDashboardItemType));
    IObjectFactory dialogInstantiator =
      BundledConstructCreationModalDialog.getBundledConstructCreationModalDialogInstantiator(
              getGenericServices(),
              fThornhillUI,
              parent,
              getDashboardManagerUI().getNewActionLocalizedName(DashboardItemType.kDashboardItemType),
              pms
      );
    action.addExtendedAction(
        new ProducingModalDialogAction(
                getStringLocalizer(),
                dialogInstantiator
        )
    );

    action.addExtendedAction( new AOneWayExtendedAction(actionName) {

	private static final long serialVersionUID = 8748592252086084789L;

	private ABundledConstructCreationParameters fParams;

      // A null dashboard with these parameters selects the new-dashboard editor; tryToShowSync is
      // true so the editor is built immediately when this runs on the Swing thread.
      public void doTriggerAction(ActionEvent e) {
        showNewDashboardEditorWindow(null, fParams, true);
      }



      // Declares itself a consumer; whatever is passed to IExtendedAction_setConsumable must be
      // creation parameters and is used when the action triggers.
      public boolean IExtendedAction_isConsumer() {
        return true;
      }

      public void IExtendedAction_setConsumable(Object consumable) {
        Assertion.wilyAssert(consumable instanceof ABundledConstructCreationParameters);
        fParams = (ABundledConstructCreationParameters) consumable;
      }
    });

    return action;
  }

  public AbstractAction getShowUserPreferencesWindowAction() {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Show_User_Preferences")) {
      private static final long serialVersionUID = 8150164653168240986L;

	   public void actionPerformed(ActionEvent e) {
        showUserPreferencesWindow();
      }
    };
  }

  public AbstractAction getShowAlertMessagesWindowAction() {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("New_Alert_Messages_Window")) {
      private static final long serialVersionUID = 3288256103010239500L;

	  public void actionPerformed(ActionEvent e) {
        showAlertNotificationsFrame();
      }
    };
  }


  /**
   * The publish-MIB permission check on the server resource, SNMP availability and the existence
   * of SNMP collections are all added before the step that opens the window.
   */
  public IExtendedAction getShowPublishMibWindowAction() {
    CompoundExtendedAction showPublishMibWindowAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Publish_Mib_Command"));

    IExtendedAction snmpAvailableEnforcer = getThornhillUI().getAllManagersHandle().getSnmpCollectionManager().getSnmpAvailableEnforcementAction();
    IExtendedAction snmpCollectionsExistEnforcer = getThornhillUI().getAllManagersHandle().getSnmpCollectionManager().getSnmpCollectionsExistEnforcementAction();

    Activity activity = new Activity(Activity.kPublishMib, this);
    EnforcePermissionsAction epa = new EnforcePermissionsAction(ServerResource.kServerResource, activity, fThornhillUI.getAllManagersHandle().getNexusManager());
    showPublishMibWindowAction.addExtendedAction(epa);
    showPublishMibWindowAction.addExtendedAction(snmpAvailableEnforcer);
    showPublishMibWindowAction.addExtendedAction(snmpCollectionsExistEnforcer);

    showPublishMibWindowAction.addExtendedAction(
                                                 new AOneWayExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Publish_Mib_Command")) {
                                                   private static final long serialVersionUID = 7120820185160067503L;

												public void doTriggerAction(ActionEvent e) {
                                                     showPublishMibWindow();
                                                   }
                                                 });

    return showPublishMibWindowAction;
  }




  /**
   * Each trigger calls the help system, which shows its single help window.
   */
  public AbstractAction getShowHelpWindowAction() {
    return new AbstractAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Get_Help_Command")) {
      private static final long serialVersionUID = 216799680700586500L;

	   public void actionPerformed(ActionEvent e) {
        showHelpWindow();
      }
    };
  }















  /**
   * Register a window to be brokered. We will listen to the window and move it to
   * the front of the managed list on being opened/activated.
   */
  public void manageWindow(Window window) {
    window.addWindowListener(fWindowListener);
  }

  /**
   * Only detaches the listener; the callers shown here remove the list entry separately.
   */
  public void unmanageWindow(Window window) {
    window.removeWindowListener(fWindowListener);
  }

  /**
   * Must be called on the swing event thread.
   */
  public synchronized void addOrMoveWindowToFrontOfList(Window window) {
    SwingAssertion.assertSwingSafe();
    fManagedWindows.remove(window);
    fManagedWindows.add(0, window);
  }

  
  /**
   * Sets window at a location offset 15,15 from the last staggered location
   */
  private synchronized void staggerWindow( JFrame window) {
      
    if (!WilyUIUtilities.windowCanFitOnScreen(window)) {
      WilyUIUtilities.resizeWindowToFitOnScreen(window);
    }
    Point windowLocation;
    if (fLastStaggeredWindowLocation == null) {
      windowLocation = getFirstUnusedStaggeredWindowLocation(window);
    } else {
      windowLocation = new Point(fLastStaggeredWindowLocation);
      windowLocation.translate(kStaggeredWindowInitialLocation.x, kStaggeredWindowInitialLocation.y);
    }
    
    if (!WilyUIUtilities.boundsFitOnScreen(windowLocation, window.getSize())) {
      windowLocation.setLocation(kStaggeredWindowInitialLocation);
    }
    
    window.setLocation(windowLocation);
    fLastStaggeredWindowLocation = new Point(windowLocation);
  }

  /**
   * Finds the first staggered location not used by any other frame, falling back
   * to the initial location once the window would no longer fit on screen.
   */
  private Point getFirstUnusedStaggeredWindowLocation(Frame windowToPlace) {
    HashSet usedLocations = new HashSet();
    for (ArrayEnumeration enumeration = new ArrayEnumeration(Frame.getFrames()); enumeration.hasMoreElements(); ) {
      Frame aWindow = (Frame) enumeration.nextElement();
      if (aWindow == windowToPlace) {
        continue;
      }
      usedLocations.add(aWindow.getLocation());
    }

    Point possibleLocation = new Point(kStaggeredWindowInitialLocation);
    Point locationToUse = null;
    while (locationToUse == null) {
      if (WilyUIUtilities.boundsFitOnScreen(possibleLocation, windowToPlace.getSize())) {
        if (!usedLocations.contains(possibleLocation)) {
          locationToUse = new Point(possibleLocation);
        }
      } else {
        // Now we know we're offscreen, simply place at origin offset
        locationToUse = new Point(kStaggeredWindowInitialLocation);
      }
      // if not, check the next location after
      possibleLocation.translate(kStaggeredWindowInitialLocation.x, kStaggeredWindowInitialLocation.y);
    }

    return locationToUse;
  }

  /**
   * Restored windows keep their saved position unless their top-left corner is off screen, in
   * which case they are staggered like new windows.
   */
  private void relocateWindowIfOffscreen(JFrame window) {
    if (!WilyUIUtilities.pointOnScreen(window.getLocation())) {
      staggerWindow(window);
    }
  }


  /**
   * Returns null when the factory fails for any of the four reasons, after logging it. The window
   * factories rewrap ServerNotAvailableException as InstantiationException, so that case lands
   * here too, and callers simply skip showing.
   */
  private ABrokeredWindow buildBrokeredWindow(IObjectFactory instantiator) {
    ABrokeredWindow newWindow = null;

    try {
      newWindow = (ABrokeredWindow) instantiator.instantiate();

    } catch (InvocationTargetException ite) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.WindowCreationFailedMessage_Log"));
      getModuleFeedback().verbose(ite.getTargetException());
    } catch (IllegalAccessException iae) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.WindowCreationFailedMessage_Log"));
      getModuleFeedback().verbose(iae);
    } catch (NoSuchMethodException nsme) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.WindowCreationFailedMessage_Log"));
      getModuleFeedback().verbose(nsme);
    } catch (InstantiationException iae) {
      getModuleFeedback().error(Messages.getString("ThornhillWindowBroker.WindowCreationFailedMessage_Log"));
      getModuleFeedback().verbose(iae);
    }
    return newWindow;
  }


  /**
   * Outside teardown, a window that does not save its dirty state stays open. Otherwise, with two
   * windows where one is the feedback window and the other is closing, an information dialog
   * appears and nothing closes. With only one window, closing it asks to exit the console. Debug
   * mode always takes the last branch.
   */
  synchronized void handleBrokeredWindowCloseRequest(ABrokeredWindow brokeredWindow) {
    if (!fIsTearingDown) {
      if (!brokeredWindow.saveDirtyStateSync()) {
        return; // client will not have closed and can take another swing at this request later
      }
    }
    // For example, with [InvestigatorWindow, ActiveFeedbackWindow] open, closing the investigator
    // shows the dialog, but closing the feedback window goes to the else branch and closes it.
    if ( !useDebugWindow() && fManagedWindows.size() == 2) {
      boolean isAUFWindowOpen = false;
      ActiveFeedbackWindow window1 = null;
      for (Iterator iterator = fManagedWindows.iterator(); iterator.hasNext();) {
        ABrokeredWindow window = (ABrokeredWindow)iterator.next();
        if ( window instanceof ActiveFeedbackWindow) {
          window1 = (ActiveFeedbackWindow)window;
          isAUFWindowOpen = true;
          break;
        }
      }
      if (isAUFWindowOpen == true && !(brokeredWindow instanceof ActiveFeedbackWindow) ) {
        WilyJDialog.showMessageDialog(
            fGenericServices  ,
            brokeredWindow,
            Messages.getString("ThornhillWindowBroker.InformationDialogMessage"),
            Messages.getString("ThornhillWindowBroker.InformationDialogTitle"),
            JOptionPane.INFORMATION_MESSAGE,
            WilyUIUtilities.getStandardInformationIcon()
        );
      } else {
        brokeredWindow.programmaticallyForceClose();
        unmanageWindow(brokeredWindow);
        fManagedWindows.remove(brokeredWindow);
      }
    } else if (!useDebugWindow() && fManagedWindows.size() == 1) {
      // Closing the last window exits the console, but only after the user confirms.
      if (fThornhillUI.confirmExit(getGenericServices(), brokeredWindow)) {
        brokeredWindow.programmaticallyForceClose();
        fThornhillUI.exit();
      }
    } else {
      brokeredWindow.programmaticallyForceClose();
      unmanageWindow(brokeredWindow);
      fManagedWindows.remove(brokeredWindow);
    }
  }

  /**
   * Only the four restorable window classes map to factories; the assertion reports any other
   * class.
   */
  private IObjectFactory getInstantiatorForSavedClass(Class savedClass){

    Assertion.wilyAssert(savedClass.equals(DashboardsViewerWindow.class)    ||
                         savedClass.equals(LiveErrorViewerWindow.class)     ||
                         savedClass.equals(ManagerWindow.class)             ||
                         savedClass.equals(InvestigatorWindow.class)        ,
                         Messages.getString("ThornhillWindowBroker.ClassInstatiationError_Log") + savedClass.getName());

    if (savedClass.equals(DashboardsViewerWindow.class)) {
      return getDashboardsViewerInstantiator();
    } else if (savedClass.equals(LiveErrorViewerWindow.class)) {
      return getLiveErrorViewerInstantiator();
    } else if (savedClass.equals(InvestigatorWindow.class)) {
      return getInvestigatorInstantiator();
    } else if (savedClass.equals(ManagerWindow.class)) {
      return getAdministratorInstantiator();
    }

    return null;
  }
  
  private IObjectFactory getDashboardsViewerInstantiator() {
    return getDashboardsViewerInstantiator(null);
  }

  /**
   * A null range gives a live viewer. Server unavailability is rewrapped as InstantiationException
   * so buildBrokeredWindow logs it and returns null.
   */
  private IObjectFactory getDashboardsViewerInstantiator(final HistoricalQueryRange historicalQueryRange) {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        try {
          return new DashboardsViewerWindow(getGenericServices(), getThornhillUI(), ThornhillWindowBroker.this, historicalQueryRange);
        } catch (ServerNotAvailableException e) {
          getModuleFeedback().verbose( e );
          throw new InstantiationException(e.toString());
        }
      }
    };
  }

  /**
   * Restored only from saved records; the construction runs no server check here.
   */
  private IObjectFactory getLiveErrorViewerInstantiator() {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return new LiveErrorViewerWindow(getGenericServices(), getThornhillUI(), ThornhillWindowBroker.this);
      }
    };
  }

  private IObjectFactory getInvestigatorInstantiator() {
    return getInvestigatorInstantiator(null);
  }

  /**
   * Same rewrapping of server unavailability as the dashboards viewer factory.
   */
  private IObjectFactory getInvestigatorInstantiator(final HistoricalQueryRange historicalQueryRange) {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        try {
          return new InvestigatorWindow(getGenericServices(), getThornhillUI(), ThornhillWindowBroker.this, historicalQueryRange);
        } catch (ServerNotAvailableException e) {
          getModuleFeedback().verbose( e );
          throw new InstantiationException(e.toString());
        }
      }
    };
  }

  private IObjectFactory getAdministratorInstantiator() {
    return getAdministratorInstantiator(null);
  }

  /**
   * Builds a ManagerWindow; the administrator name refers to the same window class.
   */
  private IObjectFactory getAdministratorInstantiator(final HistoricalQueryRange historicalQueryRange) {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        try {
          return new ManagerWindow(getGenericServices(), getThornhillUI(), ThornhillWindowBroker.this, historicalQueryRange);
        } catch (ServerNotAvailableException e) {
          getModuleFeedback().verbose( e );
          throw new InstantiationException(e.toString());
        }
      }
    };
  }

  /**
   * Captures the dashboard and parameters so the editor is built later, on the Swing thread.
   */
  private IObjectFactory getDashboardEditorInstantiator(
          final ThornhillDashboard thornhillDashboard,
          final ABundledConstructCreationParameters params) {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return new DashboardEditorWindow(getGenericServices(), getThornhillUI(), getThornhillUI().getDashboardUI(), thornhillDashboard, ThornhillWindowBroker.this, params);
      }
    };
  }

  /**
   * Reads the historical query from the command line when the window is built, not when the
   * factory is created.
   */
  private IObjectFactory getHistoricalQueryViewerInstantiator() {
    return new IObjectFactory() {
      public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return new TransactionTraceQueryWindow(getGenericServices(), ThornhillWindowBroker.this, getThornhillUI().getTransactionTracerUI(), fConsole.getConsoleCommandLine().getHistoricalQuery());
      }
    };
  }

  public void openBrowser(String url) {
    BrowserControl.displayURL(url);
  }



  /**
   * Pairs a window factory with optional saved state. A null state container means the window is
   * staggered; a non-null one is restored into the new window.
   */
  private class WindowCreator {

    private IObjectFactory fInstantiator;
    private Hashtable fWindowStateContainer;
    // Optional consumer that is handed the newly created window before it is shown.
    private IBrokeredWindowConsumer fBrokeredWindowConsumer;

    public WindowCreator( IObjectFactory instantiator, Hashtable windowStateContainer ) {
      fInstantiator = instantiator;
      fWindowStateContainer = windowStateContainer;
    }
    public WindowCreator( IObjectFactory instantiator,
                          Hashtable windowStateContainer,
                          IBrokeredWindowConsumer brokeredWindowConsumer) {
      this(instantiator, windowStateContainer);
      fBrokeredWindowConsumer = brokeredWindowConsumer;
    }

    public IObjectFactory getInstantiator() {
      return fInstantiator;
    }

    public Hashtable getWindowStateContainer() {
      return fWindowStateContainer;
    }

    public IBrokeredWindowConsumer getBrokeredWindowConsumer() {
      return fBrokeredWindowConsumer;
    }
  }

  /**
   * Both the open and the activate events route here, so the list front always tracks the most
   * recent of either.
   */
  private void handleWindowInFront(Window window) {
    addOrMoveWindowToFrontOfList(window);
  }

  /**
   * Keeps the managed window list ordered with the most recently opened or
   * activated window first, and removes brokered windows when they close.
   */
  private class WindowManagerListener extends WindowAdapter {


    public void windowOpened(WindowEvent windowEvent) {
      handleWindowInFront(windowEvent.getWindow());
    }


    public void windowActivated(WindowEvent windowEvent) {
      handleWindowInFront(windowEvent.getWindow());
    }

    // Remove our own rep for this managed window when we close it
    public void windowClosed(WindowEvent e) {
     // Windows that are not brokered are only logged here and keep their list entry.
     getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.ThornhillWindowBrokerMessage_Log"));
      if(e.getWindow() instanceof ABrokeredWindow) {
        getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.ThornhillWindowBrokerMessageHandler_Log"));
        ABrokeredWindow brokeredWindow = (ABrokeredWindow)e.getWindow();
        // Detaching the listener stops a closed window from reordering the list or being added
        // again.
        unmanageWindow(brokeredWindow);
        fManagedWindows.remove(brokeredWindow);
      }
      super.windowClosed(e);
    }
  }

  /**
   * Serializable record of a saved window: its class name and its saved state.
   */
  private static class WindowStateRecord implements Serializable {

    private static final long serialVersionUID = -5530624437864489746L;

	private String fWindowClassName;
    private Hashtable fWindowStateContainer;


    public WindowStateRecord(Class windowClass, Hashtable windowStateContainer) {

      // Only brokered window classes may be recorded, since restoring goes through the brokered
      // window factories.
      Assertion.wilyAssert(ABrokeredWindow.class.isAssignableFrom(windowClass), Messages.getString("ThornhillWindowBroker.BrokeredWindowMessage_Log"));
      fWindowClassName = windowClass.getName();
      fWindowStateContainer = windowStateContainer;

    }

    public Class getWindowClass() {
      try {
        return Class.forName(fWindowClassName);
      } catch (ClassNotFoundException e) {
        Assertion.wilyAssert(false);
      }
      return null;
    }

    public String getWindowClassName() {
      return fWindowClassName;
    }

    public Hashtable getWindowStateContainer() {
      return fWindowStateContainer;
    }
  }

  /**
   * Holds windows requested after login until the domain manager rewind has
   * completed, then shows them. Requests made while logged out are dropped.
   */
  private class ServerAwareWindowDisplayerQueue {
    /**
     * Starting state; display requests made in this state are dropped.
     */
    private static final int kDisplayQueueStateLoggedOut = 500;
    private static final int kDisplayQueueStateLoggedInDisplayUnsafe = 501;      // 501 --> "unsafe to display": windows can be queued, but not shown yet
    private static final int kDisplayQueueStateLoggedInDisplaySafe   = 502;      // 502 --> "safe to display": the rewind has completed and windows can be shown directly

    /**
     * One of the three state constants above; each change happens inside a synchronized method.
     */
    private int fCurrentState;
    /**
     * Windows requested while unsafe, shown in request order once it is safe.
     */
    private LinkedList fWindowQueue = new LinkedList();

    private DomainListener fInstalledListener;
    public ServerAwareWindowDisplayerQueue() {
      super();
      fCurrentState = kDisplayQueueStateLoggedOut;
      fInstalledListener = null;
    }

    private int getCurrentState() {
      return fCurrentState;
    }

    // we "reset" to no posting possible
    private synchronized void resetState() {
      int oldState = fCurrentState;
      switch (oldState) {
        case kDisplayQueueStateLoggedOut:
        case kDisplayQueueStateLoggedInDisplaySafe:
          // do nothing
          break;
        case kDisplayQueueStateLoggedInDisplayUnsafe:
          removeSafetyStateListener();
          notifyWaiters();
          break;
        default:
          warnAboutUnexpectedTransition();
          break;
      } // end switch
      fCurrentState = kDisplayQueueStateLoggedOut;

    }

    /**
     * Leaving Unsafe removes the listener and wakes the waiters, which then see the Safe state set
     * at the end of this method. The state ends as Safe whatever the previous state was.
     */
    private synchronized void switchToSafe() {
      int oldState = fCurrentState;
      switch (oldState) {
        case kDisplayQueueStateLoggedOut:
          warnAboutUnexpectedTransition();
          break;
        case kDisplayQueueStateLoggedInDisplayUnsafe:
          removeSafetyStateListener();
          notifyWaiters();
          break;
        default:
          warnAboutUnexpectedTransition();
          break;
      } // end switch
      fCurrentState = kDisplayQueueStateLoggedInDisplaySafe;

    }
    /**
     * Only a transition from LoggedOut starts the displayer thread and installs the listener. The
     * new thread blocks on this monitor until this method returns with the state set to Unsafe.
     */
    private synchronized void switchToUnsafe() {
      int oldState = fCurrentState;
      switch (oldState) {
        case kDisplayQueueStateLoggedOut:
          startPostingThread();
          installSafetyStateListener();
          break;
        default:
          warnAboutUnexpectedTransition();
          break;
      } // end switch
      fCurrentState = kDisplayQueueStateLoggedInDisplayUnsafe;

    }

    private void warnAboutUnexpectedTransition() {
    }

    public synchronized void loginStarted() {
      switchToUnsafe();

    }

    public synchronized void logoutStarted() {
      resetState();
    }

    /**
     * Rewind completion from the domain manager is the signal that windows can be shown.
     */
    private class DomainListener extends DomainManagerEventAdapter {
      public void IGizmoManagerEventListener_gizmosRewindComplete(ThornhillGizmoEvent event) {
        switchToSafe();
      }
    }

    /**
     * Listens for the domain manager rewind to complete, which makes displaying safe.
     */
    private synchronized void installSafetyStateListener() {
      // The listener is added with rewind; its rewind-complete callback is what moves the queue to
      // Safe.
      fInstalledListener = new DomainListener();
      fThornhillUI.getAllManagersHandle().getDomainManager().addBroadcastListenerWithRewind(fInstalledListener);
    }
    /**
     * Safe to call twice; the null check makes a second removal do nothing.
     */
    private synchronized void removeSafetyStateListener() {
      if ( fInstalledListener != null ) {
        fThornhillUI.getAllManagersHandle().getDomainManager().removeBroadcastListener(fInstalledListener);
        fInstalledListener = null;
      }
    }
    /**
     * A new, unnamed thread is started for each login.
     */
    private void startPostingThread() {
      new Thread(new WindowDisplayer()).start();
    }

    /**
     * Unsafe queues the request, Safe builds it on the Swing thread, and LoggedOut drops it.
     */
    public synchronized void displayBrokeredWindow( WindowCreator windowCreator ) {
      int state = getCurrentState();
      switch ( state ) {
        case kDisplayQueueStateLoggedInDisplayUnsafe :
          fWindowQueue.add( windowCreator );
          break;
        case kDisplayQueueStateLoggedInDisplaySafe :
          buildAndShowWindowAsync( windowCreator);
          break;
        case kDisplayQueueStateLoggedOut :
        default :
      }
    }
    /**
     * Each queued request is posted to the Swing thread in order; the queue is empty afterwards.
     */
    private synchronized void showQueuedWindows() {
      while ( !fWindowQueue.isEmpty() ) {
        buildAndShowWindowAsync((WindowCreator)fWindowQueue.removeFirst());
      }
    }
    private synchronized void flushQueuedWindows() {
      fWindowQueue.clear();
    }
    /**
     * Waits once while unsafe; wait releases the queue monitor so switchToSafe or resetState can
     * run and notify. The queue is shown only if the state is then Safe, otherwise it is
     * discarded. An interrupt ends the wait and falls through to the same check.
     */
    private synchronized void waitForStateMachineAndShowQueuedWindows() {
      int state = getCurrentState();
      if ( state == kDisplayQueueStateLoggedInDisplayUnsafe ) {  // if UNSAFE, then we will have to wait here
        try {
          wait();
        } catch ( InterruptedException e ) {
          ;
        }
      }

      state = getCurrentState();
      if ( state == kDisplayQueueStateLoggedInDisplaySafe ) {
        showQueuedWindows();
      } else {
        // windows cannot be shown in any other state, so drop the queued ones
        flushQueuedWindows();
      }
    }
    private synchronized void waitForStateMachineAndShowOneWindow( WindowCreator windowCreator) {
      waitForStateMachineAndShowOneWindow(windowCreator, false);
    }
    /**
     * Waits like the queued variant, but drops this single request unless the state is Safe.
     */
    private synchronized void waitForStateMachineAndShowOneWindow( WindowCreator windowCreator, boolean tryToShowSync) {
      int state = getCurrentState();
      if ( state == kDisplayQueueStateLoggedInDisplayUnsafe ) {  // if UNSAFE, then we will have to wait here
        try {
          wait();
        } catch ( InterruptedException e ) {
          ;
        }
      }

      state = getCurrentState();
      if ( state == kDisplayQueueStateLoggedInDisplaySafe ) {
        // Built inline only when the caller asked for it and is already on the event thread;
        // otherwise it is posted.
        if (tryToShowSync && SwingUtilities.isEventDispatchThread()) {
          buildAndShowWindowSync(windowCreator);
        } else {
          buildAndShowWindowAsync( windowCreator);
        }
      }
    }
    /**
     * notifyAll wakes the displayer thread and any showNew caller blocked in a wait on this
     * monitor.
     */
    private synchronized void notifyWaiters() {
      notifyAll();
    }

    /**
     * Covers the restore with a modal status dialog while waiting for display safety; finally
     * removes the dialog even if showing the queued windows throws.
     */
    private class WindowDisplayer implements Runnable {
      public void run() {
        try {
          showModalStatusDialog(getStringLocalizer().IStringLocalizer_getLocalizedString("Restoring_Saved_Windows_Status_Message"));
          waitForStateMachineAndShowQueuedWindows();
        } finally {
          hideModalStatusDialog();
        }
      }

    }


    /**
     * Posted because window construction and positioning must happen on the Swing thread.
     */
    private void buildAndShowWindowAsync(final WindowCreator windowCreator) {
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          buildAndShowWindowSync(windowCreator);
        }
      });
    }
    /**
     * A failed build yields null and nothing is shown; the failure was already logged by
     * buildBrokeredWindow.
     */
    private void buildAndShowWindowSync( WindowCreator windowCreator) {
      ABrokeredWindow brokeredWindow = buildBrokeredWindow(windowCreator.getInstantiator());
      if (brokeredWindow != null) {
        positionAndShowWindow(brokeredWindow, windowCreator);
      }
    }

    /**
     * Packed first so the size is known before the window is placed. A restored window is moved
     * only if it lands off screen; a new one is staggered. The consumer sees the window before it
     * becomes visible.
     */
    private void positionAndShowWindow( ABrokeredWindow brokeredWindow, WindowCreator windowCreator){
      SwingAssertion.assertSwingSafe();
      brokeredWindow.pack();
      if(windowCreator.getWindowStateContainer() != null) {
        brokeredWindow.IStateSaver_restoreState(windowCreator.getWindowStateContainer(), kWindowStateKeyPrefix);
        relocateWindowIfOffscreen(brokeredWindow);
      } else {
        staggerWindow(brokeredWindow);
      }

      if (windowCreator.getBrokeredWindowConsumer() != null) {
        windowCreator.getBrokeredWindowConsumer().IBrokeredWindowConsumer_consume(brokeredWindow);
      }

      brokeredWindow.show();
    }
  }
  /**
   * ModalStatusDialogs are modal, *do nothing*, information dialogs which
   * can be used for temporarily entirely disabling the workstation so that
   * some long-running operation can be performed.
   */
  private class ModalStatusDialog extends WilyJDialog {
    private JLabel fStatusMessageLabel;
    public ModalStatusDialog(String statusMessage) {
      super(ThornhillWindowBroker.this.getGenericServices(),
            getDummyFrame(),
            ThornhillWindowBroker.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Status_Dialog_Title"),
            true,
            2);

      fStatusMessageLabel = new JLabel(statusMessage);
      JPanel contentPane = new JPanel();
      contentPane.add(fStatusMessageLabel);
      contentPane.setBorder(kStandardEmptyBorder);

      setContentPane(contentPane);


      setAllowCloseRequest(false);
    }

    public void doRespondToCloseRequest() {
      // do nothing
    }
  }

}
