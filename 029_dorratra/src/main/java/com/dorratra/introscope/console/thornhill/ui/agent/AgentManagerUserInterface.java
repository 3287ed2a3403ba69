/*
 * Sets up the console's agent-side user interface for metrics, metric paths, agents, processes and
 * hosts. The constructor hands the manager to the superclass and ties this instance to five item
 * types. It also registers Eclipse adapter factories that turn each Thornhill item object into an
 * ASelectable. Context-menu commands for metrics and metric paths come from the alert, metric
 * grouping and SNMP collection UIs. getPromptAndMountHistoricalAgentAction chains a permission
 * check, a database check, an agent chooser dialog, the mount itself and a caller-supplied
 * selection step into one compound action.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.domain.ThornhillDomainSelectable;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EditEntityAlertAction;
import com.dorratra.introscope.console.thornhill.ui.entityalert.SetAlertNotificationsAction;
import com.dorratra.introscope.console.thornhill.ui.util.EnforceAnyDomainPermissionsAction;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentMountException;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.core.runtime.Platform;

public class AgentManagerUserInterface extends AManagerUserInterface
{
	public AgentManagerUserInterface(
		IGenericServices iGenericServices,
		ThornhillUserInterface tui,
		AgentManager attributeManager)
	{
		// The superclass must be built first so that getGenericServices and the manager getters
		// work in the factories and actions created below.
		super(iGenericServices,tui,attributeManager);
		
		// The same instance is passed for each of the five item types, so this one object serves
		// metric, metric path, agent, process and host items.
		tui.trackManagingUserInterface(this, MetricItemType.kMetricItemType);
		tui.trackManagingUserInterface(this, MetricPathItemType.kMetricPathItemType);
		tui.trackManagingUserInterface(this, AgentItemType.kAgentItemType);
		tui.trackManagingUserInterface(this, ProcessItemType.kProcessItemType);
		tui.trackManagingUserInterface(this, HostItemType.kHostItemType);
		
		
		// Platform.getAdapterManager().registerAdapters binds each factory to exactly one item
		// class. ThornhillDomain gets a factory here even though it is not among the tracked item
		// types above.
		Platform.getAdapterManager().registerAdapters(new AgentAdapterFactory(), ThornhillAgent.class);
		Platform.getAdapterManager().registerAdapters(new HostAdapterFactory(), ThornhillHost.class);
		Platform.getAdapterManager().registerAdapters(new ProcessAdapterFactory(), ThornhillProcess.class);
		Platform.getAdapterManager().registerAdapters(new MetricAdapterFactory(), ThornhillMetric.class);
		Platform.getAdapterManager().registerAdapters(new MetricPathAdapterFactory(), ThornhillMetricPath.class);
		Platform.getAdapterManager().registerAdapters(new DomainAdapterFactory(), ThornhillDomain.class);
	}

	/**
	 * Casts the adaptable to ThornhillAgent, so the factory must only receive objects of the class
	 * it was registered for. The agent, metric and metric path selectables also receive this UI;
	 * the host, process and domain selectables do not.
	 */
	private class AgentAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillAgentSelectable((ThornhillAgent) adaptableObject, getGenericServices(), null, AgentManagerUserInterface.this);
		}
	}

	private class HostAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillHostSelectable((ThornhillHost) adaptableObject, getGenericServices(), null);
		}
	}

	private class ProcessAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillProcessSelectable((ThornhillProcess) adaptableObject, getGenericServices(), null);
		}
	}

	private class MetricAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillMetricSelectable((ThornhillMetric)adaptableObject, getGenericServices(), null, AgentManagerUserInterface.this);
		}
	}

	private class MetricPathAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillMetricPathSelectable((ThornhillMetricPath)adaptableObject, getGenericServices(), null, AgentManagerUserInterface.this);
		}
	}

	private class DomainAdapterFactory extends AThornhillItemAdapterFactory
	{
		protected ASelectable getSelectable(Object adaptableObject)
		{
			return new ThornhillDomainSelectable((ThornhillDomain) adaptableObject, getGenericServices(), null);
		}
	}

	/**
	 * Casts the manager held by the superclass, which is the AgentManager the constructor passed
	 * to it.
	 */
	public AgentManager getAgentManager()
	{
		return (AgentManager) getThornhillConsoleManager();
	}

	/**
	 * The item must not be null because its type is read directly. Metric and metric path items
	 * get extra commands appended to the superclass list, and every other type gets that list
	 * unchanged.
	 */
	public List getContextualCommands(Component parent, IThornhillItem item)
	{
		List commandList = super.getContextualCommands(parent, item);

		if (item.getType().equals(MetricItemType.kMetricItemType))
			addContextualCommandsForMetric(parent, (ThornhillMetric) item, commandList);
		else if (item.getType().equals(MetricPathItemType.kMetricPathItemType))
			addContextualCommandsForResource(parent, (ThornhillMetricPath) item, commandList);

		return commandList;
	}

	/**
	 * Menu order for a metric is alert, then metric grouping, then SNMP collection.
	 */
	private void addContextualCommandsForMetric(Component parent, ThornhillMetric metric, List commandList)
	{
		// Each getter creates a new action from the owning sub-UI on every call, so nothing is
		// cached between menus.
		commandList.add(getCreateSimpleAlertFromMetricAction(parent, metric));
		commandList.add(getCreateMetricGroupingFromMetricAction(parent, metric));
		commandList.add(getCreateSnmpCollectionFromMetricAction(parent, metric));
	}

	public IExtendedAction getCreateSimpleAlertFromMetricAction(Component parent, ThornhillMetric metric)
	{
		return getThornhillUserInterface().getAlertUI().getCreateSimpleAlertFromMetricAction(parent, metric);
	}

	public IExtendedAction getCreateMetricGroupingFromMetricAction(Component parent, ThornhillMetric metric)
	{
		return getThornhillUserInterface().getMetricGroupingUI().getCreateMetricGroupingFromMetricAction(parent, metric);
	}

	public IExtendedAction getCreateSnmpCollectionFromMetricAction(Component parent, ThornhillMetric metric)
	{
		return getThornhillUserInterface().getSnmpCollectionUI().getCreateSnmpCollectionFromMetricAction(parent, metric);
	}

	/**
	 * A metric path gets only grouping and simple-alert commands, in that order. The SNMP
	 * collection, entity alert and alert notification getters are not added here.
	 */
	private void addContextualCommandsForResource(Component parent, ThornhillMetricPath resource, List commandList)
	{
		commandList.add(getCreateMetricGroupingFromMetricPathAction(parent, resource));
		commandList.add(getCreateSimpleAlertFromMetricPathAction(parent, resource));
	}

	public IExtendedAction getCreateMetricGroupingFromMetricPathAction(Component parent, ThornhillMetricPath resource)
	{
		return getThornhillUserInterface().getMetricGroupingUI().getCreateMetricGroupingFromMetricPathAction(parent, resource);
	}
    
	/**
	 * Unlike the neighbouring getters, this builds its action directly instead of delegating to
	 * another sub-UI.
	 */
	public IExtendedAction getCreateEntityAlertFromMetricPathAction(Component parent, ThornhillMetricPath metricPath)
	{
		return new EditEntityAlertAction(getThornhillUserInterface(), parent, metricPath);
	}
    
	public IExtendedAction getSetAlertNotificationsFromMetricPathAction(Component parent, ThornhillMetricPath metricPath)
	{
		return new SetAlertNotificationsAction(getThornhillUserInterface(), parent, metricPath);
	}    

	public IExtendedAction getCreateSimpleAlertFromMetricPathAction(Component parent, ThornhillMetricPath resource)
	{
		return getThornhillUserInterface().getAlertUI().getCreateSimpleAlertFromMetricPathAction(parent, resource);
	}

	public IExtendedAction getCreateSnmpCollectionFromMetricPathAction(Component parent, ThornhillMetricPath resource)
	{
		return getThornhillUserInterface().getSnmpCollectionUI().getCreateSnmpCollectionFromMetricPathAction(parent, resource);
	}

	/**
	 * This is the producer step of the mount chain. Its product is the AgentName picked in the
	 * dialog, and it stays null when the dialog is cancelled or reading the choice fails.
	 */
	private class ChooseAgentToMountAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -2403600082931800364L;
		
		public ChooseAgentToMountAction(Component parentComponent)
		{
			// Consumer is false and producer is true, so this step takes no input from earlier
			// actions but offers its chosen agent to later ones.
			setIsConsumer(false);
			setIsProducer(true);
			fParentComponent = parentComponent;
		}
		
		private Component fParentComponent;
		
		public void doTriggerAction(ActionEvent n) throws ExtendedActionException
		{
			putUpDialog();
		}
		
		private AgentName fChosenAgent;
		
		public Object IExtendedAction_getProduct()
		{
			return fChosenAgent;
		}

		private void putUpDialog() throws ExtendedActionException
		{
			// The dialog gets this UI so it can reach the agent manager and localizer.
			HistoricalAgentChooserDialog dialog = null;
			dialog = new HistoricalAgentChooserDialog(getGenericServices(),fParentComponent,AgentManagerUserInterface.this);
			dialog.pack();
			dialog.show();
			// The cancelled flag is set from accepted() after show() returns. The choice is read
			// only when the dialog was accepted.
			boolean cancelled = !dialog.accepted();
			setCancelled(cancelled);
			if (!cancelled)
			{
				try
				{
					// Any exception from reading the choice becomes an ExtendedActionException,
					// leaving fChosenAgent unset.
					fChosenAgent = dialog.getChosenProcess();
				}
				catch (Exception e)
				{
					throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
				}
			}
		}

		/**
		 * The step is enabled only while the nexus manager reports a logged-in session.
		 */
		boolean computeEnableState()
		{
			return getThornhillUserInterface().getAllManagersHandle().getNexusManager().isLoggedIn();
		}
	}
	
	/**
	 * Steps run in the order added: domain permission check, database availability, agent chooser,
	 * mount, then selectItemAction. The mount takes an AgentName as input and returns the same
	 * name as its product, so it sits between the chooser and the caller's selection step.
	 */
	public IExtendedAction getPromptAndMountHistoricalAgentAction
		(Component parentComponent,IExtendedAction selectItemAction)
	{
		CompoundExtendedAction promptAndMountAction =
			new CompoundExtendedAction
				(getStringLocalizer().IStringLocalizer_getLocalizedString("Mount_Historical_Process_Command"));

		// The mount permission uses kMountAgent with a null second argument, and
		// EnforceAnyDomainPermissionsAction checks it against the Thornhill UI.
		Activity mountActivity = new Activity(Activity.kMountAgent,null);
		EnforceAnyDomainPermissionsAction pbec = 
			new EnforceAnyDomainPermissionsAction(mountActivity, getThornhillUserInterface());
		promptAndMountAction.addExtendedAction(pbec);

		// This database availability check comes from the feature manager rather than being built
		// here.
		IExtendedAction enforcer =
			getThornhillUserInterface().getAllManagersHandle().getFeatureManager().getDatabaseAvailableEnforcementAction();
		promptAndMountAction.addExtendedAction(enforcer);
		promptAndMountAction.addExtendedAction(new ChooseAgentToMountAction(parentComponent));
		promptAndMountAction.addExtendedAction(new MountHistoricalAgentAction());
		promptAndMountAction.addExtendedAction(selectItemAction);
		return promptAndMountAction;
	}


	/**
	 * This is the two-way step that mounts the chosen agent on the server and can unmount it again
	 * on undo. Its input and its output are both the same AgentName.
	 */
	private class MountHistoricalAgentAction extends ATwoWayExtendedAction
	{
		private static final long serialVersionUID = 2109647903637970211L;

		public MountHistoricalAgentAction()
		{
			setIsProducer(true);
			setIsConsumer(true);
		}
		
		/**
		 * Returns once the mount has finished, so later actions in the chain see the mounted agent,
		 * and a failed mount stops the chain.
		 */
		public void doTriggerAction(ActionEvent n) throws ExtendedActionException
		{
			try
			{
				getAgentManager().mountHistoricalProcessOnServer(fAgentProcess);
			}
			catch (AgentMountException ame)
			{
				// An AgentMountException gets a user warning and verbose logging and cancels the
				// chain. Any other exception is logged as an error and reaches the chain as an
				// ExtendedActionException.
				WilyJDialog.showMessageDialog(getGenericServices(), null,
						Messages.getString("AgentMountDialog.WarningMessage"),  //$NON-NLS-1$
						Messages.getString("AgentMountDialog.title"),
						JOptionPane.WARNING_MESSAGE);
				getModuleFeedback().verbose(ame);
				setCancelled(true);
			}
			catch (Exception e1)
			{
				getModuleFeedback().error(e1);
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e1);
			}
		}
		
		/**
		 * Undo unmounts on the calling thread and turns failures into an ExtendedActionException,
		 * like the mount.
		 */
		public void doUndoAction() throws ExtendedActionException
		{
			try
			{
				// Undo unmounts the same fAgentProcess that the trigger mounted.
				getAgentManager().unmountProcess(fAgentProcess);
			}
			catch (Exception e)
			{
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		
		public void IExtendedAction_setConsumable(Object creationArgs) {
			// The assert only runs with assertions enabled. Without them, a value of another type
			// fails at the cast with a ClassCastException, and null is stored as is.
			assert creationArgs instanceof AgentName;
			fAgentProcess = (AgentName) creationArgs;
		}

		/**
		 * Hands the consumed AgentName on unchanged to the next step, such as selectItemAction.
		 */
		public Object IExtendedAction_getProduct() {
			return fAgentProcess;
		}
		
		/**
		 * The same logged-in rule as the chooser step, so the whole chain is disabled while logged
		 * out.
		 */
		boolean computeEnableState()
		{
			return getThornhillUserInterface().getAllManagersHandle().getNexusManager().isLoggedIn();
		}
		
		private AgentName fAgentProcess;
	}

	/**
	 * Allow direct external usage of our i18n
	 * @return the stringLocalizer for this UI
	 */
	public IStringLocalizer getStringLocalizer()
	{
		// Re-exposes the superclass localizer as public.
		return super.getStringLocalizer();
	}
}
