/*
 * Builds the console core shared by the Workstation and the WebView, which differ only in which
 * public constructor is used. The private constructor sets up the shared async thread pool, the
 * handle object and the lifecycle. The public constructor then creates the base services
 * (collator, heartbeat, event pump), the preferences manager and every other manager, each after
 * the managers it is given. Managers reach one another through AllManagersHandle, and
 * gizmo-tracking managers register by primary item type so that gizmo IDs can be resolved to them.
 * teardown logs out of the nexus, stops the pool, defers event-pump and heartbeat shutdown to the
 * Swing event thread, and tears down the managers that added themselves.
 */
package com.dorratra.introscope.console.thornhill;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.debug.HeapLogger;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.manager.AGizmoTrackingManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.IServerAwareEventHandler;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.manager.alertdowntime.AlertDowntimeScheduleManager;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.calculator.CalculatorManager;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesDataManager;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationManager;
import com.dorratra.introscope.console.thornhill.manager.environment.EnvironmentManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.extension.ExtensionManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.manager.feedbackui.FeedbackUserInterfaceManager;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.manager.mapentity.MapEntityManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.WebViewNexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.WorkstationNexusManager;
import com.dorratra.introscope.console.thornhill.manager.notify.NotifyManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.manager.snmp.SnmpCollectionManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTracerManager;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.TriageMapDataSourceManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.etc.AIntroscopeInstalledApplication;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.util.ExecutorAdapterFactory;
import com.dorratra.util.concurrent.IncrementingNameThreadFactoryOLD;
import com.dorratra.util.concurrent.PooledVaryingExecutor;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.event.BadEventException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.NotifyingIndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * Common code for the Workstation and the WebView.
 * 
 */
public class ThornhillConsole extends AIntroscopeInstalledApplication implements KThornhillConsoleStringsKeys {
	static public final String kWorkstationLoggerCategory = Messages.getString("ThornhillConsole.WorkstationCategoryName"); //$NON-NLS-1$

