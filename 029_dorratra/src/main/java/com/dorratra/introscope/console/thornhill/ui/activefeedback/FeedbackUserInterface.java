package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.feedbackui.FeedbackUserInterfaceManager;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.Messages;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJFrame;

import javax.swing.Action;

/**
 * User Interface class for Feed Back Module
 * 
 */
public class FeedbackUserInterface extends AManagerUserInterface {

  /** Action Group for Feedback menu * */
  private CompoundExtendedAction fFeedbackAction;

  /** Feed back UI Manager * */
  private FeedbackUserInterfaceManager fFeedbackUIManager;
  
  /**
   * Feeback Window Action
   */
  private static IExtendedAction fFeedbackWindowAction; 
  
  private ThornhillUserInterface fThornhillUserInterface;

	/**
	 * The same message key supplies both the group's label and its tooltip.
	 */
	private String FEEDBACKACTION = "FeedbackUIEntryToolbar.feedbackAction"; //$NON-NLS-1$

  /**
   * Constructor taking generic services, thronhillAU instance.
   * 
   * @param genericServices
   * @param userInterface
   * @param manager
   */
  public FeedbackUserInterface(final IGenericServices genericServices, final ThornhillUserInterface userInterface, final FeedbackUserInterfaceManager manager) {
	super(genericServices, userInterface, manager);
	fFeedbackUIManager = manager;
  }

  /**
   * Each call builds a new group and replaces the static window action, so getFeedbackWindowAction
   * returns the action from the most recent call.
   */
  public Action getAction(final ThornhillUserInterface thornhillUI, final ExtendedJFrame owningWindow) {
    fFeedbackAction = new CompoundExtendedAction(Messages.getString(FEEDBACKACTION)); //$NON-NLS-1$

    // short description to be shown as a tool tip for the action
    fFeedbackAction.putValue(Action.SHORT_DESCRIPTION, Messages.getString(FEEDBACKACTION)); //$NON-NLS-1$

    // create an action to open the feedback window
    fFeedbackWindowAction = new ActiveFeedbackWindowAction(thornhillUI.getGenericServices(), thornhillUI);
    final Activity activity = new Activity(Activity.kAUFActivity, this);
    final EnforcePermissionsAction epa = new EnforcePermissionsAction(ServerResource.kServerResource, activity, thornhillUI.getAllManagersHandle().getNexusManager());
    // The permission-enforcing action is added before the window action, so it comes first in the
    // compound group.
    fFeedbackAction.addExtendedAction(epa);
    fFeedbackAction.addExtendedAction(fFeedbackWindowAction);
    return fFeedbackAction;
  }
  
  /**
   * Both arguments are ignored. This returns null until getAction has run at least once.
   */
  public static IExtendedAction getFeedbackWindowAction(final IGenericServices genericServices, final ThornhillUserInterface thornhillUserInterface) {
	    return fFeedbackWindowAction;
	  }

  public FeedbackUserInterfaceManager getfFeedbackUIManager() {
	return fFeedbackUIManager;
}

}
