/*
 * A brokered window whose content pane is an ActiveFeedbackWindowContent built from the given
 * params, and whose title is formatted from the logged-in user name and the nexus host and port.
 * While the window is open, it mutes the feedback heartbeat notification service, looked up in the
 * workstation plugin's OSGi bundle context, and it turns notifications back on when the window is
 * closing. It never reports unsaved changes, prefers a size of 1000x600, and its teardown also
 * tears down the content.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhill.ui.ABrokeredWindow;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.osgi.framework.ServiceReference;

public class ActiveFeedbackWindow extends ABrokeredWindow
{
	private static final long serialVersionUID = -6372532148888557010L;
	private ActiveFeedbackWindowContent fActiveFeedbackWindowContent;
	/**
	 * 
	 * @param genericServices
	 * @param windowBroker
	 * @param thornhillUI
	 * @param params
	 * @throws ServerNotAvailableException
	 */
	public ActiveFeedbackWindow(IGenericServices genericServices, ThornhillWindowBroker windowBroker, ThornhillUserInterface thornhillUI, 
					FeedbackUIParams params) throws ServerNotAvailableException
	{
		super(Messages.getString("ActiveFeedbackWindow.WindowName",  //$NON-NLS-1$
				thornhillUI.getNexusUI().getNexusManager().getLoginSession().getLoggedInThornhillUser().getUserName(),
				thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
				thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()),
				"Feedback_Window_icon16",  //$NON-NLS-1$
				"ActiveUserFeedbackWindowType",  //$NON-NLS-1$
				genericServices,  
				windowBroker,  
				thornhillUI);
		// The content is built after the superclass constructor has run, so
		// getUserInterfaceServices is available; it must exist before initUI installs it as the
		// content pane.
		fActiveFeedbackWindowContent = createContentPane(params);
		addWindowListener(new FeedbackWindowManagerListener());
		initUI();
		
		// The window opens 20 pixels in from the top-left corner of the screen.
		this.setLocation(20, 20);
	}
	
	private ActiveFeedbackWindowContent createContentPane(FeedbackUIParams params){
		
		return new ActiveFeedbackWindowContent(this, params,  getUserInterfaceServices());
		
	}
	/**
	 * Initialize the window.
	 */
	private void initUI()
	{
		this.setContentPane(fActiveFeedbackWindowContent);
	}
	/**
	 * There is nothing to save here: the window always reports clean and not savable, discarding
	 * does nothing, and the save request returns true without doing any work.
	 */
	public boolean isDirty() {
		return false;
	}
	public boolean isSavable() {
		return false;
	}
	public void loseDirtyStateSync() {
		//placeholder
	}
	public boolean saveDirtyStateSync() {
		return true;
	}
	public Dimension getPreferredSize() {
		return new Dimension(1000,600);
	}
	
	@Override
	protected void teardown()
	{
		// The superclass teardown runs first; then the content is torn down and dropped, so the
		// content must not be used after this call.
		super.teardown();
		fActiveFeedbackWindowContent.teardown();
		fActiveFeedbackWindowContent = null;
	}
	private class FeedbackWindowManagerListener extends WindowAdapter{
		//the feedback window is now open, mute the heartbeat poller
		@Override
		public void windowOpened(WindowEvent e) {
			// If no heartbeat service is registered the reference is null and nothing is muted;
			// otherwise the service is fetched from the bundle context and muted.
			ServiceReference serviceReference = WorkstationPlugin.getDefault().getBundleContext().getServiceReference(IFeedbackHeartbeatNotificationService.class.getName());
			if (serviceReference != null) {
				IFeedbackHeartbeatNotificationService feedbackService = (IFeedbackHeartbeatNotificationService) WorkstationPlugin.getDefault().getBundleContext().getService(serviceReference);
				feedbackService.muteNotifications();
			}
		}	
		//the feedback window has closed, turn the heart beat poller on , it was in mute mode when window opened.
		@Override
		public void windowClosing(WindowEvent e) {
			// Notifications are turned back on when the window starts closing, not after it has
			// closed; without a registered service, this step does nothing.
			ServiceReference serviceReference = WorkstationPlugin.getDefault().getBundleContext().getServiceReference(IFeedbackHeartbeatNotificationService.class.getName());
			if (serviceReference != null) {
				IFeedbackHeartbeatNotificationService feedbackService = (IFeedbackHeartbeatNotificationService) WorkstationPlugin.getDefault().getBundleContext().getService(serviceReference);
				feedbackService.enableNotifications();
			}
		}
		
		
	}
	
}