	/**
	 * Fully qualified base names of the resource bundles holding this console's localized strings.
	 */
	static final public String[] kLocalizedPropertiesFiles = { "com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleReleaseStrings", "com.dorratra.introscope.properties.IntroscopeCommonStrings", "com.dorratra.introscope.properties.IntroscopeVersionStrings",
																"com.dorratra.introscope.properties.IntroscopeErrorMessages", "com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings", "com.dorratra.properties.CoreCommonStrings", "com.dorratra.properties.CoreErrorMessages",
																"com.dorratra.ui.properties.WilyUIStrings" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * Gizmo-tracking managers keyed by the primary item type each one reports; filled by
	 * registerConsoleManager and read by lookupThornhillGizmo.
	 */
	private Map<ItemType, AGizmoTrackingManager> fConsoleManagers = new HashMap<ItemType, AGizmoTrackingManager>();
	/**
	 * The manager fields below are null until createManagers runs inside a public constructor, and
	 * fPreferencesManager is set just before that call.
	 */
	private PreferencesManager fPreferencesManager;
	private EnvironmentManager fEnvironmentManager;
	private EventPumpManager fEventPumpManager;
	private NexusManager fNexusManager;
	private DomainManager fDomainManager;
	private FeatureManager fFeatureManager;
	private AgentManager fAgentManager;
	private BundleManager fBundleManager;
	private DashboardManager fDashboardManager;
	private ImageManager fImageManager;
	private MetricGroupingManager fMetricGroupingManager;
	private SnmpCollectionManager fSnmpCollectionManager;
	private CalculatorManager fCalculatorManager;
	private AlertActionManager fAlertActionManager;
	private AlertManager fAlertManager;
	private AlertDowntimeScheduleManager fAlertDowntimeManager;
	private TriageMapDataSourceManager fTriageMapDataSourceManager;
	private NotifyManager fNotifyManager;
	private TransactionTracerManager fTransactionTracerManager;
	private DynamicInstrumentationManager fDynamicInstrumentationManager;
	private FeedbackUserInterfaceManager fFeedbackUIManager;
	private ApplicationManager fApplicationManager;
	private TriageMapAlertManager fAppMapAlertManager;
	private MapEntityManager fMapEntityManager;
	private MapEntityAlertManager fMapEntityAlertManager;

	/**
	 * Created in the private constructor, before any manager field is filled; its getters read the
	 * fields at call time, so they return null until createManagers has assigned them.
	 */
	private final AllManagersHandle fAllManagersHandle;

	private Collator fCollator;
	private IntervalHeartbeat fCommonHeartbeat;
	private ExtensionManager fExtensionManager;
	private GraphTimeSeriesDataManager fGraphTimeSeriesDataManager;
	private ClockManager fClockManager;
	private ConsoleCommandLine fConsoleCommandLine;
	/**
	 * Managers that registered through addThornhillConsoleManager; teardown tears them down in
	 * insertion order and then empties the list.
	 */
	private final List<AThornhillConsoleManager> fManagers = new ArrayList<AThornhillConsoleManager>();
	/**
	 * Single shared pool for asynchronous message calls; getExecutor exposes it as a
	 * java.util.concurrent Executor, and the deprecated getPooledExecutor exposes it directly.
	 */
	private final PooledVaryingExecutor fAsyncExecutor;
	private final BoundedLinkedQueue fAsyncExecutorQueue;
	private final Executor fExecutor;
	/**
	 * Set from the isWebView flag passed by the public constructor: false for the Workstation,
	 * true for the WebView.
	 */
	private final boolean fIsWebView;

	/**
	 * Both WS and WV use this constructor.
	 */
	private ThornhillConsole(ApplicationFeedback feedbackNotToBeUsedDirectly, IStringLocalizer localizer, IVersion introscopeVersion, String fullName, String shortName, String workstationReleaseDirNullForWV, boolean isWebView)
			throws IOException, CryptoException
	{
		// The Workstation passes its release directory here, while the WebView passes null.
		super(feedbackNotToBeUsedDirectly, localizer, introscopeVersion, fullName, shortName, workstationReleaseDirNullForWV);

		fIsWebView = isWebView;

		// Setup async executor used to process all message calls.
		fAsyncExecutorQueue = new BoundedLinkedQueue(Integer.MAX_VALUE);
		// The queue capacity is Integer.MAX_VALUE, so submissions practically never find the queue
		// full; the last argument ties the pool to the processor count, for example 8 on an
		// eight-processor host.
		fAsyncExecutor = new PooledVaryingExecutor("Async Executor Queue", fAsyncExecutorQueue, 0, Runtime.getRuntime().availableProcessors()); //$NON-NLS-1$

		// Worker threads get names built from "Async Queries" by the incrementing thread factory.
		fAsyncExecutor.setThreadFactory(new IncrementingNameThreadFactoryOLD("Async Queries")); //$NON-NLS-1$

		//Use Thread management from PooledVaryingExecutor
		fAsyncExecutor.setKeepAliveTime(5000);

		//Adapt the old-style executor to the java.util.concurrent Executor interface.
		fExecutor = ExecutorAdapterFactory.getNewExecutorFromOld(fAsyncExecutor);

		// The handle is an inner instance, so it reads this console's manager fields directly
		// rather than copies of them.
		fAllManagersHandle = new AllManagersHandleImpl();

		// start() runs here, before the public constructor has called createBase or
		// createManagers, so nothing it triggers can rely on the heartbeat, event pump or
		// managers; doStart in this class is empty.
		startLifecycle();
	}

	/**
	 * Any exception thrown by start() is wrapped in UnexpectedExceptionError, so a lifecycle
	 * failure aborts construction without adding to the constructor's throws clause.
	 */
	private void startLifecycle() {
		try {
			start();
		} catch (Exception e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * The Workstation's constructor.
	 */
	public ThornhillConsole(ApplicationFeedback feedback, IStringLocalizer localizer, IVersion introscopeVersion, String workstationReleaseDir, ConsoleCommandLine consoleCommandLine) throws IOException,
			CryptoException
	{
		// Takes the Workstation long and short names from the localizer, passes the release
		// directory, and marks the console as not a WebView.
		this(feedback, localizer, introscopeVersion, localizer.IStringLocalizer_getLocalizedString("Introscope_Workstation_Long_Name"), //$NON-NLS-1$
				localizer.IStringLocalizer_getLocalizedString("Introscope_Workstation_Short_Name"), //$NON-NLS-1$ 
				workstationReleaseDir, false);

		feedback.debug(Messages.getString("ThornhillConsole.WorkstationFeedbackMessage_Log")); //$NON-NLS-1$

		fConsoleCommandLine = consoleCommandLine;

		// Must come before the PreferencesManager, which is given the event pump manager that
		// createBase creates.
		createBase();

		// The Workstation reads its preferences from the local installation.
		fPreferencesManager = new PreferencesManager(this, fEventPumpManager, getInstallation(), consoleCommandLine);

		// A null connection manager makes createManagers build a WorkstationNexusManager.
		createManagers(null);
	}

	/**
	 * The WebView's constructor.
	 */
	public ThornhillConsole(ApplicationFeedback feedback, IStringLocalizer localizer, IVersion introscopeVersion, ConsoleCommandLine consoleCommandLine, Properties installedEnvironmentProperties,
							IConnectionManager icm) throws IOException, CryptoException
	{
		// The WebView has no release directory, so null is passed and isWebView is true.
		this(feedback, localizer, introscopeVersion, localizer.IStringLocalizer_getLocalizedString("Introscope_WebView_Long_Name"), //$NON-NLS-1$
				localizer.IStringLocalizer_getLocalizedString("Introscope_WebView_Short_Name"), //$NON-NLS-1$
				null, true);

		feedback.debug(Messages.getString("ThornhillConsole.WebviewFeedbackMessage_Log")); //$NON-NLS-1$

		fConsoleCommandLine = consoleCommandLine;

		createBase();

		// Unlike the Workstation, the WebView takes its preferences from the given
		// installed-environment properties instead of the installation.
		fPreferencesManager = new PreferencesManager(this, fEventPumpManager, installedEnvironmentProperties, consoleCommandLine);
		// A non-null connection manager makes createManagers build a WebViewNexusManager around
		// it.
		createManagers(icm);
	}

	/**
	 * There is no duplicate check, so a manager added twice has its teardown called twice.
	 */
	public void addThornhillConsoleManager(AThornhillConsoleManager manager) {
		fManagers.add(manager);
	}

	/**
	 * Stuff done by workstation and webview both.
	 */
	private void createBase() {
		// Collator for the default locale, exposed through getCollator.
		fCollator = Collator.getInstance();

		// Started here and handed to the ClockManager through getSharedHeartbeat; it is stopped by
		// the deferred cleanup that teardown schedules.
		fCommonHeartbeat = new IntervalHeartbeat("common WS heartbeat", getModuleFeedback(), getStringLocalizer());
		fCommonHeartbeat.start();

		// Created last because the PreferencesManager and most managers take it as a constructor
		// argument.
		fEventPumpManager = new EventPumpManager(this);
	}

	/**
	 * Creates all managers. Both Workstation and WebView call this method; a WebView nexus manager is created
	 * when a connection manager is given, a Workstation one otherwise.
	 */
	private void createManagers(IConnectionManager icm) throws IOException, CryptoException {
		//Create each manager after the managers it depends on.
		fEnvironmentManager = new EnvironmentManager(this, fPreferencesManager);

		// Example: the Workstation constructor passes null, which selects WorkstationNexusManager;
		// the WebView passes its IConnectionManager, which selects WebViewNexusManager.
		fNexusManager = (icm == null) ? new WorkstationNexusManager(this) : new WebViewNexusManager(this, icm);

		fFeatureManager = new FeatureManager(this, fEventPumpManager);
		fDomainManager = new DomainManager(this, fEventPumpManager);
		// AgentManager needs the feature, preferences and domain managers, so those three must
		// already exist at this point.
		fAgentManager = new AgentManager(this, fEventPumpManager, fFeatureManager, fPreferencesManager, fDomainManager);

		// Most managers from here on take the BundleManager, which itself needs the DomainManager
		// created above.
		fBundleManager = new BundleManager(this, fEventPumpManager, fDomainManager);
		fMetricGroupingManager = new MetricGroupingManager(this, fEventPumpManager, fBundleManager);
		fSnmpCollectionManager = new SnmpCollectionManager(this, fEventPumpManager, fBundleManager, fMetricGroupingManager);
		// CalculatorManager needs the bundle, agent and metric-grouping managers, all of which are
		// created above it.
		fCalculatorManager = new CalculatorManager(this, fEventPumpManager, fBundleManager, fAgentManager, fMetricGroupingManager);

		fAlertActionManager = new AlertActionManager(this, fEventPumpManager, fBundleManager, fFeatureManager);
		fAlertManager = new AlertManager(this, fEventPumpManager, fBundleManager, fMetricGroupingManager);
		fAlertDowntimeManager = new AlertDowntimeScheduleManager(this, fEventPumpManager, fBundleManager);
		fImageManager = new ImageManager(this, fEventPumpManager, fBundleManager);
		// DashboardManager is given the ImageManager, so the ImageManager is created on the line
		// before it.
		fDashboardManager = new DashboardManager(this, fEventPumpManager, fBundleManager, fImageManager);
		fNotifyManager = new NotifyManager(this, fEventPumpManager);
		fMapEntityManager = new MapEntityManager(this, fEventPumpManager, fBundleManager);
		fMapEntityAlertManager = new MapEntityAlertManager(this, fEventPumpManager, fBundleManager);

		fTransactionTracerManager = new TransactionTracerManager(this);
		fDynamicInstrumentationManager = new DynamicInstrumentationManager(this);
		fFeedbackUIManager = new FeedbackUserInterfaceManager(this);

		fApplicationManager = new ApplicationManager(this);
		fAppMapAlertManager = new TriageMapAlertManager(this);

		// Needs the AgentManager and the TriageMapAlertManager, so it must follow both of them.
		fTriageMapDataSourceManager = new TriageMapDataSourceManager(this, fEventPumpManager, fAgentManager, fAppMapAlertManager);
		fExtensionManager = new ExtensionManager(this);
		fGraphTimeSeriesDataManager = new GraphTimeSeriesDataManager();
		// The clock is driven by the nexus manager and the shared heartbeat from createBase.
		fClockManager = new ClockManager(fNexusManager, getSharedHeartbeat());

		getModuleFeedback().info(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Workstation_Log_Startup_Succeeded_Message", //$NON-NLS-1$
						getFullName()));

		// When the persistent property "Debug.leakhunter.enable" is true, a HeapLogger is started
		// with the "Debug" property prefix; if that throws an IOException, the failure is logged
		// and startup goes on.
		NotifyingIndexedProperties props = fPreferencesManager.getPersistentProperties();
		boolean enabled = props.getBooleanProperty("Debug.leakhunter.enable");
		if (enabled) {
			try {
				HeapLogger leakhunter = new HeapLogger(props, "Debug");
				leakhunter.start();
				getModuleFeedback().info(Messages.getString("ThornhillConsole.LeakHunterLoadSuccessMessage"));
			} catch (IOException t) {
				getModuleFeedback().error(MessageFormat.format(Messages.getString("ThornhillConsole.LeakHunterLoadFailureMessage"), t.getMessage()));
				getModuleFeedback().verbose(Messages.getString("ThornhillConsole.LeakHunterLoadVerboseFailureMessage_Log"), t);
			}
		}

		// Runs last, so the "em" handler is registered only after fNexusManager and
		// fPreferencesManager, which it reads, are set.
		registerUrlStreamHandlers();
	}

	/**
	 * Publishes an OSGi URLStreamHandlerService whose "url.handler.protocol" property is "em", so
	 * that em: URLs are routed by the OSGi URL handlers service to EMURLStreamHandlerService.
	 */
	private void registerUrlStreamHandlers() {
		Hashtable dictionary = new Hashtable(); 
		dictionary.put("url.handler.protocol", "em"); 
		WorkstationPlugin.getDefault().getBundleContext().registerService(URLStreamHandlerService.class.getName(), new EMURLStreamHandlerService(), dictionary); 
	}

	public IntervalHeartbeat getSharedHeartbeat() {
		return fCommonHeartbeat;
	}

	public EventPumpManager getEventPumpManager() {
		return fEventPumpManager;
	}

	public ConsoleCommandLine getConsoleCommandLine() {
		return fConsoleCommandLine;
	}

	public void setConsoleCommandLine(ConsoleCommandLine consoleCommandLine) {
		fConsoleCommandLine = consoleCommandLine;
	}

	public FeatureManager getFeatures() {
		return fFeatureManager;
	}

	/**
	 * What the 'preferences manager' actually manages is not the typical Eclipse-managed pieces, but rather Introscope properties.
	 */
	public PreferencesManager getPreferences() {
		return fPreferencesManager;
	}

	public Collator getCollator() {
		return fCollator;
	}

	/**
	 * @return Handle intended for use by each manager to find/use other managers.
	 */
	public AllManagersHandle getAllManagersHandle() {
		return fAllManagersHandle;
	}

	/**
	 * Looks up the manager registered for the primary item type of the key's item type and
	 * delegates to it; if none is registered, it calls wilyAssert(false) and, should that return,
	 * yields null.
	 */
	public AThornhillGizmo lookupThornhillGizmo(AESEGizmoID key) {
		AGizmoTrackingManager manager = fConsoleManagers.get(key.getItemType().getPrimaryItemType());
		if (manager != null) {
			return manager.lookupThornhillGizmo(key);
		} else {
			Assertion.wilyAssert(false);
			return null;
		}

	}

	/**
	 * Nothing to do at start; the real setup happens in the constructors.
	 */
	public void doStart() {
	}

	/**
	 * Tears everything down and then ends the JVM with status 0.
	 */
	public void doStop() {
		teardown();
		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Shutdown_Complete_Message")); //$NON-NLS-1$
		System.exit(0);
	}

	/**
	 * Clean up the different managers. Do not exit (System.exit) from here; do that from above.
	 */
	public void teardown() {
		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Shutdown_Beginning_Message")); //$NON-NLS-1$

		// Currently a no-op, but it runs first so that any state would be saved before logout.
		saveState();

		// The null check lets teardown run even when createManagers has not yet set the nexus
		// manager.
		if (fNexusManager != null) {
			fNexusManager.logout();
		}

		// Stops the async pool at once rather than waiting for queued work to finish.
		fAsyncExecutor.shutdownNow();

		// Run the final cleanup later on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// invokeLater only queues this work; when teardown is called on the event thread,
				// it runs after teardown returns, and from another thread it may run alongside the
				// manager teardown loop below.
				getEventPumpManager().getEventPump().close();
				fCommonHeartbeat.tearDownIntervalHeartbeat();
				getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Shutdown_Complete_Message")); //$NON-NLS-1$
			}
		});

