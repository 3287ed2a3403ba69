/*
 * Opens the active feedback window and connects it to live monitoring data from the main PO. The
 * constructor looks up three remote services, then builds three models and bundles them into the
 * FeedbackUIParams that the window receives. showNewFeedbackWindow either brings an open window
 * forward or subscribes the event, denied-agent and cluster queries and then launches a new
 * window. Each subscription callback writes into one of the shared models. Each callback that
 * registers is added to fQueryTracker, and closing the window tears the tracker down.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.em.monitor.isengard.IClusterMonitorService;
import com.dorratra.apm.em.monitor.isengard.IEventMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClusterNotificationCallbackHandler;
import com.dorratra.apm.em.monitor.isengard.notification.ICriticalEventNotificationCallbackHandler;
import com.dorratra.apm.monitor.ClusterMonitorParams;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.CriticalEventModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.DeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;
import com.dorratra.introscope.console.thornhill.ui.ABrokeredWindow;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancer.AgentDisallowNotification;
import com.dorratra.introscope.spec.server.beans.loadbalancer.ILoadBalancerAdmin;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

public class ActiveFeedbackWindowUtil
{

	private IEventMonitorService fEventMonitorService;
	private IClusterMonitorService fAPMClusterStatusService;
	private ILoadBalancerAdmin fLoadBalancerAdmin;
	private IEventDataModel fEventDataModel;
	private IDeniedAgentModel fDeniedAgentListModel;
	private APMStatusModel fClusterStatusModel;
	private ActiveFeedbackWindow fActiveFeedbackUI;
	private AtomicInteger fCallbackCount = new AtomicInteger();

	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUserInterface;
	private FeedbackUIParams fParams;
	private AsyncNotificationCallback<IClusterNotificationCallbackHandler> fClusterStatusNotificationCallbackHandler;
	/**
	 * Holds each notification callback that registered, so that closing the window can close all
	 * of them together; a failed subscription is never added.
	 */
	private CloseableTracker fQueryTracker;

	public ActiveFeedbackWindowUtil(IGenericServices genericServices, ThornhillUserInterface thornhillUserInterface)
	{

		fGenericServices = genericServices;
		fThornhillUserInterface = thornhillUserInterface;
		// The tracker reports through the module feedback of the UI's generic services, not
		// through fGenericServices.
		fQueryTracker = new CloseableTracker(fThornhillUserInterface.getGenericServices().IGenericServices_getModuleFeedback());
		// Services are looked up before the models are built. A failed lookup leaves its field
		// null, and each execute method checks that before subscribing.
		initServices();
		initModels();
	}

	/**
	 * Each query handles its own failures, so an event query that fails still lets the
	 * denied-agent and cluster queries run.
	 */
	private void executeFeedbackQueries()
	{
		executeEventQuery();
		executeDeniedAgentsQuery();
		executeClusterQuery();
	}

	/**
	 * If the window constructor throws ServerNotAvailableException, the error goes only to verbose
	 * feedback, and the null check below guards the sizing and display steps.
	 */
	public void launchAPMStatusUI()
	{
		try
		{
			fActiveFeedbackUI = new ActiveFeedbackWindow(fGenericServices, fThornhillUserInterface.getThornhillUserInterface().getWindowBroker(), fThornhillUserInterface, fParams);
			fThornhillUserInterface.getThornhillUserInterface().getWindowBroker().addOrMoveWindowToFrontOfList(fActiveFeedbackUI);
		}
		catch (ServerNotAvailableException e)
		{
			getModuleFeedback().verbose(e);
		}

		if (fActiveFeedbackUI != null)
		{
			// The window is set to its preferred size first, so the fit check measures the size it
			// will really open at; a window that does not fit is moved before it is shrunk.
			fActiveFeedbackUI.setSize(fActiveFeedbackUI.getPreferredSize());

			if (!WilyUIUtilities.windowCanFitOnScreen(fActiveFeedbackUI))
			{
				WilyUIUtilities.relocateWindowToFitOnScreen(fActiveFeedbackUI);
				WilyUIUtilities.resizeWindowToFitOnScreen(fActiveFeedbackUI);
			}
			// A listener is added to each launched window so that closing it ends the
			// subscriptions started for it.
			fActiveFeedbackUI.addWindowListener(new ServiceWindowAdapter());
			fActiveFeedbackUI.pack();
			ContainerSupport.showAndForceToFrontWithFocus(fActiveFeedbackUI);
		}
	}

	/**
	 * Ends every tracked subscription when the user closes the feedback window.
	 */
	private class ServiceWindowAdapter extends WindowAdapter
	{

		@Override
		public void windowClosing(WindowEvent e)
		{
			if (fQueryTracker != null)
				fQueryTracker.teardown();
		}
	}

	/**
	 * All three lookups share one try block, so a failure stops the rest. For example, if the
	 * cluster lookup throws, the event service is already set and the load balancer stays null.
	 * The error is logged as an info summary plus a debug trace.
	 */
	protected void initServices()
	{
		try
		{
			fEventMonitorService = MessageServiceFactory2.getService(fThornhillUserInterface.getMainPO(), IEventMonitorService.class);
			fAPMClusterStatusService = MessageServiceFactory2.getService(fThornhillUserInterface.getMainPO(), IClusterMonitorService.class);
			fLoadBalancerAdmin = MessageServiceFactory2.getService(fThornhillUserInterface.getMainPO(),
					ILoadBalancerAdmin.class);
		}
		catch (ConnectionException exc)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.ConnectionException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exc);
		}
		catch (ServiceException exc)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.ServiceException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exc);
		}

	}

	/**
	 * The window receives these same model instances through fParams, so what the callbacks write
	 * reaches the window. The cluster model is the builder's required base, and the other two are
	 * added to it.
	 */
	private void initModels()
	{
		fClusterStatusModel = new APMStatusModel();
		fEventDataModel = new CriticalEventModel();
		fDeniedAgentListModel = new DeniedAgentModel();
		FeedbackUIParams.Builder builder = new FeedbackUIParams.Builder(fClusterStatusModel).
				addDeniedAgentDataModel(fDeniedAgentListModel).
				addEventDataModel(fEventDataModel);
		fParams = builder.build();
	}

	/**
	 * Unlike the other queries, this one sets a user-visible exception message on its model when
	 * the service is missing as well as when the subscription fails.
	 */
	private void executeClusterQuery()
	{
		if (fAPMClusterStatusService == null)
		{
			fClusterStatusModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.ExceptionMessage"));
			return;
		}
		try
		{
			// The callback runs on the main PO and delivers cluster notifications into
			// fClusterStatusModel. It is kept in a field as well as in the tracker.
			fClusterStatusNotificationCallbackHandler = new AsyncNotificationCallback<IClusterNotificationCallbackHandler>(
					fThornhillUserInterface.getMainPO(),
					IClusterNotificationCallbackHandler.class, fClusterStatusModel);

			ClusterMonitorParams.Builder builder = new ClusterMonitorParams.Builder(fThornhillUserInterface.getCurrentSessionToken());
			fAPMClusterStatusService.subscribeForClusterConfigurationChanges(builder.build(), fClusterStatusNotificationCallbackHandler);
			// The callback is tracked only after the subscription call returns, so a subscription
			// that threw is never closed later.
			fQueryTracker.addCloseable(fClusterStatusNotificationCallbackHandler);

		}
		catch (ConnectionException exc)
		{
			fClusterStatusModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.ExceptionMessage"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(Messages.getString("ActiveFeedbackWindowUtil.ConnectionExceptionMessage", exc.getMessage()));
		}
		catch (IllegalSessionException exc)
		{
			fClusterStatusModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.ExceptionMessage"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(Messages.getString("ActiveFeedbackWindowUtil.IllegalSessionException", exc.getMessage()));
		}
		catch (IllegalActivityException e)
		{
			fClusterStatusModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.ExceptionMessage"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(Messages.getString("ActiveFeedbackWindowUtil.PermissionException", e.getMessage()));
		}
	}

	/**
	 * A missing event service returns without setting a message, so the event model shows no error
	 * in that case.
	 */
	private void executeEventQuery()
	{
		if (fEventMonitorService == null)
			return;

		EventMonitorParams.Builder<MonitorType> builder = new EventMonitorParams.Builder<MonitorType>(fThornhillUserInterface.getCurrentSessionToken());

		AsyncNotificationCallback<ICriticalEventNotificationCallbackHandler> eventNotificationCallbackHandler = new AsyncNotificationCallback<ICriticalEventNotificationCallbackHandler>(
				fThornhillUserInterface.getMainPO(),
				ICriticalEventNotificationCallbackHandler.class, fEventDataModel);

		try
		{
			// The subscription covers every cluster node and every event type, not one node or a
			// filtered set.
			builder.subscribeToAllClusterNodes().subscribeToAllEvents();
			fEventMonitorService.subscribeToActiveCriticalEvents(builder.build(), eventNotificationCallbackHandler);
			fQueryTracker.addCloseable(eventNotificationCallbackHandler);

		}
		catch (ConnectionException exc)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.ConnectionException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exc);
			fEventDataModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.ConnectionException_UI"));
		}
		catch (IllegalSessionException exc)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.IllegalSessionException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exc);
			fEventDataModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.IllegalSessionException_UI"));
		}
		catch (IllegalActivityException e)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.PermissionException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(e);
			fEventDataModel.setExceptionMessage(Messages.getString("ActiveFeedbackWindowUtil.PermissionException_UI"));
		}

	}

	/**
	 * Registers a notification object that feeds disallowed agents into fDeniedAgentListModel.
	 * Failures are only logged, so the denied-agent model never gets an exception message.
	 */
	private void executeDeniedAgentsQuery()
	{
		if (fLoadBalancerAdmin == null)
			return;

		AgentDisallowNotification agentDisallowNotification = new AgentDisallowNotification(fThornhillUserInterface.getMainPO(), fDeniedAgentListModel);
		try
		{
			fLoadBalancerAdmin.registerDisallowNotification(agentDisallowNotification);
			fQueryTracker.addCloseable(agentDisallowNotification);
		}
		catch (ConnectionException exception)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.ConnectionException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exception);
		}
		catch (EndpointNotFoundException exception)
		{
			fThornhillUserInterface.getConsole().getModuleFeedback().info(Messages.getString("ActiveFeedbackWindowUtil.EndpointNotFoundException"));
			fThornhillUserInterface.getConsole().getModuleFeedback().debug(exception);
		}

	}

	public ABrokeredWindow getFeedbackUI()
	{
		return fActiveFeedbackUI;
	}

	public final IModuleFeedbackChannel getModuleFeedback()
	{
		return fGenericServices.IGenericServices_getModuleFeedback();
	}

	/**
	 * Returns true when an open feedback window was only brought to the front, and false when
	 * queries ran and a new window was launched. Queries run only in the second case, so an open
	 * window never gets a second set of subscriptions.
	 */
	public boolean showNewFeedbackWindow()
	{
		ActiveFeedbackWindow fActiveFeedbackUINew = (ActiveFeedbackWindow) fThornhillUserInterface.getThornhillUserInterface().getWindowBroker()
				.getExistingWindow(ActiveFeedbackWindow.class);
		if (fActiveFeedbackUINew != null)
		{
			ContainerSupport.showAndForceToFrontWithFocus(fActiveFeedbackUINew);
			return true;
		}
		// The queries run before the window exists, so models that failed already carry their
		// exception messages when the window first reads them.
		executeFeedbackQueries();
		launchAPMStatusUI();
		return false;
	}
}
