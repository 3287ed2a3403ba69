/*
 * Shows a single toolbar button that opens the feedback window and swaps its icon between a normal
 * and an active image according to the reported system health. The constructor builds the button
 * first and only then registers a heartbeat listener. Both the image broker and the heartbeat
 * service are fetched from the workstation plugin's OSGi bundle context. tearDown passes this
 * toolbar to IconStateChangeListener's tear-down call, the counterpart of the lookup made when the
 * listener was registered.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.ActiveFeedbackWindowAction;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IFeedbackHeartbeatNotificationListener;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IFeedbackHeartbeatNotificationService;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IconStateChangeListener;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.swing.WilyFocusableToolbarButton;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JToolBar;

import org.osgi.framework.ServiceReference;

/**
 * <code>FeedbackUIEntryToolbar</code> represents the toolbar entry that
 * appears in the workstation toolbar.  It contains the icon, and 
 * allows the user to access the Feedback UI.
 */
public class FeedbackUIEntryToolbar extends JToolBar {



	private static final long serialVersionUID = 798557142454963538L;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUserInterface;
	private WilyFocusableToolbarButton fFeedbackButton;
	private MutableExtendedActionWrapper fEntryAction;
	
	/**
	 * Message key used to look up the button's tooltip text.
	 */
	private String FEEDBACKACTION = "FeedbackUIEntryToolbar.feedbackAction";
	
	private ImageBroker fImageBroker;

	public FeedbackUIEntryToolbar(IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface) {
		fGenericServices = genericServices;
		fThornhillUserInterface = thornhillUserInterface;

		initUI();
		// Runs after initUI, so that fEntryAction and fImageBroker, which updateIconState uses,
		// already exist by the time the listener is registered.
		initializeStatusListener();
	}

	protected void initUI() {
		setLayout(new FlowLayout());
		setFloatable(false);
		setRollover(true);
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder());

		IExtendedAction action = new ActiveFeedbackWindowAction(
				fGenericServices, fThornhillUserInterface);

		ServiceReference serviceReference = WorkstationPlugin.getDefault()
				.getBundleContext().getServiceReference(
						ImageBroker.class.getName());
		fImageBroker = (ImageBroker) WorkstationPlugin.getDefault()
				.getBundleContext().getService(serviceReference);

		// Set up an entry action that is mutable.  This type
		// of action allows us to swap images as the state changes.
		fEntryAction = new MutableExtendedActionWrapper();
		fEntryAction.putValue(Action.SMALL_ICON, fImageBroker
				.getImageIcon("normal_feedbackAction_Icon"));
		fEntryAction.putValue(Action.SHORT_DESCRIPTION, Messages.getString(FEEDBACKACTION));
		fEntryAction.setExtendedAction(action);
		
		// Overriding getInsets to return zero removes the button's padding, so the button takes up
		// only the space of its icon in the toolbar.
		fFeedbackButton = new WilyFocusableToolbarButton(fEntryAction) {

			public Insets getInsets() {
				return new Insets(0, 0, 0, 0);
			}
		};

		add(fFeedbackButton);

	}

	public void updateIconState(SystemHealthStatus status) 
	{

    	// A healthy status restores the normal icon, and any other status shows the active icon.
    	// The icon is set on the wrapped action rather than on the button, and revalidate asks the
    	// toolbar to lay itself out again.
    	if( status.isHealthy())
    	{
			fEntryAction.IExtendedAction_setIcon(fImageBroker
					.getImageIcon("normal_feedbackAction_Icon"));
    	}
    	else
    	{
    		fEntryAction.IExtendedAction_setIcon(fImageBroker
    				.getImageIcon("active_feedbackAction_Icon"));
    	}
    	revalidate();

	}
	
	protected void initializeStatusListener()
	{
		IFeedbackHeartbeatNotificationListener listener = IconStateChangeListener.getIconStateChangeListener(this);
		ServiceReference serviceReference = WorkstationPlugin.getDefault()
				.getBundleContext().getServiceReference(
						IFeedbackHeartbeatNotificationService.class.getName());
		// Without a registered feedback service no listener is added, so the icon stays at the
		// normal image set in initUI.
		if (serviceReference != null) {
			IFeedbackHeartbeatNotificationService feedbackService = (IFeedbackHeartbeatNotificationService) WorkstationPlugin
					.getDefault().getBundleContext().getService(
							serviceReference);
			feedbackService.addNotificationListener(listener);
		}
		
	}
	
	public void tearDown()
	{
		IconStateChangeListener.tearDownStateChangeListener(this);
	}

}