		// Managers are torn down synchronously in the order they were added; clearing the list
		// afterwards means a second teardown does not tear them down again.
		for (AThornhillConsoleManager manager : fManagers) {
			manager.teardown();
		}
		fManagers.clear();
	}

	public boolean isWebView() {
		return fIsWebView;
	}

	/**
	 * Called by teardown before logout; it currently has no work to do.
	 */
	private void saveState() {
		// Intentionally does nothing.
	}

	/**
	 * Returns the console's shared thread pool.
	 * 
	 * @see #getExecutor()
	 * 
	 * @return Pooled Executor with Thread Pooling
	 */
	@Deprecated
	public PooledExecutor getPooledExecutor() {
		// Returns the same pool that getExecutor wraps, so work submitted through either one
		// shares the same threads and queue.
		return fAsyncExecutor;
	}

	/**
	 * Returns the console's shared thread pool through the Executor interface.
	 * 
	 * @return Executor implementation with Thread Pooling
	 */
	public Executor getExecutor() {
		return fExecutor;
	}

	/**
	 * Every getter returns the outer field's current value, so a manager that calls one during
	 * construction sees null for any manager created after it in createManagers.
	 */
	private class AllManagersHandleImpl extends AllManagersHandle {

		@Override
		public PreferencesManager getPreferencesManager() {
			return fPreferencesManager;
		}

		@Override
		public NexusManager getNexusManager() {
			return fNexusManager;
		}

		@Override
		public FeatureManager getFeatureManager() {
			return fFeatureManager;
		}

		@Override
		public AgentManager getAgentManager() {
			return fAgentManager;
		}

		@Override
		public AlertDowntimeScheduleManager getAlertDowntimeManager() {
			return fAlertDowntimeManager;
		}

		@Override
		public BundleManager getBundleManager() {
			return fBundleManager;
		}

		@Override
		public DashboardManager getDashboardManager() {
			return fDashboardManager;
		}

		@Override
		public MetricGroupingManager getMetricGroupingManager() {
			return fMetricGroupingManager;
		}

		@Override
		public SnmpCollectionManager getSnmpCollectionManager() {
			return fSnmpCollectionManager;
		}

		@Override
		public TriageMapDataSourceManager getTriageMapDataSourceManager() {
			return fTriageMapDataSourceManager;
		}

		@Override
		public CalculatorManager getCalculatorManager() {
			return fCalculatorManager;
		}

		@Override
		public AlertActionManager getAlertActionManager() {
			return fAlertActionManager;
		}

		@Override
		public AlertManager getAlertManager() {
			return fAlertManager;
		}

		@Override
		public MapEntityManager getMapEntityManager() {
			return fMapEntityManager;
		}

		@Override
		public MapEntityAlertManager getMapEntityAlertManager() {
			return fMapEntityAlertManager;
		}

		@Override
		public NotifyManager getNotifyManager() {
			return fNotifyManager;
		}

		@Override
		public EnvironmentManager getEnvironmentManager() {
			return fEnvironmentManager;
		}

		@Override
		public TransactionTracerManager getTransactionTracerManager() {
			return fTransactionTracerManager;
		}

		@Override
		public DynamicInstrumentationManager getDynamicInstrumentationManager() {
			return fDynamicInstrumentationManager;
		}

		@Override
		public ApplicationManager getApplicationManager() {
			return fApplicationManager;
		}

		@Override
		public TriageMapAlertManager getAppMapAlertManager() {
			return fAppMapAlertManager;
		}

		@Override
		public ImageManager getImageManager() {
			return fImageManager;
		}

		@Override
		public DomainManager getDomainManager() {
			return fDomainManager;
		}

		@Override
		public ExtensionManager getExtensionManager() {
			return fExtensionManager;
		}

		@Override
		public GraphTimeSeriesDataManager getGraphTimeSeriesDataManager() {
			return fGraphTimeSeriesDataManager;
		}

		@Override
		public ClockManager getClockManager() {
			return fClockManager;
		}

		@Override
		public EventPumpManager getEventPumpManager() {
			// Delegates to the outer getter rather than reading the field, giving the same result.
			return ThornhillConsole.this.getEventPumpManager();
		}

		@Override
		public FeedbackUserInterfaceManager getFeedbackUserInterfaceManager() {
			return fFeedbackUIManager;
		}
	}

	/**
	 * Handler that discards every remote server event it receives.
	 */
	private static class NullHandler implements IServerAwareEventHandler {
		@Override
		public void IServerAwareEventHandler_handleRemoteServerEvent(ESEEvent event) throws BadEventException {
			//Do nothing
		}
	}

	/**
	 * Keys the map by the manager's own primary item type; registering a second manager with the
	 * same type replaces the first.
	 */
	public void registerConsoleManager(AGizmoTrackingManager cm) {
		fConsoleManagers.put(cm.getPrimaryItemType(), cm);
	}

	/**
	 * Returns a read-only view rather than a copy, so later registrations show through it.
	 */
	public Map<ItemType, AGizmoTrackingManager> getConsoleManagersMap() {
		return Collections.unmodifiableMap(fConsoleManagers);
	}

	private class EMURLStreamHandlerService extends AbstractURLStreamHandlerService {
		static final String kEMUrlProtocol = "em";

		public URLConnection openConnection(URL u) throws IOException {
			// Any other protocol, or a nexus that is not connected, cannot be opened here and raises
			// an IOException.
			if (kEMUrlProtocol.equals(u.getProtocol()) && fNexusManager.isConnected()) {
				IConsoleService consoleService = MessageServiceFactory.getServiceSafe(fNexusManager.getMainPO(), IConsoleService.class);
				try {
					String emHostName = consoleService.getFullyQualifiedEMHostName();
					String webPort = fPreferencesManager.getServerPropertySafe("introscope.enterprisemanager.webserver.port", "0");
					String webPage = u.toString();
					String emUrlPrefix = "em://";
					if (webPage.length() > emUrlPrefix.length()) {
						webPage = webPage.substring(emUrlPrefix.length());
					}
					String newUrlString = MessageFormat.format(Messages.getString("ThornhillConsole.URLString"), new Object[] { emHostName, webPort, webPage });
					URL newUrl = new URL(newUrlString);
					return newUrl.openConnection();
				} catch (ConnectionException e) {
					// If the host name cannot be fetched, the URL cannot be opened.
					IOException ioe = new IOException("Unable to open " + u);
					// The ConnectionException from the host-name call is kept as the cause so that
					// callers see why the open failed.
					ioe.initCause(e);
					throw ioe;
				}
			} else {
				// Raised for any other protocol, or when the nexus is not connected.
				throw new IOException("Unable to open " + u);
			}
		}

	}

}
