/*
 * Builds the console actions for transaction tracing and opens the windows they lead to: a new
 * trace session, a query window, a live error viewer, and a change of duration units in a trace
 * table. A new session starts with a dialog that is built from the registered filter panel
 * factories. If the user accepts, the dialog's criteria become a TransactionTraceController, its
 * session is started, and only then is a window built around it. The filter panel factories are
 * the built-in default one plus those created from an Eclipse extension point, and an
 * ExtensionTracker keeps that list current as plugins come and go. A set of stack trace type names
 * is also kept, and teardown closes the tracker and empties the factory list.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTracerManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.EnforceAnyDomainPermissionsAction;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.server.beans.event.IEventManager;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.util.ICloseable;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;

/**
 * This class represents the root interface for the TransactionTracer.  It provides a list
 * of the activities (actions) that can be performed.
 */
public class TransactionTracerUserInterface extends AManagerUserInterface
{
	/**
	 * Suffix of the extension point id; loadFactoryExtensions adds the workstation prefix before
	 * looking it up in the registry.
	 */
	private static final String TRACE_FILTER_FACTORY_EXTENSION_POINT = "traceFilterPanelFactory";
	/**
	 * Attribute of each configuration element that names the class to instantiate as a filter
	 * panel factory.
	 */
	private static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class";

	private TransactionTracerManager fTTManager;
	/**
	 * Viewer factories, filled only through the deprecated add method; callers get an array copy,
	 * never the list itself.
	 */
	private Collection<ITransactionTraceViewerFactory> fTraceVisualizerFactories;
	/**
	 * Filter panel factories in the order the session dialog receives them: the default factory
	 * first, then extension factories in load order.
	 */
	private Collection<ATransactionTraceFilterPanelFactory> fTransactionTraceFilterPanelFactories;
	private ThornhillUserInterface fThornhillUserInterface;
	/**
	 * Final set seeded with two names in the constructor; as a HashSet it ignores repeated
	 * additions.
	 */
	private final Set<String> fStackTraceTypes;
	/**
	 * Null until loadFactoryExtensions runs and set back to null by teardown.
	 */
	private ExtensionTracker fExtensionTracker;

