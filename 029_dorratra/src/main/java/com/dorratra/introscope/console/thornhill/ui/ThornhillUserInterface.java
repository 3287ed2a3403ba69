/*
 * Central Swing user-interface hub of the console: the constructor builds the shared service
 * objects, one user-interface object per manager taken from the AllManagersHandle, the extension
 * contributors, the window broker and the hyperlink dispatcher, then publishes itself and some of
 * these services in the OSGi bundle context. Manager user interfaces get the generic services and
 * this object, and can register themselves under an ItemType so callers can find the UI that
 * manages a construct type. Menus are assembled from actions supplied by the window broker, the
 * manager UIs and the contributors. Inner classes implement the generic, live-data,
 * historical-data and data-viewer service interfaces mostly by delegating back to this object.
 * Shutdown runs through ExitAction or exit(), which saves window state, tears down sub-UIs and
 * stops the console in a fixed order.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.ibm.icu.text.MessageFormat;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.imagebroker.CommonImageBroker;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeature;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeatureEvent;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeatureEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.about.ThornhillConsoleAboutBox;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.FeedbackUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.AgentManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.FullMetricSpecifierDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.agent.SingleMetricDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.alert.AlertDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.alert.AlertManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.alertaction.AlertActionManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.alertdowntime.AlertDowntimeScheduleManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.application.ApplicationUserInterface;
import com.dorratra.introscope.console.thornhill.ui.bundle.BundleManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.business.BusinessUserInterface;
import com.dorratra.introscope.console.thornhill.ui.calculator.CalculatorDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.calculator.CalculatorManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow;
import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.DynamicInstrumentationUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.entityalert.TriageMapAlertManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.ExtensionManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorFactory;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.console.thornhill.ui.metricgrouping.MetricGroupingDataProviderTracker;
import com.dorratra.introscope.console.thornhill.ui.metricgrouping.MetricGroupingManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.nexus.NexusUserInterface;
import com.dorratra.introscope.console.thornhill.ui.notify.NotifyManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.prefs.PreferencesManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.server.ServerManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.snmp.SnmpCollectionManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructDialog;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.console.thornhill.ui.util.PrintUtilities;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ContainerNotFoundException;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.internal.IAppMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.ui.DefaultControlledMetricViewerServices;
import com.dorratra.introscope.ui.IControlledMetricViewerServices;
import com.dorratra.introscope.ui.IGraphTimeSeriesDataManager;
import com.dorratra.introscope.ui.IMetricDecorationServices;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.jcchart.IJCChartStyleFactory;
import com.dorratra.introscope.ui.jcchart.StaticGloballyUniqueJCChartStyleFactory;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.IHistoricalDataServices;
import com.dorratra.introscope.util.IHistoricalDataServicesListener;
import com.dorratra.introscope.util.ILiveDataServices;
import com.dorratra.introscope.util.InvestigatorUrlMatcher;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ADestructiveExtendedAction;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.SimpleCompoundConfirmationAction;
import com.dorratra.ui.action.TextEditActionBroker;
import com.dorratra.ui.linking.IHyperlinkDispatcher;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.linking.ILinkTarget;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

/**
 * Holds every per-manager UI and service object for one console; most fields are set once in the
 * constructor and read through getters, while fWindowBroker can also be swapped by subclasses
 * through setThornhillWindowBroker.
 */
public class ThornhillUserInterface implements KCoreCommonStringsKeys, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys, KThornhillFilterIDConstants, KWilyUserInterfaceConstants, IUserInterfaceServices {

    // --- BEGIN extension points ---

    private static final String kExtensionNamespace = "com.dorratra.introscope.workstation";
    /**
     * Combined with kExtensionNamespace in loadExtensions to form the full extension point
     * identifier that contributors declare against.
     */
    private static final String	kContrputerExtensionPointName = "managedConstruct";

    // --- END extension points ---

	private ThornhillConsole fConsole;
    /**
     * Source of every manager passed to the per-manager user interfaces, contributors and data
     * provider trackers; it is captured in the constructor before any of them is built.
     */
    private AllManagersHandle fAllManagersHandle;
	/**
	 * Created with this object as its argument, so it can reach the UI services as soon as
	 * construction begins.
	 */
	private FigureAdaptorFactory fFigureAdaptorFactory;
    /**
     * Maps an item type to the UI that manages it; filled by trackManagingUserInterface and read
     * by lookupManagingUserInterface, which converts its argument to the primary item type before
     * the get, so only entries stored under a primary type can be found.
     */
    private Map<ItemType,AManagerUserInterface> fConstructManagingUIMap;

	/**
	 * Also the route to the nexus manager that supplies the Isengard client, main post office and
	 * session token handed out by this object.
	 */
	private NexusUserInterface fNexusUI;
	private AgentManagerUserInterface fAgentUI;
	private ServerManagerUserInterface fServerUI;
    private BundleManagerUserInterface fBundleUI;
	private DashboardManagerUserInterface fDashboardUI;
	private MetricGroupingManagerUserInterface fMetricGroupingUI;
    private SnmpCollectionManagerUserInterface fSnmpCollectionUI;
	private CalculatorManagerUserInterface fCalculatorUI;
	private AlertActionManagerUserInterface fAlertActionUI;
	private AlertManagerUserInterface fAlertUI;
    private TriageMapAlertManagerUserInterface fTriageMapAlertUI;
	private AlertDowntimeScheduleManagerUserInterface fAlertDowntimeUI;
	private TransactionTracerUserInterface fTransactionTracerUI;
	private DynamicInstrumentationUserInterface fDynamicInstrumentationUI;
	private FeedbackUserInterface fFeedbackUserInterface;
	private ApplicationUserInterface fApplicationUI;
	private BusinessUserInterface fBusinessUI;
	private NotifyManagerUserInterface fNotifyUI;
	private PreferencesManagerUserInterface fPreferencesUI;
    private ExtensionManagerUserInterface fExtensionUI;
    private ImageBroker fImageBroker;
    /**
     * Created from the console's string localizer; handed out through GenericServices, so every
     * component built with fGenericServices shares this single undo/redo monitor.
     */
    private ExtendedActionMonitor fActionMonitor;
    /**
     * Built by the overridable createThornhillWindowBroker during construction and bootstrapped
     * immediately; exit, menus, hyperlinks and historical listeners all depend on it being
     * non-null.
     */
    private ThornhillWindowBroker fWindowBroker;
    /**
     * Wraps listeners so they hear about database availability changes from the feature manager.
     */
    private HistoricalDataServices fHistoricalDataServices;
    private LiveDataServices fLiveDataServices;
    private GenericServices fGenericServices;
	private MetricDecorationServices fMetricDecorationServices;
	private ThornhillDataViewerServices fThornhillDataViewerServices;
	/**
	 * One style factory shared by the metric decoration services and anything that asks this
	 * object for chart styles.
	 */
	private IJCChartStyleFactory fChartStyleFactory;

	/**
	 * Final, so it is assigned exactly once in the constructor; exit tears it down before the
	 * console stops.
	 */
	private final TypeViewerUI fTypeViewerUI;
	/**
	 * Created only after the window broker exists, because displaying a hyperlink looks up
	 * existing windows and opens new ones through the broker.
	 */
	private final HyperlinkDispatcher fHyperlinkDispatcher;

    // contributions from the managed construct extension point
    private final Collection<ABundledConstructContributor> fContributors = new ArrayList<ABundledConstructContributor>();

	/**
	 * The Swing debug hook is started only when this flag is true at construction time.
	 */
	private boolean debug = false;

