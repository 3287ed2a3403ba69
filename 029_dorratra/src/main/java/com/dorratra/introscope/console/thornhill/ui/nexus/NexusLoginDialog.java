/*
 * Builds the fixed-size login window, centered on screen, whose content is a NexusLoginPanel that
 * also supplies the default button. The window tells its broker it is never savable or dirty, so
 * it can always close without saving. dispose tears down the window and then the panel before
 * releasing the frame. Login failures are passed on to the panel for display.
 */
package com.dorratra.introscope.console.thornhill.ui.nexus;

import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.ABrokeredWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.io.NexusLocator;

import java.awt.Dimension;
import java.awt.Toolkit;

public class NexusLoginDialog extends ABrokeredWindow implements KThornhillUserInterfaceConstants {

  private static final long serialVersionUID = 368437978633313550L;
  /**
   * Created once in the constructor; it is used as content pane, default-button source and error
   * display, and is torn down in dispose.
   */
  private NexusLoginPanel fLoginPanel;

  public NexusLoginDialog(IGenericServices genericServices, NexusLocator nexusLocator, NexusUserInterface nexusUI, PreferencesManager manager) {
	super(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Dialog_Window"), "workstation_window_icon16",   //$NON-NLS-1$
        "LoginWindow", //$NON-NLS-1$
        genericServices, nexusUI.getThornhillUI().getThornhillWindowBroker(), nexusUI.getThornhillUI());
    // Pairs the title with the connect-status message, separated by a space, so assistive tools
    // announce both.
    String accessibleName = genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Dialog_Window") + " " + genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Login_Please_Connect_Status_Message");
    resetAccessibleConttext(accessibleName);
    fLoginPanel = new NexusLoginPanel(getGenericServices(),
        nexusLocator, nexusUI, manager, this);
    // Pressing Enter anywhere in the window triggers the panel's default button.
    getRootPane().setDefaultButton(fLoginPanel.getDefaultButton());
    setResizable(false);
    setContentPane(fLoginPanel);
    Dimension desktop = Toolkit.getDefaultToolkit().getScreenSize();
    // Size must be set before getSize is read, otherwise the centering below would use a stale
    // size.
    setSize(getPreferredSize());
    Dimension frameSize = getSize();
    // Centers the window; on a 1920x1080 screen a 400x300 window is placed at (760, 390).
    setLocation((desktop.width - frameSize.width) / 2,
        (desktop.height - frameSize.height) / 2);
  }

  public boolean isSavable() {
    return false;
  }

  public boolean isDirty() {
    return false;
  }
  
  public boolean saveDirtyStateSync() {
    return true;
  }
  
  public void loseDirtyStateSync() {}
  
  /**
   * Window teardown comes first, then the panel's, and only then the frame is disposed.
   */
  public void dispose() {
    super.teardown();
    fLoginPanel.teardown();
    super.dispose();
  }

  public void showErrorDialogSync(LoginFailedException lfe) {
    fLoginPanel.showErrorDialogSync(lfe);
  }
  
  // Clears the accessible name, then sets it to the given text
  protected void resetAccessibleConttext(String theString)
  {
      getAccessibleContext().setAccessibleName("");
      getAccessibleContext().setAccessibleName(theString); 
  }

}