	public TransactionTracerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface,
			TransactionTracerManager ittManager)
	{
		super(genericServices, userInterface, ittManager);

		fTTManager = ittManager;
		fThornhillUserInterface = userInterface;
		fTraceVisualizerFactories = new LinkedList<ITransactionTraceViewerFactory>();
		fTransactionTraceFilterPanelFactories = new LinkedList<ATransactionTraceFilterPanelFactory>();

		// The set must exist before the two addStackTraceType calls below, which write into it.
		fStackTraceTypes = new HashSet<String>();
		addStackTraceType("ErrorSnapshot");
		addStackTraceType("LeakHunterStackSnapshot");

		// Runs last because it adds to the factory list created above and hands this object to the
		// factories.
		initializeInitialTraceFilterPanelFactories();
	}

	private void initializeInitialTraceFilterPanelFactories()
	{
		// Added before any extension factory, so the default factory is always first in
		// getTransactionTraceFilterPanelFactories.
		DefaultTransactionTraceFilterPanelFactory defaultFilterFactory = new DefaultTransactionTraceFilterPanelFactory(getGenericServices(), this);
		fTransactionTraceFilterPanelFactories.add(defaultFilterFactory);

		loadFactoryExtensions();
	}

	public IEventManager getEventManager() throws ConnectionException
	{
		// Looked up on every call through the main PO rather than cached; a lost connection
		// surfaces as ConnectionException.
		return MessageServiceFactory.getServiceSafe(fThornhillUserInterface.getMainPO(), IEventManager.class);
	}

	public ITransactionTraceService getTransactionTraceService() throws ConnectionException
	{
		return MessageServiceFactory.getServiceSafe(fThornhillUserInterface.getMainPO(), ITransactionTraceService.class);
	}

	public TransactionTracerManager getTransactionTracerManager()
	{
		return fTTManager;
	}

	public ITransactionTraceViewerFactory[] getTraceVisualizerFactories()
	{
		// The zero-length argument only fixes the array type; toArray allocates a new array sized
		// to the list.
		return fTraceVisualizerFactories.toArray(new ITransactionTraceViewerFactory[0]);
	}

	@Deprecated
	public void addTraceViewerFactory(ITransactionTraceViewerFactory visualizerFactory)
	{
		// LinkedList accepts duplicates, so adding the same factory twice makes it appear twice.
		fTraceVisualizerFactories.add(visualizerFactory);
	}

	public void removeTraceViewerFactory(ITransactionTraceViewerFactory visualizerFactory)
	{
		// Removes only the first equal entry; a factory added twice stays listed once.
		fTraceVisualizerFactories.remove(visualizerFactory);
	}

	public void showQueryTransactionsWindow(String query)
	{
		// query may be null; QueryTransactionsAction opens the window this way.
		TransactionTraceQueryWindow window = new TransactionTraceQueryWindow(getGenericServices(), getThornhillUserInterface().getThornhillWindowBroker(), this, query);

		// Sized to its preferred size first; if that does not fit the screen it is moved and
		// shrunk, then packed again before it is shown and brought to the front.
		window.pack();
		window.setSize(window.getPreferredSize());

		if (!WilyUIUtilities.windowCanFitOnScreen(window))
		{
			WilyUIUtilities.relocateWindowToFitOnScreen(window);
			WilyUIUtilities.resizeWindowToFitOnScreen(window);
		}
		window.pack();

		ContainerSupport.showAndForceToFrontWithFocus(window);
	}

	private void doOpenLiveErrorViewer()
	{
		// Same sizing and showing sequence as the query window, with no query argument.
		LiveErrorViewerWindow window = new LiveErrorViewerWindow(getGenericServices(), getThornhillUserInterface().getThornhillWindowBroker(), this);

		window.pack();
		window.setSize(window.getPreferredSize());

		if (!WilyUIUtilities.windowCanFitOnScreen(window))
		{
			WilyUIUtilities.relocateWindowToFitOnScreen(window);
			WilyUIUtilities.resizeWindowToFitOnScreen(window);
		}
		window.pack();

		ContainerSupport.showAndForceToFrontWithFocus(window);
	}

	private void doPromptAndCreateTransactionTraceSession(Component parentComponent)
	{
		// Builds and shows Swing components, so it must run on the event dispatch thread.
		SwingAssertion.assertSwingSafe();

		TransactionTraceSessionDialog dlg = new TransactionTraceSessionDialog(getGenericServices(), getThornhillUser().getThornhillUserProperties(), fTTManager.getAgentManager(),
				parentComponent, getTransactionTraceFilterPanelFactories());
		dlg.show();

		// Read after show returns; if the dialog is cancelled, no controller is created and
		// nothing is started.
		if (dlg.accepted())
		{
			// The dialog's production is cast to TransactionTraceCriteria; the controller is built
			// from those criteria and the shared manager.
			TransactionTraceCriteria criteria = (TransactionTraceCriteria) dlg.getProduction();
			TransactionTraceController controller = new TransactionTraceController(getGenericServices(), fTTManager, criteria);
			startSession(controller);
		}
	}

	private void doPromptSetFilterValuesAndCreateTransactionTraceSession(Component parentComponent, String agentExpresion, HashMap customFilterValues)
	{
		SwingAssertion.assertSwingSafe();

		TransactionTraceSessionDialog dlg = new TransactionTraceSessionDialog(getGenericServices(), getThornhillUser().getThornhillUserProperties(), fTTManager.getAgentManager(),
				parentComponent, getTransactionTraceFilterPanelFactories());
		// The caller's filter values are pushed into the panels before the dialog is shown, so the
		// user sees them prefilled.
		dlg.updateFilterPanels(customFilterValues);
		// Agent filtering is switched on only for a non-null expression; otherwise the dialog
		// keeps its own agent setting.
		if (agentExpresion != null)
		{
			dlg.turnOnAgentFiltering(agentExpresion, true);
		}
		dlg.show();

		if (dlg.accepted())
		{
			TransactionTraceCriteria criteria = (TransactionTraceCriteria) dlg.getProduction();
			TransactionTraceController controller = new TransactionTraceController(getGenericServices(), fTTManager, criteria);
			startSession(controller);
		}
	}

	/**
	 * The session is started before the window is built. If startSession or window creation
	 * throws, no window is shown, a started session is stopped and the user is shown the error.
	 */
	private void startSession(TransactionTraceController controller)
	{
		SwingAssertion.assertSwingSafe();

		try
		{
			// Started before the window is built, so the window always gets a controller whose
			// session is running.
			controller.startSession();

			TransactionTraceWindow window = new TransactionTraceWindow(getGenericServices(), getThornhillUserInterface().getThornhillWindowBroker(), this, controller);
			window.pack();
			window.setSize(window.getPreferredSize());

			if (!WilyUIUtilities.windowCanFitOnScreen(window))
			{
				WilyUIUtilities.relocateWindowToFitOnScreen(window);
				WilyUIUtilities.resizeWindowToFitOnScreen(window);
			}
			window.pack();

			window.setVisible(true);
		}
		catch (Throwable ex)
		{
			// The full exception goes to debug output; the user sees only the message built below.
			getGenericServices().IGenericServices_getModuleFeedback().debug(ex);
			// Stopped as closing its window would, since no window is left to close it.
			controller.tearDown();
			// A localizable exception supplies its own message; any other throwable is wrapped
			// through toString, e.g. an IllegalStateException("x") shows as
			// "java.lang.IllegalStateException: x".
			getThornhillUserInterface().reportError(getGenericServices(), null, ex instanceof ILocalizableException ? ((ILocalizableException) ex).ILocalizableException_getLocalizableMessage() : new LocalizedMessage(ex.toString()));
		}
	}

	public ThornhillUser getThornhillUser()
	{
		// Stays null if anything in the chain from the managers to the login session throws,
		// because the catch swallows every Throwable.
		ThornhillUser user = null;
		try
		{
			user = getThornhillUserInterface().getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();
		}
		catch (Throwable e)
		{
		}
		return user;
	}

	@Override
	public IStringLocalizer getStringLocalizer()
	{
		// Only delegates to the superclass; it changes nothing in behaviour.
		return super.getStringLocalizer();
	}

	public IExtendedAction getPromptSetFilterValuesAndCreateSessionAction(Component parentComponent, String agentExpression, HashMap customFilterValues)
	{
		// Name looked up by key through the localizer, unlike the units actions below.
		String actionName = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTNewSessionWithFilterValuesActionName");
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		// The permission check is added to the compound action before the prompt action, so it
		// comes first in the sequence.
		Activity activity = new Activity(Activity.kTransactionTrace, this);
		EnforceAnyDomainPermissionsAction epa = new EnforceAnyDomainPermissionsAction(activity, getTransactionTracerManager().getNexusManager());
		action.addExtendedAction(epa);

		action.addExtendedAction(new PromptSetFilterValuesAndCreateSessionAction(parentComponent, agentExpression, customFilterValues));
		return action;
	}

	public IExtendedAction getPromptAndCreateSessionAction(Component parentComponent)
	{
		// Same composition as the filter-values variant: permission check first, then the prompt.
		String actionName = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTNewSessionActionName");
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		Activity activity = new Activity(Activity.kTransactionTrace, this);
		EnforceAnyDomainPermissionsAction epa = new EnforceAnyDomainPermissionsAction(activity, getTransactionTracerManager().getNexusManager());
		action.addExtendedAction(epa);

		action.addExtendedAction(new PromptAndCreateSessionAction(parentComponent));

		return action;
	}

	public IExtendedAction getQueryTransactionsAction(Component parentComponent)
	{
		// Unlike the session actions, no permission action is added here or to the live error
		// action.
		String actionName = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTQueryTransactionsActionName");
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		action.addExtendedAction(new QueryTransactionsAction(parentComponent));

		return action;
	}

	public IExtendedAction getLiveErrorViewerAction()
	{
		String actionName = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTViewLiveErrorsActionName");
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		action.addExtendedAction(new LiveErrorViewerAction());

		return action;
	}

	/**
	 * Maps a units key to a name and value: micros gives 1, ms gives 0, seconds gives 3. An
	 * unmatched key leaves the name null and the value 0. For example, durationColms yields
	 * durationsmilliLabel with value 0. The label constant is used directly as the action name and
	 * is not passed through the localizer.
	 */
	public IExtendedAction getTimeUnitsChangeAction(JTableHeader th, TableColumn col, String units, TransactionTraceViewController controller, TooltipSavyJTable traceTable)
	{
		String actionName = null;
		long timeunits = 0;

		if (units.equalsIgnoreCase(KThornhillConsoleStringsKeys.durationColmicros))
		{
			actionName = KThornhillConsoleStringsKeys.durationsmicroLabel;
			timeunits = 1L;
		}
		else if (units.equalsIgnoreCase(KThornhillConsoleStringsKeys.durationColms))
		{
			actionName = KThornhillConsoleStringsKeys.durationsmilliLabel;
			timeunits = 0L;
		}
		else if (units.equalsIgnoreCase(KThornhillConsoleStringsKeys.durationColseconds))
		{
			actionName = KThornhillConsoleStringsKeys.durationsecsLabel;
			timeunits = 3L;
		}
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);
		action.addExtendedAction(new TimeUnitsChangeAction(th, col, timeunits, controller, traceTable));
		return action;
	}

	/**
	 * The parent component is accepted but not stored; the window always opens with a null query.
	 */
	private class QueryTransactionsAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 1806437847928090924L;

		public QueryTransactionsAction(Component parentComponent)
		{
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			showQueryTransactionsWindow(null);
		}
	}

	private class LiveErrorViewerAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -2733479001187791391L;

		public LiveErrorViewerAction()
		{
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			doOpenLiveErrorViewer();
		}
	}

	/**
	 * Keeps its parent component; the filter-values subclass reads it back through
	 * getParentComponent.
	 */
	private class PromptAndCreateSessionAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -873374384107030805L;

		private Component fParentComponent;

		public PromptAndCreateSessionAction(Component parentComponent)
		{
			fParentComponent = parentComponent;
		}

		public Component getParentComponent()
		{
			return fParentComponent;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			doPromptAndCreateTransactionTraceSession(fParentComponent);
		}
	}

	/**
	 * Applies a units value to a trace table: relabels the given column, optionally renames the
	 * total-duration columns, notifies extensions, then repaints.
	 */
	private class TimeUnitsChangeAction extends AOneWayExtendedAction
	{
		private TableColumn fCol;
		private long fUnits;
		private TransactionTraceViewController fViewController;
		private JTableHeader fTableHeader;

		private static final long serialVersionUID = -873374384107030805L;
		private static final String totalDurationCol = "Total Duration";
		private TooltipSavyJTable fTraceTable;

		public TimeUnitsChangeAction(JTableHeader th, TableColumn col, long units, TransactionTraceViewController controller, TooltipSavyJTable traceTable)
		{
			fCol = col;
			fUnits = units;
			fViewController = controller;
			fTableHeader = th;
			fTraceTable = traceTable;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			// The helper derives both the duration column label and the short units label from the
			// same value.
			TimeUnitsHelper unitsHelper = new TimeUnitsHelper(fUnits);
			fCol.setHeaderValue(unitsHelper.getDurationColLabel());
			// Preference read on each trigger, so a change takes effect at the next units switch.
			boolean isShowTotalDuration = getThornhillConsoleManager().getConsole().getPreferences().isShowTotalDuration();
			if (isShowTotalDuration)
			{
				String newHeaderName = null;
				for (int index = 0; index < fTableHeader.getColumnModel().getColumnCount(); index++)
				{
					// The cast assumes every header value is a String. A prefix match at index 0
					// also catches already-suffixed headers, so "Total Duration(a)" is replaced by
					// "Total Duration(b)" rather than gaining a second suffix.
					if (((String) fTableHeader.getColumnModel().getColumn(index).getHeaderValue()).indexOf(totalDurationCol) == 0)
					{
						newHeaderName = new StringBuilder(totalDurationCol).append("(").append(unitsHelper.getUnitsLabel()).append(")").toString();
						fTableHeader.getColumnModel().getColumn(index).setHeaderValue(newHeaderName);
					}
				}
			}
			// Extensions receive the raw units value, the same one given to TimeUnitsHelper.
			fViewController.notifyExtensionsForDurationUnitsChange(fUnits);
			fTraceTable.repaint();
			fTableHeader.repaint();
		}
	}

	/**
	 * Reuses the parent's stored component but overrides the trigger to pass the agent expression
	 * and filter values as well.
	 */
	private class PromptSetFilterValuesAndCreateSessionAction extends PromptAndCreateSessionAction
	{
		private static final long serialVersionUID = -873374384107030805L;
		/**
		 * Raw map handed unchanged to the dialog's updateFilterPanels.
		 */
		private HashMap fCustomFilterValues;
		private String fAgentExpression;

		public PromptSetFilterValuesAndCreateSessionAction(Component parentComponent, String agentExpression, HashMap customFilterValues)
		{
			super(parentComponent);
			fCustomFilterValues = customFilterValues;
			fAgentExpression = agentExpression;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			doPromptSetFilterValuesAndCreateTransactionTraceSession(getParentComponent(), fAgentExpression, fCustomFilterValues);
		}
	}

	/**
	 * Adds a stack trace type to the list of known types.
	 * <p>
	 * Whether a type is known can be checked with {@link #isStackTraceType(String)}.
	 */
	public void addStackTraceType(String type)
	{
		// Repeated names have no effect because the backing set is a HashSet.
		fStackTraceTypes.add(type);
	}

	/**
	 * Checks to see if the given type is identified as a known Stack Trace Type.
	 * <p>
	 * The list of known types is managed by {@link #addStackTraceType(String)}.
	 * 
	 * @return true if the type is a known stack trace type, otherwise false
	 */
	public boolean isStackTraceType(String type)
	{
		return fStackTraceTypes.contains(type);
	}

	/**
	 * Returns an array of ATransactionTraceFilterPanelFactory objects which defines how transaction trace filters are defined graphically.
	 */
	public ATransactionTraceFilterPanelFactory[] getTransactionTraceFilterPanelFactories()
	{
		// A new presized array on each call, so callers cannot change the registered list through
		// it.
		ATransactionTraceFilterPanelFactory[] transactionTraceFilterPanelFactoriesArr = new ATransactionTraceFilterPanelFactory[fTransactionTraceFilterPanelFactories.size()];
		return fTransactionTraceFilterPanelFactories.toArray(transactionTraceFilterPanelFactoriesArr);
	}

	/**
	 * Register transaction trace filter panel factories. These are the panels that paint the filter selection in the transaction trace dialog.
	 * 
	 * @return a handle that unregisters the factory when closed
	 */
	ICloseable addTransactionTraceFilterPanelFactory(final ATransactionTraceFilterPanelFactory filterPanelFactory)
	{
		// Package-private; closing the returned handle removes this same factory instance again.
		fTransactionTraceFilterPanelFactories.add(filterPanelFactory);
		return new ICloseable()
		{

			public void close()
			{
				removeTransactionTraceFilterFactory(filterPanelFactory);
			}

		};
	}

	private void removeTransactionTraceFilterFactory(ATransactionTraceFilterPanelFactory filterPanelFactory)
	{
		// Removes the first equal entry only; nothing happens if the factory is absent.
		fTransactionTraceFilterPanelFactories.remove(filterPanelFactory);
	}

	public void teardown()
	{
		// Closing the tracker stops further add and remove callbacks; nulling it makes a second
		// teardown skip this step.
		if (fExtensionTracker != null)
		{
			fExtensionTracker.close();
			fExtensionTracker = null;
		}
		// Clears every factory, including the default one, so the dialog gets none after teardown.
		fTransactionTraceFilterPanelFactories.clear();
	}

	private void loadFactoryExtensions()
	{
		// The extension point id is "com.dorratra.introscope.workstation." followed by
		// TRACE_FILTER_FACTORY_EXTENSION_POINT.
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation." + TRACE_FILTER_FACTORY_EXTENSION_POINT);

		// now use an ExtensionTracker so we can monitor extension addition
		// at runtime
		fExtensionTracker = new ExtensionTracker(Platform.getExtensionRegistry());
		IFilter filter = ExtensionTracker.createExtensionPointFilter(extensionPoint);
		TransactionTraceFilterPanelFactoryExtensionChangeHandler changeHandler = new TransactionTraceFilterPanelFactoryExtensionChangeHandler();
		// The handler is registered before current extensions are read, so an extension added from
		// here on goes through addExtension.
		fExtensionTracker.registerHandler(changeHandler, filter);

		// now acquire any currently loaded extensions from the Eclipse
		// extensions registry
		IExtension[] extensions = extensionPoint.getExtensions();
		List<ATransactionTraceFilterPanelFactory> factories = getFactoryPlugins(extensions);

		for (ATransactionTraceFilterPanelFactory factory : factories)
		{
			// Each goes through the same add method as runtime additions; the returned handle is
			// not kept, so removal of extension factories happens through the change handler
			// instead.
			addTransactionTraceFilterPanelFactory(factory);
		}
	}

	/**
	 * Instantiates one factory per configuration element across all given extensions. A
	 * CoreException for one element is logged and that element is skipped, so the rest still load.
	 * An empty array yields an empty list.
	 */
	private List<ATransactionTraceFilterPanelFactory> getFactoryPlugins(IExtension[] extensions)
	{
		List<ATransactionTraceFilterPanelFactory> factories = new ArrayList<ATransactionTraceFilterPanelFactory>();

		for (IExtension extension : extensions)
		{
			for (IConfigurationElement configElement : extension.getConfigurationElements())
			{
				try
				{
					// create the extension named by the "class" attribute
					ATransactionTraceFilterPanelFactory factory = (ATransactionTraceFilterPanelFactory) configElement.createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
					// Ties the factory to its extension so the tracker hands it back in
					// removeExtension when that extension goes away.
					fExtensionTracker.registerObject(extension, factory, 2);
					// Gives the factory this interface before it is added to the list the dialog
					// reads.
					factory.setTransactionTracerUI(this);
					// The guard avoids formatting the message when debug output is off.
					if (getModuleFeedback().isDebugEnabled())
					{
						getModuleFeedback().debug(
								MessageFormat.format(Messages.getString("TransactionTracerUserInterface.TransactionTraceFactoryMessage_Log"), //$NON-NLS-1$
										configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME), extension.getNamespaceIdentifier()));
					}
					factories.add(factory);
				}
				catch (CoreException e)
				{
					// Names the configured class and the exception text; the stack goes to verbose
					// output and the summary to the error log.
					String errorMessage = MessageFormat.format(Messages.getString("TransactionTracerUserInterface.LoadTransactionTraceError_Log"), //$NON-NLS-1$
							configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME), e.toString());

					getModuleFeedback().verbose(e);
					getModuleFeedback().error(errorMessage);
				}
			}
		}
		return factories;
	}

	/**
	 * Keeps the factory list in step with plugins added or removed while the console runs.
	 */
	private class TransactionTraceFilterPanelFactoryExtensionChangeHandler implements IExtensionChangeHandler
	{
		public void addExtension(IExtensionTracker tracker, IExtension extension)
		{
			// Reuses the startup loading path with a one-element array, so runtime factories are
			// created, registered and wired the same way.
			List<ATransactionTraceFilterPanelFactory> factories = getFactoryPlugins(new IExtension[] { extension });

			for (ATransactionTraceFilterPanelFactory factory : factories)
			{
				addTransactionTraceFilterPanelFactory(factory);
			}
		}

		public void removeExtension(IExtension extension, Object[] objects)
		{
			for (Object obj : objects)
			{
				// The cast holds because getFactoryPlugins is the only code shown that registers
				// objects with this tracker, and it registers only factories.
				ATransactionTraceFilterPanelFactory factory = (ATransactionTraceFilterPanelFactory) obj;
				removeTransactionTraceFilterFactory(factory);
				// Unregistered after removal so the tracker drops its reference to the factory.
				fExtensionTracker.unregisterObject(extension, factory);
			}
		}
	}
}