       /**
        * The order of construction matters: images and the action monitor come first,
        * fGenericServices must exist before any manager UI is built because each one receives it,
        * contributors are loaded after the manager UIs, the window broker and the hyperlink
        * dispatcher follow, and the OSGi services are registered last, once every service they
        * hand out is in place.
        */
       public ThornhillUserInterface(ThornhillConsole console, AllManagersHandle allManagersHandle) {
		   fConsole = console;
		   fFigureAdaptorFactory = new FigureAdaptorFactory(this);
           fAllManagersHandle = allManagersHandle;
           fConstructManagingUIMap = new HashMap<ItemType,AManagerUserInterface>();

		   if (debug) {
			 startSwingPerformanceDebugThread();
           }

           initImages();

		   fActionMonitor = new ExtendedActionMonitor(getStringLocalizer());

		   // Lightweight popups are the default, and the tooltip dismiss delay of 600000 ms keeps
		   // a tooltip up for ten minutes.
		   javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(true);
		   javax.swing.ToolTipManager.sharedInstance().setDismissDelay(600000);
		   
		   // Reads the persisted preference that selects the system look and feel, treating an
		   // absent or unreadable value as false, so the cross-platform look and feel is the
		   // default.
		   boolean isSystemLF = fConsole.getPreferences().getPersistentProperties().safeGetBooleanProperty("introscope.workstation.systemlookandfeel", false, getModuleFeedback(), getStringLocalizer());
		   setupLookAndFeel (isSystemLF);

           fGenericServices = new GenericServices();
		   fLiveDataServices = new LiveDataServices();
		   fHistoricalDataServices = new HistoricalDataServices();
		   fChartStyleFactory = new StaticGloballyUniqueJCChartStyleFactory();
		   fMetricDecorationServices = new MetricDecorationServices(fAllManagersHandle, fChartStyleFactory);
		   fThornhillDataViewerServices = new ThornhillDataViewerServices();

		   fTypeViewerUI = new TypeViewerUI(this);

		   fPreferencesUI = new PreferencesManagerUserInterface(fGenericServices,this,allManagersHandle.getPreferencesManager());

		   fNexusUI = new NexusUserInterface(fGenericServices,this,allManagersHandle.getNexusManager());

		   fBundleUI = new BundleManagerUserInterface(fGenericServices,this,allManagersHandle.getBundleManager());

		   fAgentUI = new AgentManagerUserInterface(fGenericServices,this,allManagersHandle.getAgentManager());

		   fDashboardUI = new DashboardManagerUserInterface(fGenericServices,this,allManagersHandle.getDashboardManager());

		   fMetricGroupingUI = new MetricGroupingManagerUserInterface(fGenericServices,this,allManagersHandle.getMetricGroupingManager());

		   fSnmpCollectionUI = new SnmpCollectionManagerUserInterface(fGenericServices,this,allManagersHandle.getSnmpCollectionManager());

		   fCalculatorUI = new CalculatorManagerUserInterface(fGenericServices, this, allManagersHandle.getCalculatorManager());

		   fAlertActionUI = new AlertActionManagerUserInterface(fGenericServices, this, allManagersHandle.getAlertActionManager());

		   fAlertUI = new AlertManagerUserInterface(fGenericServices, this, allManagersHandle.getAlertManager());

           fTriageMapAlertUI = new TriageMapAlertManagerUserInterface(fGenericServices, this, allManagersHandle.getMapEntityAlertManager());

		   fAlertDowntimeUI = new AlertDowntimeScheduleManagerUserInterface(fGenericServices,this,allManagersHandle.getAlertDowntimeManager());

		   fServerUI = new ServerManagerUserInterface(fGenericServices, this, allManagersHandle.getNexusManager());

		   fNotifyUI = new NotifyManagerUserInterface(fGenericServices, this, allManagersHandle.getNotifyManager());

		   fTransactionTracerUI = new TransactionTracerUserInterface(fGenericServices, this, allManagersHandle.getTransactionTracerManager());

		   fDynamicInstrumentationUI = new DynamicInstrumentationUserInterface(fGenericServices, this, allManagersHandle.getDynamicInstrumentationManager(), allManagersHandle.getAgentManager());

		   fFeedbackUserInterface = new FeedbackUserInterface(fGenericServices, this, allManagersHandle.getFeedbackUserInterfaceManager());

		   fApplicationUI = new ApplicationUserInterface(fGenericServices, this, allManagersHandle.getApplicationManager());

           fBusinessUI = new BusinessUserInterface(fGenericServices, this, allManagersHandle.getApplicationManager());

           loadExtensions();

           fWindowBroker = createThornhillWindowBroker();
           fWindowBroker.finishBootstrap();

           fHyperlinkDispatcher = new HyperlinkDispatcher();

           registerLocalServices();
       }
       
       /**
        * Publishes the hyperlink dispatcher, this object (under both its class name and
        * IUserInterfaceServices) and the image broker in the workstation plugin's bundle context,
        * each with an empty property table, so other bundles can look them up by interface name.
        */
       private void registerLocalServices(){
           BundleContext bundleContext = WorkstationPlugin.getDefault().getBundleContext();
           bundleContext.registerService(IHyperlinkDispatcher.class.getName(), fHyperlinkDispatcher, new Hashtable<String, Object>());
           bundleContext.registerService(ThornhillUserInterface.class.getName(), this, new Hashtable<String, Object>());
           bundleContext.registerService(IUserInterfaceServices.class.getName(), this, new Hashtable<String, Object>());
           bundleContext.registerService(ImageBroker.class.getName(), getImageBroker(), new Hashtable<String, Object>());
       }

       /**
        * Creates the extension manager UI, then instantiates every class contributed to the
        * managed-construct extension point, initialises it with the same services the built-in
        * manager UIs receive, and adds it to fContributors in registry order.
        */
       private void loadExtensions() {
           fExtensionUI = new ExtensionManagerUserInterface(fGenericServices, this, fAllManagersHandle.getExtensionManager());
           // The extension point id is the namespace joined to the name by a dot, e.g.
           // "com.dorratra.introscope.workstation.managedConstruct".
           IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(kExtensionNamespace+'.'+kContrputerExtensionPointName);
           // Each extension can carry several configuration elements; every element yields its own
           // contributor.
           IExtension[] extensions = appFactoryExtensionPoint.getExtensions();
           for (IExtension extension : extensions) {
               IConfigurationElement[] configurationElements = extension.getConfigurationElements();
               for (IConfigurationElement configItem : configurationElements) {
                   try {
                       // The contributed class is created from the element's "class" attribute and
                       // cast to ABundledConstructContributor.
                       ABundledConstructContributor contributor = (ABundledConstructContributor) configItem.createExecutableExtension("class");
                       contributor.init(fGenericServices,this,fAllManagersHandle);
                       fContributors.add(contributor);
                  } catch (CoreException e) {
                      // A contributor that cannot be created is logged, with its class attribute,
                      // and skipped, so the remaining extensions still load.
                      getModuleFeedback().error(Messages.getString("ThornhillUserInterface.LoadExtensionsError_Log", configItem.getAttribute("class"),e));
                      getModuleFeedback().verbose(e);
                  }
               }
           }           
       }

       private void startSwingPerformanceDebugThread() {
       }

	/**
	 * Delegates to the type viewer UI, which holds the registered factories.
	 */
	@Deprecated
	public void addTypeViewerFactory(ITypeViewerFactory typeViewerFactory) {
	   fTypeViewerUI.addTypeViewerFactory(typeViewerFactory);
    }

	public void removeTypeViewerFactory(ITypeViewerFactory typeViewerFactory) {
	   fTypeViewerUI.removeTypeViewerFactory(typeViewerFactory);
    }

    /**
     * Create the thornhillwindow broker (for this and subclasses). This method is called during construction.
     */
    protected ThornhillWindowBroker createThornhillWindowBroker () {
      // Subclasses may override this to supply their own broker; it runs inside the constructor,
      // before fHyperlinkDispatcher is assigned and before the local services are registered.
      return new ThornhillWindowBroker(fGenericServices, this);
    }

	/**
	 * Shows the broker's modal status dialog with the localized logging-in message;
	 * immediateLoginFinished must follow to hide it.
	 */
	public void immediateLoginStarting() {
		fWindowBroker.showModalStatusDialog(getStringLocalizer().IStringLocalizer_getLocalizedString("Logging_In_Status_Message"));
    }

	public void immediateLoginFinished() {
	   fWindowBroker.hideModalStatusDialog();
    }

	public void startInteractiveLogin(NexusLocator nexusLocator) {
       // open the login window (no session established yet)
       fWindowBroker.showLoginWindow(nexusLocator);
    }

	/**
	 * Hands the locator to the broker, which performs the login without the interactive login
	 * window.
	 */
	public void startCommandLineLogin(NexusLocator nexusLocator) {
       fWindowBroker.commandLineLogin(nexusLocator);
    }

	/**
	 * Returns the broker's result for the single sign-on attempt made with the given token.
	 */
	public boolean startCommandLineSingleSignOn(NexusLocator nexusLocator, String ssoToken) {
        return fWindowBroker.commandLineSingleSignOn(nexusLocator, ssoToken);
	}


	@Override
	public IGenericServices getGenericServices() {
	   return fGenericServices;
    }

    public ILiveDataServices getLiveDataServices () {
       return fLiveDataServices;
    }

	public IHistoricalDataServices getHistoricalDataServices() {
	  return fHistoricalDataServices;
	}

   public IMetricDecorationServices getMetricDecorationServices() {
      return fMetricDecorationServices;
   }

	@Override
	public IDataViewerServices getDataViewerServices () {
	   return fThornhillDataViewerServices;
	}

       public IVersion getVersion () {
		   return getConsole().getVersion();
	   }

	@Override
	public IHyperlinkDispatcher getHyperlinkDispatcher() {
	   return fHyperlinkDispatcher;
	}

	private IStringLocalizer getStringLocalizer () {
	   return fConsole.getStringLocalizer();
	}

	ImageBroker getImageBroker () {
	   return fImageBroker;
	}

	private ExtendedActionMonitor getExtendedActionMonitor() {
	   return fActionMonitor;
	}

	public Collator getCollator() {
	   return fConsole.getCollator();
	}

	private IJCChartStyleFactory getChartStyleFactory () {
	   return fChartStyleFactory;
	}

	/**
	 * Registers ui under itemType, replacing any earlier UI for the same key.
	 */
	public void trackManagingUserInterface(AManagerUserInterface ui, ItemType itemType) {
		fConstructManagingUIMap.put(itemType, ui);
	}

	/**
	 * Returns null when no UI is registered for the primary type of itemType.
	 */
	public AManagerUserInterface lookupManagingUserInterface(ItemType itemType) {
		return fConstructManagingUIMap.get(itemType.getPrimaryItemType());
	}

    /**
     * Callers get a read-only view of the live map, so later registrations show through it but the
     * map cannot be changed through it.
     */
    public Map<ItemType,AManagerUserInterface> getManagerUserInterfaces() {
        return Collections.unmodifiableMap (fConstructManagingUIMap);
    }

	/**
	 * Same lookup as lookupManagingUserInterface but turns a missing entry into a
	 * ContainerNotFoundException carrying a localized message that names the item type.
	 */
	public AManagerUserInterface findManagingUserInterface(ItemType itemType) throws ContainerNotFoundException {
		AManagerUserInterface result = lookupManagingUserInterface(itemType);
		if (result == null) {
			throw new ContainerNotFoundException(Messages.getString("ThornhillUserInterface.ContainerNotFoundException_Log", itemType));
		}
		return result;
	}

	public AThornhillGizmo lookupThornhillGizmo(AESEGizmoID key) {
	   // this is not UI-specific, and does not belong in this class
	   // this is a convenience method
	   return getConsole().lookupThornhillGizmo(key);
	}

	/**
	 * Helper to return the localized name of an ItemType
	 */
	public String getItemTypeName(ItemType itemType) {
		// The item type must supply a singular-name localization key; the key is then resolved
		// through the console's string localizer.
		Assertion.wilyAssert(itemType.getNameSingularLocalizationKey() != null, Messages.getString("ThornhillUserInterface.NullLocalizationKey_Log", itemType));
		return getStringLocalizer().IStringLocalizer_getLocalizedString(itemType.getNameSingularLocalizationKey());
	}

	/**
	 * Convenience method to return a new instance of the appropriate ListModel for the ItemType.
	 *
	 * @param  itemType ItemType of the entities to be placed in the ListModel
	 * @return  ListModel of the entities indicated by itemType
	 */
	public IListeningListModel newConstructListModelInstanceFromItemType(ItemType itemType) {
		// The registered UI must be a construct manager UI; if none is registered the lookup gives
		// null and the instanceof assertion fails.
		AManagerUserInterface ui = lookupManagingUserInterface(itemType);
		Assertion.wilyAssert(ui instanceof AConstructManagerUserInterface);
		AConstructManagerUserInterface constructUI = (AConstructManagerUserInterface)ui;
		return constructUI.newConstructListModelInstance();
	}

	/**
	 * Convenience method to return a new instance of the appropriate TableModel for the ItemType.
	 *
	 * @param  itemType ItemType of the entities to be placed in the TableModel
	 * @return  TableModel of the entities indicated by itemType
	 */
	public ConstructTableModel newConstructTableModelInstanceFromItemType(ItemType itemType, IConstructFilter constructFilter, boolean showBundle, boolean showDomain) {
		// Same lookup and assertion as for the list model; the filter and the bundle and domain
		// flags are passed straight through to the construct UI.
		AManagerUserInterface ui = lookupManagingUserInterface(itemType);
		Assertion.wilyAssert(ui instanceof AConstructManagerUserInterface);
		AConstructManagerUserInterface constructUI = (AConstructManagerUserInterface)ui;
		return constructUI.newConstructTableModelInstance(constructFilter, showBundle, showDomain);
	}

	/**
	 * Gets the shared image broker, preloads six status decorator images under fixed keys,
	 * installs the image filter factory, then loads the images named in three resource bundles.
	 */
	private void initImages() {
	   fImageBroker = CommonImageBroker.getImageBroker(getModuleFeedback());

		fImageBroker.preloadImage("warning_decorator_image", "/com/dorratra/images/warning_decorator.gif");
		fImageBroker.preloadImage("read_only_decorator_image", "/com/dorratra/images/view_only.png");
		fImageBroker.preloadImage("connected_decorator_image", "/com/dorratra/images/connected_8.png");
		fImageBroker.preloadImage("not_connected_decorator_image", "/com/dorratra/images/Disconnected_8.png");
		fImageBroker.preloadImage("recording_decorator_image", "/com/dorratra/images/agent_running_16.png");
		fImageBroker.preloadImage("not_recording_decorator_image", "/com/dorratra/images/agent_stopped_16.png");

		// The filter factory is given the same broker so derived images come from the images it
		// already holds.
		fImageBroker.setImageFilterFactory(new ThornhillImageFilterFactory(getImageBroker()));

      // All three bundles share one try, so a missing bundle stops the loading of any bundle after
      // it; the class name of the missing one is logged.
      try {
	      ResourceBundle imagesBundle = ResourceBundle.getBundle("com.dorratra.images.properties.ThornhillConsoleImages");
		   fImageBroker.loadImagesFromResourceBundle(imagesBundle);

		   imagesBundle = ResourceBundle.getBundle("com.dorratra.images.properties.WilyImages");
		   fImageBroker.loadImagesFromResourceBundle(imagesBundle);

         imagesBundle = ResourceBundle.getBundle("com.dorratra.images.properties.IntroscopeImages");
         fImageBroker.loadImagesFromResourceBundle(imagesBundle);
      }
      catch (MissingResourceException mre) {
         getModuleFeedback().error(Messages.getString("ThornhillUserInterface.FindImagesError_Log", mre.getClassName()));
      }
	}

	/**
	 * @param	genericServices	IGenericServices covering the component that the menu will go on
	 */
	public ExtendedJMenu createConsoleMenu(IGenericServices genericServices, ExtendedJFrame parentComponent) {
		// Builds the Console menu; after each add, the mnemonic and accelerator are applied to the
		// last menu component, so an item's localization keys must be set immediately after that
		// item is added.
		ExtendedJMenu consoleMenu = new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Console_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(consoleMenu, "Console_Menu_Name_Mnemonic", getStringLocalizer());

		consoleMenu.add(fWindowBroker.getShowNewDashboardViewerAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Dashboard_Viewer_Window_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Dashboard_Viewer_Window_Accelerator", getStringLocalizer());

		consoleMenu.add(fWindowBroker.getShowNewInvestigatorAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Investigator_Window_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Investigator_Window_Accelerator", getStringLocalizer());

		consoleMenu.addSeparator();

		JMenuItem newTT = consoleMenu.add(getTransactionTracerUI().getPromptAndCreateSessionAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic(newTT, "ITTNewSessionActionMnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator(newTT, "ITTNewSessionActionKey", getStringLocalizer());

		// The live error viewer item is added for every user but only enabled when the feature
		// manager has the error detector feature.
		JMenuItem viewLiveErrors = consoleMenu.add(getTransactionTracerUI().getLiveErrorViewerAction());
		WilyUIUtilities.setLocalizedMnemonic(viewLiveErrors, "ITTViewLiveErrorsActionMnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator(viewLiveErrors, "ITTViewLiveErrorsActionKey", getStringLocalizer());
		// enable the live error viewer action only if the error detector feature is available
		viewLiveErrors.setEnabled(getAllManagersHandle().getFeatureManager().lookupFeature("introscope.enterprisemanager.errordetector.available") != null);

		JMenuItem queryTT = consoleMenu.add(getTransactionTracerUI().getQueryTransactionsAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic(queryTT, "ITTQueryTransactionsActionMnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator(queryTT, "ITTQueryTransactionsActionKey", getStringLocalizer());
		consoleMenu.addSeparator();

		consoleMenu.add(fWindowBroker.getShowNewAdministratorAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Manager_Window_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Manager_Window_Accelerator", getStringLocalizer());

		consoleMenu.add(fWindowBroker.getShowUserPreferencesWindowAction());
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Show_User_Preferences_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Show_User_Preferences_Accelerator", getStringLocalizer());

		// allow the launch of the alert messages window
		consoleMenu.add(fWindowBroker.getShowAlertMessagesWindowAction());
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Alert_Messages_Window_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "New_Alert_Messages_Window_Accelerator", getStringLocalizer());

        // add extension console menu actions
        for (ABundledConstructContributor extension : getUIContributors()) {
            // Console menu actions from each contributor are appended in contributor order,
            // without mnemonics or accelerators.
            for (AbstractAction action : extension.getConsoleMenuActions (parentComponent)) {
                consoleMenu.add (action);
            }
        }
		// Added after the contributor actions, so the following mnemonic and accelerator calls
		// apply to the feedback item rather than to a contributor action.
		consoleMenu.add(fFeedbackUserInterface.getAction(this, parentComponent));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Feedback_Action_Command_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Feedback_Action_Command", getStringLocalizer());

		// The extension UI decides for itself whether a submenu is added.
		fExtensionUI.addExtensionSubMenuIfApplicable(consoleMenu, parentComponent);

		consoleMenu.addSeparator();

		consoleMenu.add(PrintUtilities.createPrintAction(parentComponent, getGenericServices()));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Print_Command_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Print_Command_Accelerator", getStringLocalizer());

		consoleMenu.add(parentComponent.getAtomicCloseAction("Close_Window_Command"));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Close_Window_Command_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Close_Window_Command_Accelerator", getStringLocalizer());

		consoleMenu.addSeparator();

		// The logout item is left out when the command line enables SC authentication; Exit is
		// always added.
		if(!(getConsole().getConsoleCommandLine().getSCAuthEnabled() )) {
			consoleMenu.add(getNexusUI().getConfirmingLogoutAction(parentComponent));
			WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Logout_Command_Mnemonic", getStringLocalizer());
		}
		consoleMenu.add(new ExitAction());
               WilyUIUtilities.setLocalizedMnemonic((JMenuItem)consoleMenu.getMenuComponent(consoleMenu.getMenuComponentCount()-1), "Exit_Console_Command_Mnemonic", getStringLocalizer());

		return consoleMenu;
	}

	public ExtendedJMenu createHelpMenu(Component parentComponent) {
		// Builds the Help menu with the broker's help action and the About box action, applying
		// mnemonics and accelerators to each item as it is added.
		ExtendedJMenu helpMenu = new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Help_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(helpMenu, "Help_Menu_Name_Mnemonic", getStringLocalizer());

		helpMenu.add(fWindowBroker.getShowHelpWindowAction());
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)helpMenu.getMenuComponent(helpMenu.getMenuComponentCount()-1), "Get_Help_Command_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)helpMenu.getMenuComponent(helpMenu.getMenuComponentCount()-1), "Get_Help_Command_Accelerator", getStringLocalizer());

		helpMenu.addSeparator();
		helpMenu.add(getAboutBoxAction(parentComponent));
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)helpMenu.getMenuComponent(helpMenu.getMenuComponentCount()-1), "Show_About_Box_Command_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)helpMenu.getMenuComponent(helpMenu.getMenuComponentCount()-1), "Show_About_Box_Command_Accelerator", getStringLocalizer());

		return helpMenu;
	}

	/**
	 * @param	genericServices	IGenericServices covering the component that the menu will go on
	 */
	public ExtendedJMenu createEditMenu(IGenericServices genericServices) {
		// Undo and redo come from the action monitor of the genericServices passed in, so the menu
		// acts on the undo history that belongs to those services.
		ExtendedJMenu editMenu = new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Menu_Name"), false);
		WilyUIUtilities.setLocalizedMnemonic(editMenu, "Edit_Menu_Name_Mnemonic", getStringLocalizer());

		editMenu.add(genericServices.IGenericServices_getExtendedActionMonitor().getUndoAction());
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)editMenu.getMenuComponent(editMenu.getMenuComponentCount()-1), "Undo_Mnemonic", genericServices.IGenericServices_getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)editMenu.getMenuComponent(editMenu.getMenuComponentCount()-1), "Undo_Accelerator", genericServices.IGenericServices_getStringLocalizer());

		editMenu.add(genericServices.IGenericServices_getExtendedActionMonitor().getRedoAction());
		WilyUIUtilities.setLocalizedMnemonic((JMenuItem)editMenu.getMenuComponent(editMenu.getMenuComponentCount()-1), "Redo_Mnemonic", getStringLocalizer());
		WilyUIUtilities.setLocalizedAccelerator((JMenuItem)editMenu.getMenuComponent(editMenu.getMenuComponentCount()-1), "Redo_Accelerator", genericServices.IGenericServices_getStringLocalizer());

		return editMenu;
	}

	/**
	 * Must be called on the Swing event thread, which is asserted before the about box is built,
	 * packed and shown.
	 */
	public void showAboutBox(Component parentComponent) {
	   SwingAssertion.assertSwingSafe();
      ThornhillConsoleAboutBox aboutBox = new ThornhillConsoleAboutBox(getGenericServices(), this, parentComponent);
		aboutBox.pack();
		aboutBox.show();
	}

	private IModuleFeedbackChannel getModuleFeedback () {
		return fConsole.getModuleFeedback();
	}

	private IntervalHeartbeat getGenericHeartbeat () {
		return getConsole().getSharedHeartbeat();
	}

    public ThornhillConsole getConsole () {
	   return fConsole;
    }

    @Override
    public AllManagersHandle getAllManagersHandle() {
        return fAllManagersHandle;
    }

	public NexusUserInterface getNexusUI () {
	   return fNexusUI;
    }

	public AgentManagerUserInterface getAgentUI () {
	   return fAgentUI;
    }

	public BundleManagerUserInterface getBundleUI () {
	   return fBundleUI;
    }

	public MetricGroupingManagerUserInterface getMetricGroupingUI () {
	   return fMetricGroupingUI;
    }

	public SnmpCollectionManagerUserInterface getSnmpCollectionUI () {
	   return fSnmpCollectionUI;
    }

	public DashboardManagerUserInterface getDashboardUI () {
	   return fDashboardUI;
    }

	public ServerManagerUserInterface getServerUI () {
      return fServerUI;
	}

	public CalculatorManagerUserInterface getCalculatorUI () {
	   return fCalculatorUI;
    }

	public AlertActionManagerUserInterface getAlertActionUI () {
	   return fAlertActionUI;
    }

	public AlertManagerUserInterface getAlertUI () {
	   return fAlertUI;
    }

    public TriageMapAlertManagerUserInterface getTriageMapAlertUI() {
        return fTriageMapAlertUI;
    }

	public AlertDowntimeScheduleManagerUserInterface getAlertDowntimeUI () {
	   return fAlertDowntimeUI;
    }

	public PreferencesManagerUserInterface getPreferencesUI () {
   	return fPreferencesUI;
	}

	public NotifyManagerUserInterface getNotifyUI () {
	   return fNotifyUI;
    }

	public TransactionTracerUserInterface getTransactionTracerUI() {
		return fTransactionTracerUI;
	}

   public DynamicInstrumentationUserInterface getDynamicInstrumentationUI() {
      return fDynamicInstrumentationUI;
   }

	public FeedbackUserInterface getFeedbackUserInterface()	{
		return fFeedbackUserInterface;
	}

	public ApplicationUserInterface getApplicationUI() {
		return fApplicationUI;
    }

    public BusinessUserInterface getBusinessUI() {
        return fBusinessUI;
    }

	public ThornhillWindowBroker getThornhillWindowBroker() {
	   return fWindowBroker;
    }

    protected void setThornhillWindowBroker (ThornhillWindowBroker windowBroker) {
       fWindowBroker = windowBroker;
    }

	/**
	 * Shutdown order: window state is saved first, then the type viewer and transaction tracer UIs
	 * are torn down, the broker handles exit, and only then are the console and broker stopped.
	 */
	public void exit () {
	   fWindowBroker.saveState();
		if(fTypeViewerUI != null) {
			fTypeViewerUI.teardown();
		}
      if(fTransactionTracerUI != null) {
         fTransactionTracerUI.teardown();
		}
	   fWindowBroker.handleExit();
	   // If fConsole.stop throws, the broker teardown after it does not run; the exception is
	   // logged as an error and its detail at verbose level.
	   try {
	      fConsole.stop();
        fWindowBroker.teardown();
	   } catch (Exception e) {
	      getModuleFeedback().error(e.toString());
           getModuleFeedback().verbose(e);
	   }
	}

	/**
	 * Posts exit to the Swing event queue and returns at once, so callers off the event thread do
	 * not run the shutdown themselves.
	 */
	public void exitAsync() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				exit();
			}
		});
	}

	/**
	 * Must run on the event thread; shows a yes/no dialog with "No" preselected and returns true
	 * only for the Yes answer, so closing the dialog any other way gives false.
	 */
	public boolean confirmExit(IGenericServices genericServices, Window window) {
	   SwingAssertion.assertSwingSafe();

	   boolean result = false;
	   IStringLocalizer local = getStringLocalizer();
	   String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");
	   String no = local.IStringLocalizer_getLocalizedString("Confirm_No");
	   String msg = local.IStringLocalizer_getLocalizedString("Confirm_Exit_Message");
	   String title = local.IStringLocalizer_getLocalizedString("Confirm_Exit_Dialog_Title");
	   String[] options = new String[] { yes, no };
	   // Options are passed as localized strings, so the return value is the index of the chosen
	   // button: 0 for Yes, 1 for No, and a negative value when the dialog is closed.
	   int answer = WilyJDialog.showOptionDialog(genericServices, window, msg, title,
												 JOptionPane.YES_NO_OPTION,
												 JOptionPane.QUESTION_MESSAGE,
												 WilyUIUtilities.getStandardWarningIcon(),
												 options, options[1] );

	   // Use whether the Yes button was pressed to determine whether to exit
		if(answer == JOptionPane.YES_OPTION) {
			result = true;
		}
		return result;
	}

	@Override
	public IsengardClient getIsengardClient() {
		// Client, post office and session token all come from the nexus manager through the nexus
		// UI.
		return getNexusUI().getNexusManager().getIsengardClient();
	}

	@Override
	public PostOffice getMainPO() {
		return getNexusUI().getNexusManager().getMainPO();
	}

	@Override
	public SessionToken getCurrentSessionToken() {
		return getNexusUI().getNexusManager().getSessionToken();
	}

	/**
	 * Requires the window broker; returns an action that asks the same yes/no question as
	 * confirmExit, with "No" as the default, and runs a new ExitAction only when the user
	 * confirms.
	 */
	public CompoundExtendedAction getConfirmingExitAction (IGenericServices genericServices, Component parentComponent) {
	   Assertion.wilyAssert(fWindowBroker != null);
	   IStringLocalizer local = getStringLocalizer();
	   ExitAction exitAction = new ExitAction();
	   exitAction.setEnabled(true);
	   String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");
	   String no = local.IStringLocalizer_getLocalizedString("Confirm_No");
	   String[] options = new String[] { yes, no };
	   SimpleCompoundConfirmationAction theAction =
		  new SimpleCompoundConfirmationAction(genericServices,
											   parentComponent,
											   local.IStringLocalizer_getLocalizedString("Confirm_Exit_Message"),
											   local.IStringLocalizer_getLocalizedString("Confirm_Exit_Dialog_Title"),
											   JOptionPane.QUESTION_MESSAGE,
											   null,
											   options,
											   options[1],
											   exitAction
											   );

	   return theAction;
	}

	/**
	 * Creates a fresh enabled action bound to parentComponent on every call.
	 */
	public IExtendedAction getAboutBoxAction(Component parentComponent) {
		AboutBoxAction result = new AboutBoxAction(parentComponent);
		result.setEnabled(true);
		return result;
	}

	/**
	 * Both overloads localize first and then share reportError2, which beeps and shows a modal
	 * error dialog; the ILocalizableMessage form localizes with the string localizer of the passed
	 * services.
	 */
	public void reportError(IGenericServices genericServices, Component reportingComponent, ILocalizableMessage message) {
		String localizedMessage = message.ILocalizableMessage_getLocalizedMessage(genericServices.IGenericServices_getStringLocalizer());
		reportError2(genericServices, reportingComponent, localizedMessage);
	}

	public void reportError(IGenericServices genericServices, Component reportingComponent, String messageKey) {
		String message = genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(messageKey);
		reportError2(genericServices, reportingComponent, message);
	}

	/**
	 * The beep happens on the calling thread, while the dialog requires the Swing event thread.
	 */
	public void reportError2(IGenericServices genericServices, Component reportingComponent, String message) {
		Toolkit.getDefaultToolkit().beep();
		showErrorDialog(genericServices, reportingComponent, message);
	}

	private void showErrorDialog(IGenericServices genericServices, Component parentComponent, String message) {
	   SwingAssertion.assertSwingSafe();

		WilyJDialog.showMessageDialog(genericServices, parentComponent, message,
		   getStringLocalizer().IStringLocalizer_getLocalizedString("Error_Dialog_Title"),
		   JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Beeps and then offers the home-dashboard-not-found dialog, which can set a new home
	 * dashboard for the logged-in user.
	 */
	public void reportDashboardNotFoundError(Component parent) {
		Toolkit.getDefaultToolkit().beep();
		showDashboardNotFoundErrorDialog(parent);
	}

	@Override
	public FigureAdaptorFactory getFigureAdaptorFactory()
	{
		return fFigureAdaptorFactory;
	}

	/**
	 * Delegates to the type viewer UI, passing the caller's services.
	 */
	public ITypeViewer[] getTypeViewers(IGenericServices genericServices)
	{
		return fTypeViewerUI.getTypeViewers (genericServices);
    }

	@Override
	public ITypeViewer getTypeViewer(String typeViewerClassName)
	{
		throw new UnsupportedOperationException();
    }
    /**
     * @return the TypeViewerUI instance
     */
    @Override
    public TypeViewerUI getTypeViewerUI(){
        return fTypeViewerUI;
    }

	/**
	 * Modal dialog shown when the user's home dashboard cannot be found; OK lets the user pick a
	 * dashboard and stores it as the new home dashboard, Later just closes.
	 */
	private class DashboardNotFoundDialog extends WilyJDialog {
		private ExtendedJLabel fMessage;
		private JButton fChooseButton;
		private JButton fLaterButton;

		/**
		 * The true argument makes the dialog modal; all widgets are built in init.
		 */
		public DashboardNotFoundDialog(IGenericServices genericServices, Component parent) {
			super(genericServices, parent, true);
			init();
		}

		/**
		 * Builds a vertical panel with a centered warning message above a row of two buttons
		 * separated by a 10-pixel strut.
		 */
		public void init() {
			IStringLocalizer local = ThornhillUserInterface.this.getStringLocalizer();
			String title = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Not_Found_Error_Title");
			String askNextTime = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Ask_Me_Next_Time");
			String Ok = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Ok");
			String Later = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Later");
			String message = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Not_Found_Error");
			fMessage = new ExtendedJLabel(message, WilyUIUtilities.getStandardWarningIcon(), SwingConstants.CENTER);
			// The OK handler first runs the dashboard chooser and then disposes the dialog, so the
			// chooser opens while this dialog is still showing.
			fChooseButton = new JButton(Ok);
			fChooseButton.addActionListener(
				new AbstractAction() {
				  public void actionPerformed(ActionEvent e) {
					 getNewDashboardFromUser();
					 dispose();
				  }
				}
			);
			fLaterButton = new JButton(Later);
			fLaterButton.addActionListener(
				new AbstractAction() {
				   public void actionPerformed(ActionEvent e) {
					   dispose();
				   }
				}
		   );
			// Later is the default button, so pressing Enter dismisses the dialog without changing
			// the home dashboard.
			setDefaultButton(fLaterButton);
			JPanel p = new JPanel();
			p.setBorder(kStandardDialogBorder);
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

			JPanel msgAndBtns = new JPanel();
			msgAndBtns.setLayout(new BoxLayout(msgAndBtns, BoxLayout.Y_AXIS));
         int strutSize = 10;
         JPanel p2 = new JPanel();
         p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
			p2.add(fChooseButton);
         p2.add(Box.createHorizontalStrut(strutSize));
			p2.add(fLaterButton);

         p2.setAlignmentX(Component.CENTER_ALIGNMENT);
         fMessage.setAlignmentX(Component.CENTER_ALIGNMENT);
         msgAndBtns.add(fMessage);
         msgAndBtns.add(p2);
			msgAndBtns.setAlignmentX(Component.LEFT_ALIGNMENT);
			p.add(msgAndBtns);

			setTitle(title);
			setContentPane(p);
		}

	/**
	 * Asks the user for one dashboard with a filter that accepts every construct, then stores its
	 * name, bundle name and domain name as the logged-in user's home dashboard triplet.
	 */
	private void getNewDashboardFromUser ()
	{
		IConstructFilter lameFilter =
			new IConstructFilter ()
			{
				public boolean IConstructFilter_isValidConstruct (AThornhillGizmo targetGizmo)
				{
					return true;
				}
			};
		// Returns null when the user makes no choice; the triplet is then built from three empty
		// strings and still stored.
		AThornhillConstruct construct = ConstructDialog.promptUserForSingleConstruct (ThornhillUserInterface.this.getGenericServices(), ThornhillUserInterface.this, getRootPane(), lameFilter, DashboardItemType.kDashboardItemType);
		String dashboardName = "";
		String moduleName = "";
		String domainName = "";
		if(construct != null) {
			ThornhillDashboard homeDashboard = (ThornhillDashboard)construct;
			if(homeDashboard != null) {
				dashboardName 	= homeDashboard.getName();
				domainName 		= homeDashboard.getThornhillDomain().getName();
				try {
					// A failure reading the bundle name is swallowed, leaving moduleName as the
					// empty string while the name and domain are kept.
					moduleName	= homeDashboard.getThornhillBundle().getName();
				} catch(Throwable ex) {
					// no log message here: in some situations the exception is expected and moduleName keeps its default value
				}
			}
		}

		DashboardNameTriplet triplet =
			new DashboardNameTriplet (dashboardName, moduleName, domainName);

		// Without a logged-in user nothing is stored; a failure while storing is logged at verbose
		// level only.
		ThornhillUser user = ThornhillUserInterface.this.getThornhillUser ();
		if (user != null) {
			// set the user's triplet...
			ThornhillUserProperties userPrefs =
				user.getThornhillUserProperties ();
			try {
				userPrefs.setHomeDashboardNameTriplet (triplet);
			} catch(Exception ex) {
				ThornhillUserInterface.this.getModuleFeedback().verbose(ex);
			}
		}
	}
      @Override
      public void dispose() {
         super.dispose();
      }
   }

	/**
	 * Returns null rather than throwing when there is no login session or any step of the lookup
	 * fails, since every Throwable is caught.
	 */
	private ThornhillUser getThornhillUser() {
		ThornhillUser user = null;
		try {
			user =
				getAllManagersHandle().getNexusManager().getLoginSession().
					getLoggedInThornhillUser();
		} catch (Throwable e) {
			// sometimes we don't have a session
		}
		return user;
	}

	/**
	 * Shows the modal dialog on the event thread: directly when already there, otherwise through
	 * invokeAndWait, which blocks the caller until the modal show returns; a failure there is
	 * logged at verbose level.
	 */
	private void showDashboardNotFoundErrorDialog(Component parent) {
		final DashboardNotFoundDialog dialog =
			new DashboardNotFoundDialog(getGenericServices(), parent);

		if (SwingUtilities.isEventDispatchThread()) {
			dialog.pack();
			dialog.show();
     } else {
			try {
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							dialog.pack();
							dialog.show();
						}
					}
				);
			} catch (Exception e) {
				getModuleFeedback().verbose(e);
			}
      }
	}

	/**
	 * Public entry point that always installs the non-system look and feel.
	 */
	public static void setupLookAndFeel () {
		setupLookAndFeel (false);
	}

    /**
     * Installs the look and feel, then maps the favorites invalid-text color to a lazy value that
     * resolves to the inactive text field foreground.
     */
    private static void setupLookAndFeel(boolean isSystem)  {
        WilyUIUtilities.setLookAndFeel(isSystem);
        // A lazy value is read through UIManager when the key is first requested, so the color
        // follows whichever look and feel is installed at that moment.
        UIManager.put("Favorites.invalidTextColor", new ThornhillLazyValue("TextField.inactiveForeground"));
    }


      /** ThornhillLazyValue
      * @see javax.swing.UIDefaults.LazyValue
   	*/
   private static class ThornhillLazyValue implements UIDefaults.LazyValue {
      String fValueToLookup;

      public ThornhillLazyValue(String valueToLookup) {
         fValueToLookup = valueToLookup;
      }

      /**
       * Resolves the stored key through UIManager, so the result is null if the current look and
       * feel defines no such key.
       */
      public Object createValue(UIDefaults table) {
         return UIManager.get(fValueToLookup);
      }
   }


	/**
	 * Chooses a tracker by what the data source contains, checked in order: a single metric, then
	 * a construct (alert, calculator or metric grouping), then a full metric specifier. Every
	 * tracker shares the console's event pump and a new Swing adapter; the result is null when
	 * none of these applies or when an alert or calculator cannot be found.
	 */
	private IDataProviderTracker createDataProviderTracker(MetricDataSource dataProvider, SessionToken token) throws BadlyFormedNameException {
		EventPump eventPump = getConsole().getEventPumpManager().getEventPump();
		IDataProviderTrackerAdapter adapter = new SwingDataProviderTrackerAdapter();
		IDataProviderTracker tracker = null;
		// Single metrics are tracked with the nexus and preferences managers and the contained
		// metric, ignoring any top-N filter or agent lens.
		if (dataProvider.containsMetric()) {
         tracker = new SingleMetricDataProviderTracker (token, eventPump, adapter,
													   getAllManagersHandle().getNexusManager(),
                                                       getAllManagersHandle().getPreferencesManager(),
													   dataProvider.getContainedMetric());
		} else if (dataProvider.containsConstruct()) {
         AESEConstructID constructID = dataProvider.getContainedConstruct();
         // The construct's type is reduced to its primary item type before the instanceof tests,
         // so subtypes are routed the same way as their primary type.
         ItemType itemType = constructID.getItemType().getPrimaryItemType();
         if (itemType instanceof AlertItemType) {
            ThornhillAlert alert = (ThornhillAlert)lookupThornhillGizmo(constructID);
            if (alert != null) {
               tracker = new AlertDataProviderTracker(token, eventPump, adapter, alert, (AESEAlertID)constructID,
                  getNexusUI().getNexusManager(), getPreferencesUI().getPreferencesManager(),
                  dataProvider.getTopNFilter(), dataProvider.getAgentLens());
            }
         } else if (itemType instanceof CalculatorItemType) {
            ThornhillCalculator calculator = (ThornhillCalculator)lookupThornhillGizmo(constructID);
             if (calculator != null) {
                tracker = new CalculatorDataProviderTracker(token,eventPump,adapter,
						getNexusUI().getNexusManager(),
						getPreferencesUI().getPreferencesManager(),
                        calculator.getCalculatorID(), dataProvider.getAgentLens());
             }
		   }  else if (itemType instanceof MetricGroupingItemType) {
            // Unlike the alert and calculator branches, this one builds the tracker through the
            // factory method using only the ID from the data source.
            ThornhillMetricGrouping grouping = (ThornhillMetricGrouping)lookupThornhillGizmo(constructID);
				tracker = MetricGroupingDataProviderTracker.getMetricGroupingDataProviderTracker(token, eventPump, adapter,
           		 			getAllManagersHandle().getNexusManager(),getAllManagersHandle().getPreferencesManager(),
								(ESEMetricGroupingID)constructID, dataProvider.getTopNFilter(), dataProvider.getAgentLens());
			} else {
            // Any other construct type is reported through Assertion.wilyFail with the type cookie
            // in the message.
            Assertion.wilyFail(Messages.getString("ThornhillUserInterface.UnsupportedDatasourceError_Log", Integer.valueOf(constructID.getTypeCookie())));
         }
		} else if (dataProvider.containsFullMetricSpecifier()) {
		   // Specifiers coming from application map entities are unwrapped to their
		   // MetricSpecifier delegate and tracked for entity alerts; all other specifiers get the
		   // generic full-metric-specifier tracker.
		   IMetricSpecifier metricSpec = dataProvider.getContainedFullMetricSpecifier();

         if (metricSpec instanceof IAppMetricSpecifier) {
            IAppMetricSpecifier appMetricSpecifier = (IAppMetricSpecifier)metricSpec;
            if(!(appMetricSpecifier.getDelegate() instanceof MetricSpecifier)) {
               Assertion.wilyFail(Messages.getString("ThornhillUserInterface.InvalidTriageMapMetricSpecifier_Log", appMetricSpecifier.getDelegate()));
            }

            // The cast relies on the check above: a delegate that is not a MetricSpecifier has
            // already been reported through wilyFail.
            MetricSpecifier delegateSpec = (MetricSpecifier)appMetricSpecifier.getDelegate();

            tracker = new AppMapEntityAlertDataProviderTracker(token, eventPump, adapter,
               delegateSpec, getNexusUI().getNexusManager(),
               getPreferencesUI().getPreferencesManager(),
               getThornhillUserInterface(),
               dataProvider.getTopNFilter());
         } else {
            tracker = new FullMetricSpecifierDataProviderTracker(token, eventPump, adapter, getAllManagersHandle().getNexusManager(),
               getAllManagersHandle().getPreferencesManager(),
               metricSpec, dataProvider.getTopNFilter());
         }
      }
		return tracker;
	}

	/**
	 * Exit command used by the Console menu and the confirming exit action; it exits only when the
	 * broker reports that exiting is safe.
	 */
	private class ExitAction extends ADestructiveExtendedAction {

      private static final long serialVersionUID = 6120101324000743882L;

	   ExitAction() {
		   super(ThornhillUserInterface.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Exit_Console_Command"));
	   }

	   /**
	    * Runs exit on the calling thread; any exception is rethrown as an ExtendedActionException
	    * through the inherited helper.
	    */
	   public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
		   Assertion.wilyAssert(fWindowBroker != null);
		   if (fWindowBroker.isSafeToExit()) {
		 	   try {
                   ThornhillUserInterface.this.exit();
		 	   } catch (Exception e) {
		 		   throwExtendedActionExceptionFromGenericException(ThornhillUserInterface.this.getStringLocalizer(), e);
		 	   }
	 	   } else {
  	   	   // Marks the action as cancelled instead of exiting when the broker says it is not safe.
  	   	   setCancelled(true);
		   }
	   }
    }

    /**
     * One-way action that opens the about box over the component given at construction.
     */
    private class AboutBoxAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = -4669789730445717290L;
		private Component fParent;

		/**
		 * Constructor for AboutBoxAction.
		 */
		AboutBoxAction(Component parentComponent) {
			super(ThornhillUserInterface.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Show_About_Box_Command"));

			fParent = parentComponent;
		}

		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			ThornhillUserInterface.this.showAboutBox(fParent);
		}

		/**
		 * Releases the parent component reference before the superclass teardown.
		 */
		@Override
		public void doTearDown() {
			fParent = null;
			super.doTearDown();
		}

    }

	/**
	 * IHistoricalDataServices implementation.
	 */
	private class HistoricalDataServices implements IHistoricalDataServices {
		/**
		 * Maps each registered listener to its feature-listener wrapper so removal can stop the
		 * right wrapper; the map is synchronized because listeners may register from several
		 * threads.
		 */
		private final Map fListeners = Collections.synchronizedMap(new HashMap());

		public HistoricalDataServices() {
		}

		/**
		 * Each listener gets its own wrapper, which starts listening as soon as it is stored.
		 */
		public void IHistoricalDataServices_addListener(IHistoricalDataServicesListener listener) {
			DatabaseAvailableFeatureListener featureListener = new DatabaseAvailableFeatureListener(listener);
			// These Java assertions only run when assertions are enabled, so the duplicate and
			// missing-listener checks are not enforced otherwise.
			assert (!fListeners.containsKey(listener));
			fListeners.put(listener, featureListener);
			featureListener.startListening();
		}

		/**
		 * A listener that was never added gives a null wrapper, which is skipped.
		 */
		public void IHistoricalDataServices_removeListener(IHistoricalDataServicesListener listener) {
			assert (fListeners.containsKey(listener));
			DatabaseAvailableFeatureListener featureListener = (DatabaseAvailableFeatureListener)fListeners.remove(listener);
			assert featureListener != null;
			if (featureListener != null) {
				featureListener.stopListening();
			}
		}

		/**
		 * Availability is asked of the feature manager on each call rather than cached.
		 */
		public boolean IHistoricalDataServices_servicesAvailable() {
			return getAllManagersHandle().getFeatureManager().databaseServicesAvailable();
		}

		/**
		 * Historical queries run on the console's shared pooled executor.
		 */
		public PooledExecutor getHistoricalQueryExecutor() {
			return fConsole.getPooledExecutor();
		}

		/**
		 * Listener for the feature that indicates the database
		 * is available.
		 */
		private class DatabaseAvailableFeatureListener
		extends ThornhillFeatureEventAdapter {
			/**
			 * The wrapped listener is told only about changes in the availability value.
			 */
			private final IHistoricalDataServicesListener fListener;
			private ThornhillFeature fFeature;

			public DatabaseAvailableFeatureListener(IHistoricalDataServicesListener listener) {
				assert listener != null;
				fListener = listener;
			}

			/**
			 * Looks up the database-available feature and subscribes to it with rewind; if the
			 * feature cannot be found no subscription is made, and this is reported through
			 * wilyFail unless the broker says it is safe to log out.
			 */
			public void startListening() {
				try {
				    fFeature = getAllManagersHandle().getFeatureManager().getDatabaseAvailableFeature();
				} catch (ConstructNotFoundException e) {
					if(!fWindowBroker.isSafeToLogout()) {
					  Assertion.wilyFail();
					}
				}
				if (fFeature != null) {
					fFeature.addBroadcastListenerWithRewind(this);
				}
			}

			public void stopListening() {
				if (fFeature != null) {
					fFeature.removeBroadcastListener(this);
				}
			}

			/**
			 * Forwards the new availability when there is no previous descriptor or the boolean
			 * value changed: previous "false" and current "true" gives a call with true, while
			 * "true" followed by "true" gives no call.
			 */
			public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
				ThornhillFeatureEvent featureEvent = castThornhillEventToThornhillFeatureEvent(event);
				boolean previousValue = false;
				boolean hasPreviousValue = featureEvent.getPreviousESEFeatureDescriptor() != null;
				if (hasPreviousValue) {
					// Descriptor values are strings; new Boolean(String) yields true only for
					// "true" in any case, so any other text counts as false.
					previousValue = new Boolean(featureEvent.getPreviousESEFeatureDescriptor().getValue()).booleanValue();
				}
				boolean currentValue = new Boolean(featureEvent.getCurrentESEFeatureDescriptor().getValue()).booleanValue();
				if (!hasPreviousValue || previousValue != currentValue) {
					fListener.IHistoricalDataServicesListener_databaseAvailabilityChanged(currentValue);
				}
			}
		}
	}


	/**
	 * ILiveDataServices implementation.
	 */
    public class LiveDataServices implements ILiveDataServices {
        /**
         * Builds a new monitor on each call, with a Swing adapter around the console's event pump,
         * created by the agent manager.
         */
        public ISubscriptionSetMonitor ILiveDataServices_createSubscriptionSetMonitor() {
            EventPump eventPump = getConsole().getEventPumpManager().getEventPump();
            ISubscriptionSetDataModelAdapter adapter = new SwingSubscriptionSetDataModelAdapter(eventPump);
            return fAllManagersHandle.getAgentManager().createSubscriptionSetMonitor(adapter);
        }
    }

	/**
	 * IGenericServices implementation
	 */
	public class GenericServices implements IGenericServices {

	   public IModuleFeedbackChannel IGenericServices_getModuleFeedback() {
		  return ThornhillUserInterface.this.getModuleFeedback();
	   }

	   public IVersion IGenericServices_getVersion() {
		  return ThornhillUserInterface.this.getVersion();
	   }

	   public IntervalHeartbeat IGenericServices_getHeartbeat() {
		  return ThornhillUserInterface.this.getGenericHeartbeat();
	   }

	   public IStringLocalizer IGenericServices_getStringLocalizer() {
		  return ThornhillUserInterface.this.getStringLocalizer();
	   }

	   public ImageBroker IGenericServices_getImageBroker() {
		  return ThornhillUserInterface.this.getImageBroker();
	   }

	   public ExtendedActionMonitor IGenericServices_getExtendedActionMonitor() {
		  return ThornhillUserInterface.this.getExtendedActionMonitor();
	   }

	   /**
	    * Returns a new selection broker on each call, so callers do not share selection state
	    * through this method.
	    */
	   public SelectionBroker IGenericServices_getSelectionBroker() {
		  return new SelectionBroker();
	   }

	   public TextEditActionBroker IGenericServices_getTextEditActionBroker() {
		  return new TextEditActionBroker(this);
	   }
	}

	/**
	 * IDataViewerServices implementation
	 */
   private class ThornhillDataViewerServices implements IDataViewerServices {
   	public IGenericServices IDataViewerServices_getGenericServices() {
   		return getGenericServices();
   	}

      public ILiveDataServices IDataViewerServices_getLiveDataServices() {
      	return getLiveDataServices();
      }

      public IHistoricalDataServices IDataViewerServices_getHistoricalDataServices() {
      	return getHistoricalDataServices();
      }

      /**
       * Returns a new default instance on each call.
       */
      public IControlledMetricViewerServices IDataViewerServices_getControlledMetricViewerServices() {
         return new DefaultControlledMetricViewerServices();
      }

      public IMetricDecorationServices IDataViewerServices_getMetricDecorationServices() {
      	return getMetricDecorationServices();
      }

      /**
       * Uses the current session token; a badly formed metric name makes this return null instead
       * of throwing.
       */
      public IDataProviderTracker IDataViewerServices_createDataProviderTracker(MetricDataSource dataProvider) {
      	try {
				return createDataProviderTracker(dataProvider, getCurrentSessionToken());
			} catch (BadlyFormedNameException e) {
				return null;
			}
		}

		public IGraphTimeSeriesDataManager IDataViewerServices_getGraphTimeSeriesDataManager() {
			return getAllManagersHandle().getGraphTimeSeriesDataManager();
		}

		public IPreferencesManager IDataViewerServices_getPreferencesManager() {
			return getAllManagersHandle().getPreferencesManager();
		}
	}

	/**
	 * Routes hyperlink navigator items to a suitable window, reusing one when allowed, and opens
	 * investigator URLs.
	 */
	private class HyperlinkDispatcher extends AHyperlinkDispatcher {
		public HyperlinkDispatcher() {
		   super(ThornhillUserInterface.this);
		}

		@Override
		public boolean displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem item, boolean displayInNewWindow) {
			// Resolution order: the active window if it has the target class, then any existing
			// window of that class, then a new window of one of the supported classes; the first
			// two steps are skipped when displayInNewWindow is true.
			HistoricalQueryRange historicalRange = null;
			Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			if (!displayInNewWindow) {
				// if the active window can display the item, then display it
				if (activeWindow != null && activeWindow instanceof ILinkTarget && item.getTargetWindowClass().equals(activeWindow.getClass())) {
					// The result is whatever the window's navigator returns for the item.
					return ((ALinkTargetWindow)activeWindow).getHyperlinkNavigator().gotoHyperlinkNavigatorItem(item);
				}
				// if an existing window of the desired class is found, display the item in it
				ALinkTargetWindow existingWindow = (ALinkTargetWindow)getThornhillWindowBroker().getExistingWindow(item.getTargetWindowClass());
				// The broker finds an existing window by its exact class.
				if (existingWindow != null) {
					return existingWindow.getHyperlinkNavigator().gotoHyperlinkNavigatorItem(item);
				}
			}
			// A new window receives the item through this consumer once the broker has created it.
			HyperlinkNavigatorItemConsumer windowConsumer = new HyperlinkNavigatorItemConsumer(item);
			// A new window inherits the historical range of the active window, when that window is
			// historical, so the link opens at the same time range.
			if (activeWindow != null && activeWindow instanceof IHistoricalWindow) {
				historicalRange = ((IHistoricalWindow)activeWindow).getHistoricalRange();
			}
			if (item.getTargetWindowClass().equals(InvestigatorWindow.class)) {
				getThornhillWindowBroker().showNewInvestigatorWindow(windowConsumer, historicalRange);
				return true;
			}
			if (item.getTargetWindowClass().equals(ManagerWindow.class)) {
				getThornhillWindowBroker().showNewManagementModuleEditorWindow(windowConsumer, historicalRange);
				return true;
			}
			if (item.getTargetWindowClass().equals(DashboardsViewerWindow.class)) {
				getThornhillWindowBroker().showNewDashboardsViewerWindow(windowConsumer, historicalRange);
				return true;
			}
			// URL items carry the address as a string, which is formatted and opened in a browser.
			if (item.getTargetWindowClass().equals(URL.class)) {
				getThornhillWindowBroker().openBrowser(formatURL((String)item.getItem()));
				return true;
			}
			// Any other target class is logged as an error and reported as not displayed.
			getModuleFeedback().error(Messages.getString("ThornhillUserInterface.UnknownObjectTypeError_Log", item.getTargetWindowClass().getName()));
			return false;
		}

		/**
		 * Only investigator URLs are handled: the metric is parsed from the URL, its agent and
		 * metric are looked up, and the metric is shown in an investigator window, reusing an
		 * existing one when possible; newWindow is not consulted.
		 */
		public boolean openURL(String urlString, boolean newWindow) {
		   InvestigatorUrlMatcher investigatorUrlParser = new InvestigatorUrlMatcher(urlString);

		   // A URL that does not match the investigator pattern is ignored and gives false.
		   if(investigatorUrlParser.matches()) {
		      try {
	    		   Metric fullMetric = investigatorUrlParser.getMetric();
	            ThornhillAgent agent = getAgentUI().getAgentManager().findAgent(fullMetric.getAgentName());
	            ThornhillMetric thornhillMetric = null;
	            // Customer experience metrics use a separate lookup on the agent from other
	            // metrics.
	            if(fullMetric.isCustomerExperienceMetric()) {
	               thornhillMetric = agent.findCustomerExperienceThornhillMetricFromPartialMetric(fullMetric.getAgentMetric());
	            } else {
	               thornhillMetric = agent.findThornhillMetricFromPartalMetric(fullMetric.getAgentMetric());
	            }
	            IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(ThornhillUserInterface.this, thornhillMetric, InvestigatorWindow.class);
			      return displayHyperlinkNavigatorItem(navItem, false);
	         } catch(Exception e) {
               // Any failure in parsing or lookup is logged with the URL as an error, its detail
               // at debug level, and the method returns false.
               getModuleFeedback().error(MessageFormat.format(Messages.getString("ThornhillUserInterface.URLError_Log"), new String[] { urlString }));
               getModuleFeedback().debug(e);
            }

		   }
		   return false;
		}
	}

	/**
	 * Carries one navigator item to a window the broker has just created.
	 */
	private static class HyperlinkNavigatorItemConsumer
		implements IBrokeredWindowConsumer {
		private final IHyperlinkNavigatorItem fItem;

		public HyperlinkNavigatorItemConsumer(IHyperlinkNavigatorItem item) {
			fItem = item;
		}

		/**
		 * The window must implement ILinkTarget, since it is cast before the item is displayed.
		 */
		public void IBrokeredWindowConsumer_consume(ABrokeredWindow window) {
			((ILinkTarget)window).displayHyperlinkNavigatorItem(fItem);
		}
	}

   public ThornhillWindowBroker getWindowBroker() {
     return fWindowBroker;
   }

    /**
     * Returns the live collection filled by loadExtensions, in load order.
     */
    public Collection<ABundledConstructContributor> getUIContributors() {
        return fContributors;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices#getThornhillUserInterface()
     */
    @Override
    public ThornhillUserInterface getThornhillUserInterface() {
        return this;
    }
}
