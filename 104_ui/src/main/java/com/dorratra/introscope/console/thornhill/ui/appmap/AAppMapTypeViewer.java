package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.application.swing.export.TSEPrintPreviewWindow;
import com.tomsawyer.application.swing.export.TSEPrintSetupDialog;
import com.tomsawyer.canvas.printer.TSPrinterCanvas;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSEEventManager;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.tomsawyer.graphicaldrawing.xml.TSEVisualizationXMLWriter;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.criteria.EdgeQueryCriteria;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.ConnectorBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.EdgeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective.APerspectiveBuilder;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective.PerspectiveBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.catalyst.AppMapCatalystAlertManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.AInteractionPolicy;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.InteractionPolicyManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.DockableMagnificationDialog;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.layout.ALayoutPolicy;
import com.dorratra.introscope.console.thornhill.ui.appmap.layout.LayoutPolicyManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.metricdata.MetricDataManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.metricdata.MetricDataProcessor;
import com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event.TSInputEventHelper;
import com.dorratra.introscope.console.thornhill.ui.appmap.table.AppMapTablePanel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.beans.apm.IApmPropertyService;
import com.dorratra.introscope.spec.server.beans.apm.notification.AsyncApmEdgeDataResultSet;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IPropertyEventListener;
import com.dorratra.util.properties.PropertyEvent;
import com.dorratra.util.properties.SinglePropertyEventAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * This abstract class contains the common APP/BT Map functionality.
 */
public abstract class AAppMapTypeViewer extends AMapTypeViewer
		implements IPropertyEventListener, IDiagrammingTypeViewer, IMacroWindowController {

	// The current presentation perspective
	protected String fPerspective;
	protected PerspectiveBuilderManager fPerspectiveManager;
	protected ThornhillApplication fApplication;
	protected String fBusinessProcessName;

	// The main graph manager
	protected TSEGraphManager fGraphManager;

	// The canvas for displaying the graph
	protected TSSwingCanvas fCanvas;

	// Managers for various types of builders used by the map
	protected NodeBuilderManager fNodeBuilders;
	protected ConnectorBuilderManager fConnectorBuilders;
	protected EdgeBuilderManager fEdgeBuilders;

	// The current layout policy
	protected ALayoutPolicy fCurrentLayoutPolicy;

	// The manager for layout policies
	protected LayoutPolicyManager fLayoutPolicyManager;

	// The current interaction policy
	protected AInteractionPolicy fCurrentInteractionPolicy;

	// The manager for interaction policies
	protected InteractionPolicyManager fInteractionPolicyManager;

	// The manager for the ToolBar actions
	protected MapToolBarManager fToolBarManager;

	// Support for the magnification (macro) window (pop-up)
	protected DockableMagnificationDialog fMacroDialog;
	protected boolean fIsMacroWindowVisible;

	// The current model (graph)
	protected AAppMapGraph fAppMapGraph;

	// Table view
	protected AppMapTablePanel fTablePanel;
	private static double kTablePanelExpandedLocation = 0.85;

	// Alert panel
	protected AppMapAlertDetailPanel fAlertDetailPanel;
	private static double kAlertDetailPanelExpandedLocation = 0.75;

	// Layer pane to display canvas and overlaid banner, etc.
	private JLayeredPane fLayeredPane;

	// Controls for notifying user of live update
	private JPanel fMapUpdateControlPanel;
	// App Map Catalyst
	private JPanel fCatalystUpdateControlPanel;

	// The manager object for preference handling
	private PreferencesManager fPreferencesManager;

	private IFrontendApplicationManager fFrontendManager;
	private List<AgentName> fAgentsContributingToMap = new ArrayList<AgentName>();
	private AgentName fBusinessAgentName;

	// Indicates if the map has been configured to display user metrics
	private boolean fEnableMapMetrics;

	// Mutex monitor
	protected final Object fLock = new Object();

	// Manager for the user metric retrieval and processing
	private MetricDataManager fMetricDataManager;

	// Last selected object per owning window
	protected static HashMap<Window, Object> sLastSelectedObjectMap = new HashMap<Window, Object>();

	protected long fDefaultTimeWindow;
	protected long fMaximumTimeWindow;
	protected long fOldestAvailableData;

	// The map is in a state that it can not be manipulated during perspective
	// builds and initial retrieval
	private boolean fIsRetrievalInProgress;
	private boolean fIsPerspectiveBuildInProgress;
	/**
	 * Guarded by getLock(); it is true from queueing a build until that build starts.
	 */
	private boolean fIsPerspectiveBuildPending = false;

	// Maps of vertices and database URLs to nodes for alert update purposes
	private HashMap<ABlamePointVertex, TSENode> fAlertableVertexToNodeMap;
	private ConcurrentHashMap<String, TSENode> fAlertableDatabaseToNodeMap;

	// Map of BlamePointEdge to edges (for alerts)
	private HashMap<BlamePointEdge, TSEEdge> fBackendToEdgeMap;

	// Set of active ResultSets for unsubscription purposes
	// HashMap of String (itemName) to ResultSet (AsyncApmEdgeDataResultSet)
	private HashMap<String, AsyncApmEdgeDataResultSet> fThornhillItemToActiveResultSetMap;

	private JCheckBox fAutoRefreshCheckBox;
	private boolean fIsBannerDisplayed;

	// App Map Catalyst
	private boolean fIsCatalystBannerDisplayed;
	private JLabel fCatalystBannerMessageLabel;

	private List<IApmEdge[]> fEdgeBuffer;

	private boolean fInitialAutoRefreshAppMap;

	private ThornhillUserProperties fUserProperties;
	private boolean fAlertsAllowed;

	// The image broker
	private ImageBroker fImageBroker;

	protected List<TSENode> fRootNodes;
	protected Set<ABlamePointVertex> fApplicationVertices;

	private TriageMapAlertManager fTriageMapAlertManager;

	private ReentrantLock modelUpdateThreadCounterLock = new ReentrantLock();

	/**
	 * Guarded by modelUpdateThreadCounterLock. It counts model update threads started and not yet
	 * finished.
	 */
	private int modelUpdateThreadCount = 0;

	/**
	 * Both values are passed to every perspective build. They stay 0 if the property service
	 * lookup in initialize() fails.
	 */
	private long fGrayoutTimeInMillis;
	private long fRemovalTimeInMillis;

	AppMapCatalystAlertManager fAppMapCatalystAlertManager;

	/**
	 * Holds node tag strings, not vertex names. It is replaced after each CE update.
	 */
	private Set<String> fCachedCEIndicatingBTs; // Keeps track of which BTs are reporting CE data

	private boolean fShowSecondaryContext = true;

	private HistoricalQueryRange fLastDisplayedTimeRange;

	private HashMap<String, TSENode> fAlertableMetricPathToNodeMap;
	private HashMap<String, TSEEdge> fAlertableMetricPathToEdgeMap;
	private AutoRefreshPropertyChangedListener fPropertyChangeListener;

	private static final String kMapPanelName = "MapPanel";

	/**
	 * Initializes member variables for this map viewer.
	 */
	public AAppMapTypeViewer() {
		fEdgeBuffer = new ArrayList<IApmEdge[]>();
		fLayeredPane = new JLayeredPane();
		fAlertableVertexToNodeMap = new HashMap<ABlamePointVertex, TSENode>();
		fAlertableDatabaseToNodeMap = new ConcurrentHashMap<String, TSENode>();
		fBackendToEdgeMap = new HashMap<BlamePointEdge, TSEEdge>();

		fThornhillItemToActiveResultSetMap = new HashMap<String, AsyncApmEdgeDataResultSet>();
		fAlertsAllowed = true;
	}

	/**
	 * Initializes the map
	 */
	protected void initialize() {
		super.initialize();

		fTablePanel = new AppMapTablePanel(getTypeViewerHelper());
		fIsRetrievalInProgress = false;

		// Set the reference to the preference manager
		fPreferencesManager = getTypeViewerHelper().getPreferencesManager();
		fRootNodes = new ArrayList<TSENode>();

		// Stays false unless the user properties below are read. The banner checkbox starts from
		// this value.
		fInitialAutoRefreshAppMap = false;

		// If a lookup in this block fails, the remaining fields keep their defaults (0 or null)
		// and the triage alert manager is not started.
		try
		{
			ThornhillConsole console = getTypeViewerHelper().getUserInterfaceServices()
												.getThornhillUserInterface()
												.getConsole();

			AllManagersHandle allManagersHandle = console.getAllManagersHandle();
			fUserProperties =
				allManagersHandle.getAgentManager()
					.getThornhillUser()
					.getThornhillUserProperties();
			fPropertyChangeListener = new AutoRefreshPropertyChangedListener();
			fUserProperties.addBroadcastListenerWithRewind(fPropertyChangeListener);
			fInitialAutoRefreshAppMap = fUserProperties.getInvestigatorAutoRefreshAppMap();

			fTriageMapAlertManager = allManagersHandle.getAppMapAlertManager();

			IApmPropertyService service = MessageServiceFactory2.getService(getTypeViewerHelper().getMainPostOffice(), IApmPropertyService.class);

			fGrayoutTimeInMillis = service.agingTimeMillis();
			fRemovalTimeInMillis = service.timeWindowMillis();

			// Start the triage map alert manager
			fTriageMapAlertManager = allManagersHandle.getAppMapAlertManager();
			fTriageMapAlertManager.start();
		}
		catch (ServerNotAvailableException se)
		{
			fFeedback.verbose(se);
		}
		catch (ConnectionException ce)
		{
			fFeedback.verbose(ce);
		} catch (ServiceException se) {
			fFeedback.verbose(se);
		}

		// A second initialize() would otherwise leave the previous manager's threads running.
		if ( fMetricDataManager != null ) {
			fMetricDataManager.tearDown();
		}

		fMetricDataManager = new MetricDataManager(this);

		// Default the map to show metrics
		fEnableMapMetrics = true;

		// Interrogate map specific properties
		resolveMapPropertyValues();

		// Initialize the managers for various types of builders used by the map
		fImageBroker = getUserInterfaceServices()
							.getGenericServices()
							.IGenericServices_getImageBroker();

		DefaultGraphLookAndFeel.setImageBroker( fImageBroker );

		fNodeBuilders = NodeBuilderManager.getInstance(fImageBroker);
		fConnectorBuilders = ConnectorBuilderManager.getInstance(fImageBroker);
		fEdgeBuilders = EdgeBuilderManager.getInstance(fImageBroker);

		// Initialize the interaction and layout policy managers
		fInteractionPolicyManager = InteractionPolicyManager.getInstance();
		fLayoutPolicyManager = LayoutPolicyManager.getInstance();

		// Initialize the perspective manager
		fPerspectiveManager = PerspectiveBuilderManager.getInstance(fFeedback, fPreferencesManager);

		// Create canvas objects associated with this map
		fCanvas = new TSSwingCanvas();
		// The refit runs on the event thread after the current event, and only when the resized
		// ancestor is the map panel named kMapPanelName.
		fCanvas.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {

			public void ancestorResized(final HierarchyEvent resizeEvent) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{

						Container changedParent = resizeEvent.getChangedParent();
						if ( changedParent != null ) {

							String panelName = changedParent.getName();
							if ( panelName != null && panelName.equals( kMapPanelName ) )
								fCanvas.fitInCanvas( true );
						}
					}
				} );
			}

		});

		// configureGraphManager() needs fCanvas. fTablePanel already exists here, so its selection
		// listener is registered, but fAlertDetailPanel is created later. Its listener is
		// therefore only added by the graph managers each perspective build creates.
		configureGraphManager();
		fLayeredPane.add( fCanvas, JLayeredPane.DEFAULT_LAYER );

		initializeBanner();
		// The resize listener added in initializeBanner() sets bounds on
		// fCatalystUpdateControlPanel. This panel must therefore exist before the layered pane is
		// first resized.
		initializeCatalystRetryBanner();
		JPanel mapPanel = new JPanel( new BorderLayout() );
		mapPanel.setName( kMapPanelName );
		mapPanel.add( fLayeredPane, BorderLayout.CENTER );

		// Create and add the toolbar to the map contents
		fToolBarManager = new MapToolBarManager();
		mapPanel.add( fToolBarManager.populateToolBar( this ), BorderLayout.NORTH );
		setWestPanel( mapPanel );
		getVSplit().setLeftComponent( mapPanel );

		// The split locations below are fractions of the split.
		fAlertDetailPanel = new AppMapAlertDetailPanel(getTypeViewerHelper(), this);
		setEastPanel(fAlertDetailPanel);
		getVSplit().setRightComponent(fAlertDetailPanel);
		getVSplit().setExpandedLocation( kAlertDetailPanelExpandedLocation );

		// Set up default policies
		setInteractionPolicy( "kDEFAULT_INTERACTION_POLICY" );
		setLayoutPolicy( "kDEFAULT_LAYOUT_POLICY" );

		// configure ourselves to get events from canvas
		TSInputEventHelper aInputHelper = new TSInputEventHelper(this);
		fCanvas.getInnerCanvas().addMouseListener(aInputHelper);
		fLayeredPane.addKeyListener(aInputHelper);

		/* Add Accessibility */
		AccessibilityUtils.setWilyOnFocusBorder(fLayeredPane, fCanvas.getInnerCanvas(), false);
		AccessibilityUtils.setAccessibleName(fLayeredPane, ""); //$NON-NLS-1$
		fLayeredPane.addFocusListener(new FocusListener()
		{

			@Override
			public void focusGained(FocusEvent e)
			{
				AccessibilityUtils.setAccessibleName(getNorthPanel(), "Appmap.Tomsawyer.Panel.Name"); //$NON-NLS-1$
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				// Leaving the map pane drops any keyboard navigation state of the input helper.
				aInputHelper.resetKeyNavigation();
			}

		});
		/* Add Accessibility end*/

		try {
			// Grab the owning agent from the frontend application manager
			fFrontendManager = MessageServiceFactory2.getService(getTypeViewerHelper().getMainPostOffice(),
					IFrontendApplicationManager.class);
			fBusinessAgentName = fFrontendManager.getOwningAgent();
		} catch (Exception e) {
			fFeedback.debug( e );
		}

		fMaximumTimeWindow =
			fPreferencesManager.getServerPropertyAsSafeInt(
				"introscope.workstation.appmap.query.maximum.timeWindow",
				366 );

		try
		{
			// Retrieve the APM time window from beans
			IApmPropertyService service =
				MessageServiceFactory2.getService(
						getTypeViewerHelper().getMainPostOffice(),
						IApmPropertyService.class );
			fDefaultTimeWindow = service.timeWindowMillis();
			fOldestAvailableData = service.preservingTimeMillis();
		}
		catch ( ConnectionException ce )
		{
			fFeedback.debug( ce );
		}
		catch ( ServiceException se )
		{
			fFeedback.debug( se );
		}

		fTablePanel.initialize(this);

		setTabOrder(1.0f);

		updateBottomComponent( fTablePanel );

		fAppMapCatalystAlertManager = new AppMapCatalystAlertManager(this);

		// Created last, so updateCEMetricData() and teardown() must not run before initialize().
		fCachedCEIndicatingBTs = new HashSet<String>();
	}

	/**
	 * Gets the Triage Map Alert Manager
	 *
	 * @return the triage map alert manager
	 */
	public TriageMapAlertManager getTriageMapAlertManager() {
		return fTriageMapAlertManager;
	}

	/**
	 * Gets the Frontend Application Manager
	 *
	 * @return the front end application manager
	 */
	public IFrontendApplicationManager getFrontendApplicationManager() {
		return fFrontendManager;
	}

	/**
	 * Keeps Panel Accessibility in sync with the name of the Application/Business Process that the
	 * map is representing
	 *
	 * @param theName
	 *            Name of the Application/Business Proces that the map is representing
	 */
	public void changeAccessibleName(String theName)
	{
		AccessibilityUtils.changeAccessibleName(getNorthPanel(), theName);
	}

	/**
	 * Sets up listeners and various graph drawing attributes
	 */
	public void configureGraphManager() {
		// Each call replaces the graph manager, and every perspective build calls this. All
		// listeners have to be added again here, because those on the old manager are gone with
		// it.
		fGraphManager = new TSEGraphManager();

		// Set up the builders
		fGraphManager.setNodeBuilder(fNodeBuilders.getBuilder( "kImageNode" ));
		fGraphManager.setConnectorBuilder(fConnectorBuilders.getBuilder( "kImageConnector" ));
		fGraphManager.setEdgeBuilder(fEdgeBuilders.getBuilder( "kEdge" ));

		// Set the main graph manager for this canvas
		fCanvas.setGraphManager( fGraphManager );

		((TSEEventManager)fGraphManager.getEventManager()).addSelectionChangeListener( fGraphManager, new AppMapSelectionAction(), 39L );
		// Panels that are null, such as the table panel after teardown(), get no selection
		// listener.
		if (fTablePanel != null)
			((TSEEventManager)fGraphManager.getEventManager()).addSelectionChangeListener( fGraphManager, fTablePanel.getSelectionAction(), 38L );

		if (fAlertDetailPanel != null)
			((TSEEventManager)fGraphManager.getEventManager()).addSelectionChangeListener( fGraphManager, fAlertDetailPanel.getSelectionAction(), 38L );
	}

	/**
	 * Handles the banner display behavior
	 */
	private void initializeBanner() {
		// Grab the banner icons from the image service
		Icon bannerIcon =
			getUserInterfaceServices().getGenericServices()
				.IGenericServices_getImageBroker()
				.getImageIcon("DiagramInformationIcon");

		Icon bannerCloseIcon =
			getUserInterfaceServices().getGenericServices()
				.IGenericServices_getImageBroker()
				.getImageIcon("DiagramBannerCloseIcon");

		fMapUpdateControlPanel = new JPanel();
		fMapUpdateControlPanel.setLayout( new BoxLayout( fMapUpdateControlPanel, BoxLayout.LINE_AXIS ) );
		fMapUpdateControlPanel.setBorder( new LineBorder( Color.gray, 1 ) );
		fMapUpdateControlPanel.setBackground( KAppMapUserInterfaceConstants.kBannerBackgroundColor );
		JLabel messageLabel = new JLabel( Messages.getString( "AMapTypeViewer.MapStructureChanged" ) ); //$NON-NLS-1$
		AccessibilityUtils.setWilyOnFocusBorder(messageLabel);
		JLabel informationIconLabel = new JLabel( bannerIcon );

		fAutoRefreshCheckBox = new JCheckBox( Messages.getString("AMapTypeViewer.EnableAutoRefresh") );
		fAutoRefreshCheckBox.setBackground( KAppMapUserInterfaceConstants.kBannerBackgroundColor );

		// fInitialAutoRefreshAppMap is read from the user properties in initialize(). It stays
		// false if that lookup failed.
		fAutoRefreshCheckBox.setSelected(fInitialAutoRefreshAppMap);

		String refreshButtonTitle = Messages.getString( "AMapTypeViewer.Refresh" ); //$NON-NLS-1$
		JButton refreshButton = new JButton( refreshButtonTitle );

		refreshButton.setAction( new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				// Process the buffered Edges
				processBuffer();
				// The checkbox state is stored as "true" or "false" under the same key
				// AutoRefreshPropertyChangedListener watches. The saved value therefore comes back
				// into the checkbox through setAcceptingEdges().
				String isSelected = new StringBuilder().append(fAutoRefreshCheckBox.isSelected()).toString();
				try
				{
					fUserProperties.setProperty("InvestigatorAppMapAutoRefreshKey",isSelected);
				}
				catch (ServerNotAvailableException e1)
				{
					fFeedback.verbose(e1);
				}
				catch (IOException e1)
				{
					fFeedback.verbose(e1);
				}

				// Request that the banner be dismissed
				setBannerVisible( false );
			}
		} );

		// setAction() replaces the button's text with the action's name, and this AbstractAction
		// has none. The title must therefore be set again after it.
		refreshButton.setText( refreshButtonTitle );
		refreshButton.setSelected( fInitialAutoRefreshAppMap );

		JButton closeButton = new JButton();
		closeButton.setAction( new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				setBannerVisible( false );
			}
		} );
		// As with the text, the icon must be set after setAction(), which resets it from the
		// action.
		closeButton.setIcon( bannerCloseIcon );
		/* Add Accessibility */
		closeButton.getAccessibleContext().setAccessibleName(
				com.dorratra.ui.vpat.Messages.getString("Appmap.Close.Button.Name")); //$NON-NLS-1$
		/* Add Accessibility end*/

		fMapUpdateControlPanel.add( Box.createRigidArea( new Dimension( 5, 5 ) ) );
		fMapUpdateControlPanel.add( informationIconLabel );
		fMapUpdateControlPanel.add( Box.createRigidArea( new Dimension( 10, 5 ) ) );
		fMapUpdateControlPanel.add( messageLabel );
		fMapUpdateControlPanel.add( Box.createRigidArea( new Dimension( 10, 5 ) ) );
		fMapUpdateControlPanel.add( fAutoRefreshCheckBox );
		fMapUpdateControlPanel.add( Box.createRigidArea( new Dimension( 10, 5 ) ) );
		fMapUpdateControlPanel.add( refreshButton );
		fMapUpdateControlPanel.add( Box.createHorizontalGlue() );
		fMapUpdateControlPanel.add( closeButton );
		fMapUpdateControlPanel.add( Box.createRigidArea( new Dimension( 5, 5 ) ) );

		fLayeredPane.add( fMapUpdateControlPanel, JLayeredPane.MODAL_LAYER );
		fMapUpdateControlPanel.setVisible( false );

		// Need to size the banner and canvas appropriately when layered pane changes
		// bounds
		fLayeredPane.addComponentListener( new ComponentAdapter() {

			public void componentResized( ComponentEvent e )
			{
				if ( e.getComponent().equals( fLayeredPane ) ) {
					// Fill the canvas with the layred pane...(size changed)
					Rectangle bounds = fLayeredPane.getBounds();
					// Both banners are 32 px high. When both are shown, the map update banner is
					// at y = 0 and the Catalyst banner at y = 32; otherwise the shown one is at
					// the top.
					if ( isBannerDisplayed() && isCatalystBannerDisplayed() )
					{
						fMapUpdateControlPanel.setBounds(0, 0,
								(int)bounds.getWidth(),
								32);
						fCatalystUpdateControlPanel.setBounds(0, 32,
								(int)bounds.getWidth(),
								32);
					} else
					{
						fMapUpdateControlPanel.setBounds( 0, 0,
								(int)bounds.getWidth(),
								32
						);
						fCatalystUpdateControlPanel.setBounds(0, 0,
								(int)bounds.getWidth(),
								32);
					}
					// The canvas always fills the whole pane. The banners sit in MODAL_LAYER above
					// it and overlay the graph without shrinking it.
					fCanvas.setBounds( 0, 0, (int)bounds.getWidth(), (int)bounds.getHeight() );
					fLayeredPane.revalidate();
					getVSplit().repaint();
					getHSplit().repaint();
				}
			}
		} );

		fIsBannerDisplayed = false;
	}

	/**
	 * Handles the banner display behavior
	 */
	private void initializeCatalystRetryBanner() {
		// Grab the banner icons from the image service
		Icon bannerIcon =
			getUserInterfaceServices().getGenericServices()
				.IGenericServices_getImageBroker()
				.getImageIcon("DiagramInformationIcon");

		Icon bannerCloseIcon =
			getUserInterfaceServices().getGenericServices()
				.IGenericServices_getImageBroker()
				.getImageIcon("DiagramBannerCloseIcon");

		fCatalystUpdateControlPanel = new JPanel();
		fCatalystUpdateControlPanel.setLayout( new BoxLayout( fCatalystUpdateControlPanel, BoxLayout.LINE_AXIS ) );
		fCatalystUpdateControlPanel.setBorder( new LineBorder( Color.gray, 1 ) );
		fCatalystUpdateControlPanel.setBackground( KAppMapUserInterfaceConstants.kBannerBackgroundColor );

		fCatalystBannerMessageLabel = new JLabel( Messages.getString( "LocMapTypeViewer.CatalystNotAvailable") ); //$NON-NLS-1$
		AccessibilityUtils.setWilyOnFocusBorder(fCatalystBannerMessageLabel);
		JLabel informationIconLabel = new JLabel( bannerIcon );

		JButton closeButton = new JButton();
		closeButton.setAction( new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				setCatalystBannerVisible(false, true);
			}
		} );
		closeButton.setIcon( bannerCloseIcon );
		/* Add Accessibility */
		closeButton.getAccessibleContext().setAccessibleName(
				com.dorratra.ui.vpat.Messages.getString("Appmap.Close.Button.Name")); //$NON-NLS-1$
		/* Add Accessibility end*/

		fCatalystUpdateControlPanel.add( Box.createRigidArea( new Dimension( 5, 5 ) ) );
		fCatalystUpdateControlPanel.add( informationIconLabel );
		fCatalystUpdateControlPanel.add( Box.createRigidArea( new Dimension( 10, 5 ) ) );
		fCatalystUpdateControlPanel.add(fCatalystBannerMessageLabel);
		fCatalystUpdateControlPanel.add( Box.createHorizontalGlue() );
		fCatalystUpdateControlPanel.add( closeButton );
		fCatalystUpdateControlPanel.add( Box.createRigidArea( new Dimension( 5, 5 ) ) );

		fLayeredPane.add( fCatalystUpdateControlPanel, JLayeredPane.MODAL_LAYER );
		fCatalystUpdateControlPanel.setVisible( false );

		fIsCatalystBannerDisplayed = false;
	}

	/**
	 * @return true if alerts are allowed on the map.
	 */
	public boolean isAlertsAllowed() {
		return fAlertsAllowed;
	}

	/**
	 * Sets whether or not alerts are allowed on the map. To be used when you want to set coloring for live data.
	 * @param isAlertAllowed true to allow alerts, false to clear alert levels on the map
	 */
	public void setAlertsAllowed( boolean isAlertAllowed ) {
		if(!isAlertAllowed) {
			synchronized (getLock()) {
				Iterator nodeItr = fGraphManager.getMainDisplayGraph().nodes().iterator();
				while (nodeItr.hasNext())
				{
					TSENode tseNode = (TSENode) nodeItr.next();

					// Integer.MAX_VALUE matches none of the levels 0 to 3 and is not negative. The
					// tooltip code therefore shows no alert text for it, and getAlertString()
					// returns "".
					tseNode.setAttribute( "AlertLevel", Integer.MAX_VALUE);

				}

				Iterator edgeItr = fGraphManager.getMainDisplayGraph().edges().iterator();
				while (edgeItr.hasNext())
				{
					TSEEdge tseEdge = (TSEEdge) edgeItr.next();
					tseEdge.setAttribute( "AlertLevel", Integer.MAX_VALUE);
				}

				Iterator connectorItr = fGraphManager.getMainDisplayGraph().buildConnectors(16).iterator();
				while (connectorItr.hasNext())
				{
					TSEConnector tseConnector = (TSEConnector) connectorItr.next();
					tseConnector.setAttribute( "AlertLevel", Integer.MAX_VALUE);
				}

				fCanvas.drawGraph();
				fCanvas.fastRepaint();
			}
		}

		// Start the alert notification to allow alerts
		else {
			fMetricDataManager.startAlertNotification();
		}

		// The flag changes only after the graph was cleared or notification was restarted.
		fAlertsAllowed = isAlertAllowed;
	}

	/**
	 * Called by preference manager when values change
	 *
	 * @param events
	 *            An array of change events
	 */
	public void preferenceValuesChanged( PropertyEvent[] events )
	{
		// Nothing to do, we work from beans
	}

	/**
	 * Adds an array of IApmEdges to a buffer
	 *
	 * @param edges
	 *            Array of edges to buffer
	 */
	public void bufferEdges( IApmEdge[] edges ) {
		synchronized (fEdgeBuffer)
		{
			fEdgeBuffer.add(edges);
		}
	}

	/**
	 * Gets the buffered edges
	 *
	 * @return A list of Edge arrays
	 */
	public List<IApmEdge[]> getBufferedEdges() {
		synchronized (fEdgeBuffer)
		{
			// This returns the live buffer, not a copy, and the monitor is released on return.
			// Callers must synchronize on the returned list to iterate it.
			return fEdgeBuffer;
		}
	}

	/*
	 * Processes edges buffered up during pause for the model
	 */
	public void processBuffer() {
		synchronized (fEdgeBuffer)
		{
			Iterator edgeItr = fEdgeBuffer.iterator();

			while ( edgeItr.hasNext() ) {
				IApmEdge[] edgeArray = (IApmEdge[]) edgeItr.next();
				addEdgesToModel( edgeArray, false );
			}

			// The buffer is cleared while its monitor is still held, so arrays added after the
			// loop are not lost.
			fEdgeBuffer.clear();
			// The queued build waits for every model thread started above before it rebuilds.
			applyPerspective();
		}
	}

	/**
	 * Adds edges to the model graph and calls applyPerspective when all are added.
	 *
	 * @param edges
	 *            The array of edges
	 * @param applyPerspective
	 *            Whether to apply the perspective after the edges are added
	 */
	public void addEdgesToModel( final IApmEdge[] edges, final boolean applyPerspective)
	{

		// Add the contents of this array to the model graph
		Thread modelUpdateThread = new Thread()
		{

			// Each call starts a separate thread, and these threads add their arrays in whatever
			// order they obtain getLock().
			public void run() {
				long startTime =
					System.currentTimeMillis();
				synchronized ( getLock() )
				{
					fFeedback.debug(Messages.getString("AMapTypeViewer.DebugTypeviewerLockAcquired", Long.valueOf(System.currentTimeMillis() - startTime)));

					startTime = System.currentTimeMillis();
					fFeedback.debug(Messages.getString( "AMapTypeViewer.DebugBuildingLogicalModel" ));	 //$NON-NLS-1$

					for( IApmEdge edge : edges )
					{
						fAppMapGraph.addEdge( edge );
					}

				 	fFeedback.debug(Messages.getString( "AMapTypeViewer.DebugBuiltLogicalModel", Long.valueOf(System.currentTimeMillis() - startTime) ));	 //$NON-NLS-1$


					if ( applyPerspective )
					{
						applyPerspective();
					}

					//Decrement modelUpdateThreadCount
					modelUpdateThreadCounterLock.lock();
					// The decrement happens while getLock() is still held, after
					// applyPerspective() may have queued a build. That build spins until this
					// decrement, so it never runs before these edges are in the model.
					modelUpdateThreadCount--;
					modelUpdateThreadCounterLock.unlock();
				}
		   }
		};

		// Spawn new thread to update logical model
		modelUpdateThreadCounterLock.lock();
		// The counter lock is held across start() and the increment. The new thread takes the same
		// lock to decrement, so it cannot decrement before the increment, and the count never
		// drops below zero. The build job also cannot see a zero count between start() and the
		// increment.
		modelUpdateThread.start();
		modelUpdateThreadCount++;
		modelUpdateThreadCounterLock.unlock();
	}

	/**
	 * Toggles the visibility of the live update banner.
	 */
	public void setBannerVisible( final boolean isBannerVisible ) {

		SwingUtilities.invokeLater( new Runnable() {

			public void run() {
				Rectangle bounds = fLayeredPane.getBounds();

				// With an empty buffer, a request to show the banner is ignored. Only hiding takes
				// effect, because there is nothing to refresh.
				if( fEdgeBuffer.size() > 0 ) {
					fMapUpdateControlPanel.setVisible( isBannerVisible );

					// The map update banner goes below the Catalyst banner when that one is
					// already showing; otherwise it takes the top slot.
					if( isBannerVisible ) {
						setBannerDisplayed(true);
						if (isCatalystBannerDisplayed())
						{
							fMapUpdateControlPanel.setBounds( 0, 32,
									(int)bounds.getWidth(), 32
							);
						}
						else
						{
							fMapUpdateControlPanel.setBounds( 0, 0, (int)bounds.getWidth(), 32 );
						}
					}
					else {
						setBannerDisplayed(false);
//						Since both banners share the same location, re-position the catalyst banner to the top
						if (isCatalystBannerDisplayed())
						{
							fCatalystUpdateControlPanel.setBounds( 0, 0, (int)bounds.getWidth(), 32 );
						}
					}
				}
				else
				{
					if ( !isBannerVisible ) {
						fMapUpdateControlPanel.setVisible( false );
						setBannerDisplayed( false );
//						Since both banners share the same location, re-position the catalyst banner to the top
						if (isCatalystBannerDisplayed())
						{
							fCatalystUpdateControlPanel.setBounds( 0, 0, (int)bounds.getWidth(), 32 );

						}
					}
				}
			}
		} );
	}

	/**
	 * Toggles the visibility of the App Map Catalyst retry banner.
	 */
	public void setCatalystBannerVisible( final boolean isBannerVisible, final boolean isTimeoutBanner )
	{
		SwingUtilities.invokeLater( new Runnable() {
			public void run()
			{
				// The displayed flag is updated before the layout below. A later
				// setBannerVisible() then places its banner against the new state.
				setCatalystBannerDisplayed(isBannerVisible);
				Rectangle bounds = fLayeredPane.getBounds();

				if ( isBannerVisible ) {
					if(isTimeoutBanner)
					{
						fCatalystBannerMessageLabel.setText(Messages.getString( "LocMapTypeViewer.CatalystTimedOut")); // $NON-NLS-1$
					}
					else
					{
						fCatalystBannerMessageLabel.setText(Messages.getString( "LocMapTypeViewer.CatalystNotAvailable")); // $NON-NLS-1$
					}

					if(isBannerDisplayed()) {
						fCatalystUpdateControlPanel.setBounds( 0, 32,
							(int)bounds.getWidth(), 32);
					}
					else
					{
						fCatalystUpdateControlPanel.setBounds( 0, 0,
								(int)bounds.getWidth(), 32
						);
					}
				}
				else
				{
//					Since both banners share the same location, re-position the map update banner to the top
					if(isBannerDisplayed()) {

					fMapUpdateControlPanel.setBounds( 0, 0, (int)bounds.getWidth(), 32 );
					}
				}

				// Visibility is set last, after the bounds, so the banner first appears at its
				// final position.
				fCatalystUpdateControlPanel.setVisible( isBannerVisible );
			}
		} );
	}

	/**
	 * Gets the Node Builder Manager.
	 * @return the Node Builder Manager
	 */
	public NodeBuilderManager getNodeBuilderManager() {
		return fNodeBuilders;
	}

	/**
	 * Gets the ImageBroker (for Graph display).
	 *
	 * @return the image broker
	 */
	public ImageBroker getImageBroker() {
		return fImageBroker;
	}

	/**
	 * Displays the given item in the map.
	 */
	public void displayItem( IThornhillItem item, HistoricalQueryRange historicalRange )
		throws ConnectionException
	{
		// Make sure the superclass and it's context are initialized correctly
		super.displayItem( item, historicalRange );

		// Alert listeners are only torn down when the range differs from the previous display. The
		// first display, with no previous range, tears nothing down.
		if ( fLastDisplayedTimeRange != null && !fLastDisplayedTimeRange.equals( fHistoricalRange ) ) {
			// Kill active alert listener(s)
			fMetricDataManager.tearDownActiveAlertListeners();
		}

		fLastDisplayedTimeRange = fHistoricalRange;

		// Size the canvas in anticipation of catching a resize message
		Rectangle bounds = fLayeredPane.getBounds();
		fCanvas.setBounds( 0, 0, (int)bounds.getWidth(), (int)bounds.getHeight() );
		fLayeredPane.revalidate();

		// Remove the magnified view if it is showing...
		if ( fIsMacroWindowVisible )
		{
			// toggleMacroDialog() hides the dialog here because it is showing.
			toggleMacroDialog();
		}

		if ( fMacroDialog != null && fMacroDialog.isVisible() ) {
			fMacroDialog.repaint();
		}

		// The buffer is emptied before the banners are hidden, so stale edges from the previous
		// item cannot be applied later.
		fEdgeBuffer.clear();
		setBannerVisible( false );
		setCatalystBannerVisible(false, true );

		// Clear alertable MetricPath to node/edge maps
		fAlertableMetricPathToNodeMap = null;
		fAlertableMetricPathToEdgeMap = null;
	}

	/**
	 * Gets the name for the map viewer to be used in the name tab.
	 *
	 * @return The display string for this map viewer
	 */
	public String getName()
	{
		return Messages.getString( "AMapTypeViewer.Title" ); //$NON-NLS-1$
	}

	/**
	 * @return the business agent name
	 */
	public AgentName getBusinessAgentName() {
		return fBusinessAgentName;
	}

	/**
	 * Toggles the detail panel
	 */
	public void toggleAlertDetails() {
		getVSplit().toggleExpansion();
	}

	/**
	 * Toggles whether or not to display the physical locations table
	 */
	public void toggleLocationsTable() {
		getHSplit().toggleExpansion();
	}

	/**
	 * @return the fTablePanel
	 */
	public AppMapTablePanel getTablePanel() {
		return fTablePanel;
	}

	/**
	 * This method receives selection action events and forwards them to the detail
	 */
	public void setAlertDetailsContext( TSEObject graphObject ) {
		// Only the selection tool forwards context to the detail panel. Other tools leave it
		// unchanged.
		if ( fAlertDetailPanel != null && fCanvas.getToolManager().getActiveTool() instanceof SelectionTool ) {
			fAlertDetailPanel.setContextObject( graphObject );
		}
	}

	/**
	 * This method receives selection action events and forwards them to the physical table
	 */
	public void setPhysicalTableContext( TSEObject graphObject ) {
		if ( fTablePanel != null && fCanvas.getToolManager().getActiveTool() instanceof SelectionTool ) {
			fTablePanel.setContextObject( graphObject );
		}
	}

	/**
	 * Forwards the given alerts to the table panel's alerts table
	 */
	public void updateAlertsTableModel(final List<Alert> theAlerts)
	{
		if ( fTablePanel != null )
			fTablePanel.updateAlertsTableModel( theAlerts );
	}

	/**
	 * @return the Catalyst alerts for the given database
	 */
	public List<Alert> getCatalystAlertsForDatabase(final String dbUrl)
	{
		return fAppMapCatalystAlertManager.getAlerts(dbUrl);
	}

	/**
	 * This method is used to determine if the tool area is already displaying a
	 * table for a particular object
	 */
	public boolean isTableAlreadyDisplayedForObject( TSEObject graphObject )
	{
		return fTablePanel.isTableAlreadyDisplayedForObject( graphObject );
	}

	/**
	 * Returns whether the alert detail panel is currently displayed
	 */
	public boolean isAlertDetailsDisplayed() {
		return getVSplit().isExpanded();
	}

	/**
	 * Returns whether the locations table is currently displayed
	 */
	public boolean isLocationsTableDisplayed() {
		return getHSplit().isExpanded();
	}

	/**
	 * Gets the name of the map node
	 * @return the map node name
	 */
	public abstract String getNodeName();

	/**
	 * Gets the name of the health node
	 * @return the health node name
	 */
	public abstract String getHealthNodeName();

	/**
	 * Validates an item to see if it can be used to display this type of map.
	 *
	 * @param item
	 *            The item to check.
	 * @return True if the map type is supported.
	 */
	public abstract boolean isSupported( IThornhillItem item );

	/**
	 * Updates the macro dialog after a new layout is applied.
	 */
	public void updateMacroDialog() {
		// A visible dialog is hidden, and fIsMacroWindowVisible records that it was open.
		if ( fMacroDialog != null && fMacroDialog.isVisible() ) {
			toggleMacroDialog();
			fIsMacroWindowVisible = true;
		} else {
			fIsMacroWindowVisible = false;
		}
 	}

	/**
	 * Returns a synchronized object so that the map viewer can work in a thread-safe
	 * manner if necessary.
	 *
	 * @return an object to synchronize on
	 */
	public synchronized Object getLock() {
		return fLock;
	}

	/**
	 * Performs a layout using the given list of nodes as roots.
	 *
	 * @param nodesToAlign
	 *            A list of nodes.
	 * @param fitInCanvas
	 *            Whether to fit the graph in the canvas after the layout
	 */
	public void layout(List<TSENode> nodesToAlign, boolean fitInCanvas) {
		fCurrentLayoutPolicy.applyPolicy( nodesToAlign, fCanvas, fitInCanvas );
	}

	/**
	 * Sets the layout policy.
	 *
	 * @param layoutPolicyName
	 *            A string that identifies the policy to set.
	 */
	public void setLayoutPolicy( String layoutPolicyName ) {

		synchronized (getLock()) {

			// Set the gradient direction of the nodes
			List<TSENode> allNodes = fGraphManager.getMainDisplayGraph().buildNodes(16);
			String layoutDirection = null;

			// "0" is written only for the left-to-right policy, and every other policy gets "1".
			// Only nodes already on the graph are updated.
			if ( layoutPolicyName.equals( "kLEFT_TO_RIGHT_LAYOUT_POLICY" ) ) {
				layoutDirection = "0";
			} else {
				layoutDirection = "1";
			}

			for ( TSENode node : allNodes ) {
				node.setAttribute( "Gradient_Direction", layoutDirection );
			}

			// Get the policy that we need to apply!
			fCurrentLayoutPolicy = fLayoutPolicyManager.getLayoutPolicy( layoutPolicyName );

			// Call layout to arrange the graph
			layout( fRootNodes, true );
		}
	}

	/**
	 * Gets the layout policy.
	 *
	 * @return The current layout policy.
	 */
	public ALayoutPolicy getLayoutPolicy() {
		return fCurrentLayoutPolicy;
	}

	/**
	 * Sets the interaction policy.
	 *
	 * @param interactionPolicyName
	 *            A string that identifies the policy to set.
	 */
	public void setInteractionPolicy( String interactionPolicyName ) {
		fCurrentInteractionPolicy = fInteractionPolicyManager.getInteractionPolicy( interactionPolicyName );
		fCurrentInteractionPolicy.applyPolicy( this );
	}

	/**
	 * This method can be called to apply the last selected perspective.
	 */
	public void applyPerspective() {
		synchronized ( getLock() ) {

			// Skip if a perspective build is already queued
			if ( fIsPerspectiveBuildPending ) {
				// This coalesces requests. Any number of calls made before the queued job starts
				// produce one build, and that build reads the perspective and model as they are
				// when it runs.
				return;
			}

			Runnable perspectiveBuildJob = new Runnable() {

				public void run() {

					// This runs on the event thread and spins until no model update thread is
					// running. It must wait before taking getLock(). Those threads hold getLock()
					// while adding edges and only decrement the counter inside it, so if the map
					// lock were taken first, the count would never reach zero.
					while ( true )
					{
						// Acquires a modelUpdateThreadCounterLock and checks if at least one model update thread is running.
						// If so, release the modelUpdateThreadCounterLock and give other threads chance to execute(yield()).
						// Else, release the lock. This is just before getting the lock on main model object.
						modelUpdateThreadCounterLock.lock();
						// The loop leaves through this break while still holding
						// modelUpdateThreadCounterLock. The unlock after the loop releases it, so
						// each path unlocks exactly once.
						if (modelUpdateThreadCount == 0)
						{
							break;
						}
						modelUpdateThreadCounterLock.unlock();
						Thread.yield();

					}
					modelUpdateThreadCounterLock.unlock();

					synchronized ( getLock() ) {
						// The flag is cleared as soon as the job owns the lock. A call to
						// applyPerspective() from here on, including the one inside
						// processBuffer(), queues a new build instead of being dropped.
						fIsPerspectiveBuildPending = false;
						setPerspectiveBuildInProgress( true );
						fAlertableMetricPathToNodeMap = null;
						fAlertableMetricPathToEdgeMap = null;

						if ( fEdgeBuffer.size() > 0 ) {
							// processBuffer() only starts threads that need getLock(), which this
							// job holds. Those edges therefore reach the model after this build,
							// and the build processBuffer() queues waits for them.
							processBuffer();
						}

						// Create a new graph manager and set all listeners again.
						configureGraphManager();

						// Disable events for updating the table model.
						boolean wasFiringEvents = fGraphManager.getEventManager().isFiringEvents();
						// Events are switched off while the whole perspective is added, then put
						// back to their earlier state rather than forced on.
						fGraphManager.getEventManager().setFireEvents( false );

						fFeedback.debug( Messages.getString("AMapTypeViewer.DebugBuildingMapInterface") );
						long startTime = System.currentTimeMillis();

						// Call the perspective specific builder to add nodes
						// to the graph manager.
						getPerspectiveBuilder().buildPerspective(AAppMapTypeViewer.this, fGraphManager, fAppMapGraph, fGrayoutTimeInMillis,
								fRemovalTimeInMillis);

						// Apply the detector bands to any nodes reporting CE metric data
						// at the time this Perspective is built.
						processCachedCEIndicatingBTs();

						// Layout the graph using the applicable layout policy.
						AAppMapTypeViewer.this.layout( fRootNodes, true );

						// Enable events.
						fGraphManager.getEventManager().setFireEvents( wasFiringEvents );

						// The alertable database map is emptied here, and
						// subscribeToDatabaseAlerts() refills it later on the event thread from
						// the new graph's nodes.
						fMetricDataManager.startMetricDataQuery();
						fAppMapCatalystAlertManager.stopAllQueries();
						fAlertableDatabaseToNodeMap.clear();

						//if live update then subscribe to database alerts again
						subscribeToDatabaseAlerts();

						long finishTime = System.currentTimeMillis();
						fFeedback.debug( Messages.getString("AMapTypeViewer.DebugBuiltMapInterface") + ( finishTime - startTime ) + " milliseconds." );

						// Attempt to reselect the last object that was
						// selected in case this was an attribute change in the servers
						Object lastSelectedObject = getLastSelectedObject( WilyUIUtilities.getOwningFrameForComponent(fCanvas) );

						// The last selection is matched by equals() on user objects, because every
						// node was recreated by the new graph manager.
						if ( lastSelectedObject != null ) {
							boolean isLastSelectedSelectedObjectFound = false;
							// Only nodes are searched. A remembered BlamePointEdge finds no match,
							// so the stored selection and both panel contexts are cleared.
							List<TSEObject> allObjects = fGraphManager.getMainDisplayGraph().nodes();
							for ( TSEObject tseObject : allObjects ) {
								Object userObject = tseObject.getUserObject();
								if ( userObject != null && userObject.equals( lastSelectedObject ) ) {
									fCanvas.selectObject( tseObject, true );
									TSESelectTool tool = TSViewingToolHelper.getSelectTool(fCanvas.getToolManager());
									if (tool instanceof SelectionTool)
									{
										((SelectionTool)tool).updateSelection();
									}
									isLastSelectedSelectedObjectFound = true;
									break;
								}
							}

							if ( !isLastSelectedSelectedObjectFound ) {
								setLastSelectedObject(WilyUIUtilities.getOwningFrameForComponent(fCanvas), null);
								fTablePanel.setContextObject( null );
								fAlertDetailPanel.setContextObject( null );
							}
						}

						fToolBarManager.updateButtonStatus();

						// The build flag is cleared before the trailing processBuffer(), so edges
						// that arrived during the build start a follow-up build.
						setPerspectiveBuildInProgress( false );

						// After building the Perspective and the map has been
						// layed out, process buffered edges if any.
						if ( fEdgeBuffer.size() > 0 ) {
							processBuffer();
						}
					}

					// Forces the update of metric related resource indicators for the new map.
					setShowingResourceIndicators( fToolBarManager.isResourceIndicatorsShowing() );

					// Update any metric data (CPU, Memory, etc.) for this new
					// Perspective.
					updateMetricData();

					// Update any CE metric data for this new
					// Perspective.
					updateCEMetricData();

				}
			};

			// The three updates queued after this job also go through invokeLater. They run after
			// it, on the graph it built.
			SwingUtilities.invokeLater( perspectiveBuildJob );
			// The pending flag is set while getLock() is still held. If this is called off the
			// event thread, the job blocks on the same lock before it can clear the flag, so the
			// flag is never cleared before it is set.
			fIsPerspectiveBuildPending = true;
		}
	}

	/** Applies the detector band and reference time range marker
	 * to metric-reporting BT nodes whose metrics may
	 * be reported prior to the Perspective's query metric range
	 */
	private void processCachedCEIndicatingBTs() {
		// nodebyName does not exists in this structure so we have to go through all the
		// nodes and find out which ones are there in the cached set
		List<TSENode> nodes = fGraphManager.getMainDisplayGraph().nodes();
		// Matching is by tag string, so every node with a cached tag gets the indicator. This must
		// run after buildPerspective(), once the new nodes exist.
		for( TSENode node : nodes ) {
			String nodeTag = node.getTagString();
			if (fCachedCEIndicatingBTs.contains(nodeTag)) {
				((TSAttributedObject)node).setAttribute("ShowCEMetricIndicator", Boolean.valueOf( true ) );
			}

		}
	}

	/**
	 * Convenience method to retrieve the perspective builder for the currently selected perspective.
	 * @return the builder for the selected perspective
	 */
	protected APerspectiveBuilder getPerspectiveBuilder() {
		return fPerspectiveManager.getBuilder( getSelectedPerspective() );
	}

	/**
	 * Gets the currently selected perspective.
	 *
	 * @return The currently selected perspective.
	 */
	public String getSelectedPerspective() {
		return fPerspective;
	}
	/**
	 * Creates the APM subscription.
	 */
	public abstract void subscribeToAppMapService();

	/**
	 * A convenience method to access the AppMap canvas.
	 *
	 * @return The AppMap canvas
	 */
	public TSSwingCanvas getCanvas() {
		return fCanvas;
	}

	/**
	 * Toggle the visibility of the magnification window.
	 */
	public void toggleMacroDialog() {

		if ( fMacroDialog == null ) {
			Window ownerWindow;
			ownerWindow = WilyUIUtilities.getOwningFrameForComponent(fCanvas);
			fMacroDialog = new DockableMagnificationDialog( ownerWindow, Messages.getString("AMapTypeViewer.MacroView"), this ); //$NON-NLS-1$
			fCanvas.addHierarchyListener( fMacroDialog );
		}

		// It is shown only when the map is enabled and the dialog is hidden. Any other call hides
		// it, including a toggle while disabled.
		fMacroDialog.setVisible( isEnabled() && !fMacroDialog.isVisible() );
	}

	/**
	 * Sets the center of the macro view to the mouse position.
	 *
	 * @param event
	 *            The mouse event giving the position
	 */
	public void setMacroCenter( MouseEvent event ) {
		if ( fMacroDialog != null && fMacroDialog.isVisible() ) {
			fMacroDialog.setMacroCenter( event );
		}
	}

	/**
	 * @return Returns the fToolBarManager.
	 */
	public MapToolBarManager getToolBarManager() {
		return fToolBarManager;
	}

	/**
	 * Sets the given perspective and reflects the results on the map.
	 *
	 * @param selectedPerspective
	 *            The name of the perspective to set.
	 */
	public void setPerspective( String selectedPerspective ) {
		fPerspective = selectedPerspective;
		applyPerspective();
	}

	/**
	 * This method should be called to update the user metric text and color on
	 * the nodes and edges.
	 */
	public void updateMetricData() {

		// Run on the EDT
		SwingUtilities.invokeLater( new Runnable() {

			public void run() {

				// Grab the map lock to make this thread-safe
				synchronized ( getLock() ) {
					// No historical range counts as not live.
					boolean isLive = false;
					if (getHistoricalRange() != null)
						isLive = getHistoricalRange().isLive();
					// The MetricData processor will be used to grab any certain
					// metrics from the metric data
					MetricDataProcessor metricDataProcessor = new MetricDataProcessor(fFeedback, getStringLocalizer());

					// Grab a reference to the MetricData
					Map<MetricPrefix, HashSet<MetricData>> metricData = fMetricDataManager.getMetricDataCache();

					// Start with all the nodes on the graph
					List<TSENode> tsNodeList = fGraphManager.getMainDisplayGraph().nodes();

					for ( TSENode node : tsNodeList ) {

						boolean needsTooltipMetrics = false;
						MetricPrefix prefix = null;
						Set<MetricData> metrics = new HashSet<MetricData>();

						Object blamePointVertex = node.getUserObject();

						// Only query for metrics if the node is actually permitted
						if ( node.getAttributeValue("IsPermitted") != null &&
											(Boolean)node.getAttributeValue("IsPermitted") ) {
							// Application, backend family and backend client nodes are read from
							// the prefix with the health node name appended. Business transaction
							// nodes use their prefix as is.
							if ( (blamePointVertex instanceof ApplicationVertex) ||
									(blamePointVertex instanceof IBackendFamilyVertex) ||
										(blamePointVertex instanceof BackendClientVertex) ){

								needsTooltipMetrics = true;

								// Translate vertex to metric prefix
								prefix = fMetricDataManager.
												getMetricPrefixForVertex((ABlamePointVertex)blamePointVertex);
								// Add the "|Health" before grabbing metrics
								prefix = appendHealthToPrefix(prefix);

							} else if ( blamePointVertex instanceof BusinessTransactionVertex ) {
								needsTooltipMetrics = true;

								// Translate vertex to metric prefix
								prefix = fMetricDataManager.
								getMetricPrefixForVertex((BusinessTransactionVertex)blamePointVertex);
							}
						}

						// Default the BTC counter, used to check for BTC metrics
						// for Business Transaction nodes only (as they may or
						// may not have them!)
						int numberOfBTCs = 0;
						// Default the BTC node name to null (append to tooltip
						// only if needed for Business Transaction nodes which
						// have associated BTC metrics
						String btcName = null;

						// Grab the tooltip metrics
						if ( needsTooltipMetrics && prefix != null ) {

							// Get the raw metric data agentMetricPrefix
							AgentMetricPrefix agentMetricPrefix = prefix.getAgentMetricPrefix();

							// Business service nodes take their metrics from the BTC entries in
							// the cache whose full path starts with this node's path.
							if (agentMetricPrefix.getSegment(0).equals("By Business Service")) {

								// Iterate over all of the BTC metric data...
								for( MetricPrefix candidateBTCPath : metricData.keySet())
								{
									// Check to see if this particular metric prefix is a parent path BTC
									String currentPathURL = prefix.getFullPathURL();
									String candidateBTCPathURL = candidateBTCPath.getFullPathURL();

									if ( candidateBTCPathURL.startsWith( currentPathURL ) ) {

										// If this is the first BTC for this BT,
										// get metric data
										if ( numberOfBTCs == 0 ) {
											// Retrieve the metric data
											AgentMetricPrefix reportedMetricPathAgentMetricPrefix = candidateBTCPath.getAgentMetricPrefix();
											// Only the first matching key met while iterating the
											// map supplies the name, metrics, BTCPath and alert
											// subscription. Later matches only increase
											// numberOfBTCs.
											btcName = reportedMetricPathAgentMetricPrefix.getLastSegment();
											metrics = metricData.get(candidateBTCPath);

											//Set the metricPath for the parent path BTC on this BT Node.
											//We will use this parentMetricPath to get alerts for this node in case there is single BTC
											//If there are multiples BTCs for this BT, then we will not fetch alerts for this BT and only render grayds out band.
											node.setAttribute("BTCPath", candidateBTCPath);
											try
											{
												fTriageMapAlertManager.subscribeTriageMapAlert(candidateBTCPath.getAgentMetricPrefix(), getHistoricalRange(), new ATriageMapAlertStateListener()
												{
													@Override
													public void alertStateChanged(
															Map<MapEntityAlertTimeRange, Integer> alertState)
													{
														fMetricDataManager.alertStateChanged(alertState);
													}

												});
											}
											catch (BadlyFormedNameException e)
											{
												fFeedback.debug(e);
											}
											// Set the BTC name on the node
											node.setAttribute("BTCName", btcName);
										}
										//We do not need anything else other than the parent path BCT
										//but for the time being will compute the number of BTCs mapped to the node
										numberOfBTCs++;
									}
								}
							}
							else {
								// Retrieve the metric data
								metrics = metricData.get(prefix);
							}
						}

						// Instantiate string to hold the metric text
						StringBuffer toolTip = new StringBuffer();
						String alertString = null;
						Object alertLevel = node.getAttributeValue("AlertLevel");
						// Mapping: 0 no data, 1 OK, 2 caution, 3 danger, any negative value
						// scheduled downtime. Any other value, such as Integer.MAX_VALUE, leaves
						// alertString null.
						if (alertLevel != null && alertLevel instanceof Integer ) {
							Integer alertLevelInt = (Integer)alertLevel;

							// Get the proper string from the messages file using value
							if ( alertLevelInt == 0)
							{
								alertString = Messages.getString("Map.Tooltip.AlertLevel.NoData"); //$NON-NLS-1$
							} else if ( alertLevelInt == 1) {
								alertString = Messages.getString("Map.Tooltip.AlertLevel.OK"); //$NON-NLS-1$
							} else if ( alertLevelInt == 2) {
								alertString = Messages.getString("Map.Tooltip.AlertLevel.Caution"); //$NON-NLS-1$
							} else if ( alertLevelInt == 3 ) {
								alertString = Messages.getString("Map.Tooltip.AlertLevel.Danger"); //$NON-NLS-1$
							} else if ( alertLevelInt < 0 ) {
								alertString = Messages.getString("Map.Tooltip.AlertLevel.ScheduledDownTime");
							}
						}

						// Get the tag from the node (which we have used to store
						// the pretty name)
						String toolTipTitle = node.getTagString().trim();

						// When a BTC was found, the BTCName attribute set above is replaced by the
						// full title with the BTC name in brackets, for example "Orders" and
						// "Checkout" give "Orders (Checkout)".
						if(btcName != null)
						{
							String formattedSuffix = new StringBuilder(" (").append(btcName).append(")").toString();
							toolTipTitle = new StringBuilder().append(toolTipTitle).append(formattedSuffix).toString();
							node.setAttribute("BTCName", toolTipTitle);
						}

						// Database nodes with a Catalyst status get a Catalyst alert tooltip
						if ( node.getUserObject() instanceof DatabaseVertex) {
							// A database node with a Catalyst status other than None replaces the
							// metric alert string. It gets the Catalyst tooltip and skips the
							// metric tooltip below. A status matching none of the listed constants
							// keeps the earlier alert string.
							Object catalystAlertValue = node.getAttributeValue("CatalystStatus");
							if (catalystAlertValue != null && catalystAlertValue instanceof Integer ) {

								if	((Integer)catalystAlertValue != KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None) {

								Integer catalystAlertValueInt = (Integer)catalystAlertValue;

									if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Unknown)
									{
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Unknown"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Info) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Informational"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Normal) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Normal"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Minor) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Minor"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Major) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Major"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Critical) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Critical"); //$NON-NLS-1$
									} else if ( catalystAlertValueInt == KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Fatal) {
										alertString = Messages.getString("Map.Catalyst.Tooltip.AlertLevel.Fatal"); //$NON-NLS-1$
									}

									DatabaseVertex dbNode = (DatabaseVertex)node.getUserObject();
									String databaseID = dbNode.getDbUrl();
									toolTip.append(fAppMapCatalystAlertManager.getFormattedTooltipTextWithAlerts(toolTipTitle,
											alertString, databaseID, getStringLocalizer(), isLive));
									setToolTip(node, toolTip.toString());
									continue;
								}
							}
						}

						// Build the text manually
						toolTip.append( metricDataProcessor
								.getFormattedTooltipTextWithValues(toolTipTitle,
										alertString, metrics, getStringLocalizer(), isLive) );

						// Set the text
						setToolTip(node, toolTip.toString() );
					}

					// Keep track of any edges that need their tool tips saved to edges and connectors
					Set<TSEEdge> newMetricDataBackedEdges = new HashSet<TSEEdge>();

					// Get a list of all of the graph edges that exist on the
					// graph
					List<TSEEdge> tsEdgeList = fGraphManager.getMainDisplayGraph().edges();

					for( TSEEdge tsEdge : tsEdgeList ) {
						Object isPermitted = tsEdge.getAttributeValue("IsPermitted");
						if (tsEdge.getUserObject() instanceof BlamePointEdge && isPermitted != null
								&& (Boolean)isPermitted) {

							// Default the tooltip to null
							String toolTip = null;

							// Instantiate a hashset to hold all of the metric
							// values retrieved for this edge (based on the
							// agent metric prefix)
							Set<MetricData> metrics = new HashSet<MetricData>();

							// Get the blame point edge from the user object
							BlamePointEdge blamePointEdge = (BlamePointEdge)tsEdge.getUserObject();

							// Return the metric prefix that relates to this
							// BackendNameQuery out edge
							MetricPrefix edgePrefix =
								fMetricDataManager.getMetricPrefixForEdge( blamePointEdge );

							if ( edgePrefix != null ) {
								// Retrieve the metric data
								metrics = metricData.get( edgePrefix );

								// Check the alert level on the edge
								String alertString = null;
								Object alertLevel = tsEdge
										.getAttributeValue("AlertLevel");
								Object alerted = tsEdge.getAttributeValue("Alerted");

								// Level 0 is tested first, so an edge with level 0 shows "no data"
								// even if it is marked Alerted. For any other level, Alerted true
								// shows OK: level 3 with Alerted true gives OK.
								if (alertLevel != null && alertLevel instanceof Integer ) {
									Integer alertLevelInt = (Integer)alertLevel;

									// Get the proper string from the messages file using value
									if (alertLevelInt == 0) {
										alertString = Messages.getString("Map.Tooltip.AlertLevel.NoData"); //$NON-NLS-1$
									} else if ( alertLevelInt == 1 || (alerted != null && (Boolean)alerted == true)) {
										alertString = Messages.getString("Map.Tooltip.AlertLevel.OK"); //$NON-NLS-1$
									} else if ( alertLevelInt == 2) {
										alertString = Messages.getString("Map.Tooltip.AlertLevel.Caution"); //$NON-NLS-1$
									} else if ( alertLevelInt == 3 ) {
										alertString = Messages.getString("Map.Tooltip.AlertLevel.Danger"); //$NON-NLS-1$
									} else if ( alertLevelInt < 0 ) {
										alertString = Messages.getString("Map.Tooltip.AlertLevel.ScheduledDownTime");
									}

								}

								// Build a text representation of the metric data for this edge
								toolTip = metricDataProcessor.
										getFormattedTooltipTextWithValues( tsEdge.getTagString().trim(), alertString,
												metrics, getStringLocalizer(), isLive );

								// Set the toolTip on the edge
								setToolTip(tsEdge, toolTip);

								TSEConnector targetConnector = (TSEConnector) tsEdge.getTargetConnector();

								// An edge that now has a tooltip but no target connector is
								// collected and marked HasMetrics. The loop below then gives it a
								// connector or un-hides its placeholder node.
								if (!toolTip.equals("") && targetConnector == null) {
									// No connector yet; remember the edge so a
									// connector can be created below
									newMetricDataBackedEdges.add(tsEdge);
									tsEdge.setAttribute("HasMetrics", true);
								} else if (targetConnector != null) {
									// If we're dealing with a connector, set it's tooltip
									setToolTip(targetConnector, toolTip);

									// Make sure the connector got the tag from the edge.
									targetConnector.setTag(tsEdge.getTag());
								}

								// Set the tooltip on backend target nodes and their incident edges
								TSENode targetNode = (TSENode) tsEdge.getTargetNode();
								Object userObject = targetNode.getUserObject();

								if (targetNode != null &&
										(userObject instanceof IBackendFamilyVertex
												|| userObject instanceof BackendClientVertex) ) {

									// Set the tooltip into the placeholder node as well
									setToolTip(targetNode, toolTip);

									// Also set tool tip into incident edges
									List<TSEEdge> incidentEdges = targetNode.buildInOutEdges(1);
									for (TSEEdge incidentEdge : incidentEdges) {
										setToolTip(incidentEdge, toolTip);
									}
								}
							}
						}
					}

					boolean layoutNeeded = false;

					// Check to see if any edges had visible tooltips added.
					// This only needs to occur when a new metric path gets metric data
					for( TSEEdge tsEdge : newMetricDataBackedEdges )
					{
						TSENode targetNode = (TSENode) tsEdge.getTargetNode();
						Object userObject = targetNode.getUserObject();

						if (userObject instanceof IBackendFamilyVertex
								|| userObject instanceof BackendClientVertex) {
							// Check if any outgoing edges already exist
							// at the target node
							List outEdges = targetNode.buildOutEdges(1);


							// If the backend node already has outgoing edges, no connector is
							// added. The placeholder node is made real at 12 x 12 and takes the
							// edge's tooltip instead.
							if ( outEdges.size() != 0) {
								// If so, do not create targeted connector;
								// just set placeholder node to not-ignored
								targetNode.setAttribute("IsPlaceHolder", false);
								targetNode.setSize( 12.0, 12.0 );

								// Need to set the tooltip on the target node
								// (as its 'real' edge never got built!)
								setToolTip(targetNode, tsEdge.getTooltipText());
								continue;
							}
						}

						// Create a target connector for the edge
						TSEConnector calledBackendConnector = (TSEConnector) targetNode.addConnector();
						// The new connector copies the edge's user object, tag, alert level and
						// aging flags. Selection and bands therefore treat it like the edge.
						tsEdge.setTargetConnector( calledBackendConnector );

						// Make sure the connector has the same user object as the edge
						calledBackendConnector.setUserObject(tsEdge.getUserObject());

						// Set the connector tag to be the same as the edge (used for bands)
						calledBackendConnector.setTag(tsEdge.getTag());

						// Make sure the connector has the same alert level as the edge
						calledBackendConnector.setAttribute("AlertLevel", tsEdge.getAttributeValue("AlertLevel"));

						// Make sure the connector has the same aging and highlighting as the edge.
						calledBackendConnector.setAttribute("Aged", tsEdge.getAttributeValue("Aged"));
						calledBackendConnector.setAttribute("Highlighted", tsEdge.getAttributeValue("Highlighted"));
						calledBackendConnector.setAttribute("Receded", tsEdge.getAttributeValue("Receded"));

						// Set the tooltip on the connector
						setToolTip(calledBackendConnector, tsEdge.getTooltipText());

						// A layout is only rerun when a connector was added. It passes false, so
						// the graph is not refitted to the canvas.
						layoutNeeded = true;
					}

					// Re-layout the graph
					if (layoutNeeded)
						AAppMapTypeViewer.this.layout(fRootNodes, false);

				}
			}
		} );
	}

	/**
	 * @param alertLevel the alert level value
	 * @return the localized display string for the alert level
	 */
	public String getAlertString(int alertLevel) {
		// Levels other than 0 to 3 or a negative value return "" here, while the inline tooltip
		// code leaves its string null for them.
		String alertString = ""; //$NON-NLS-1$

		// Get the proper string from the messages file using value
		if ( alertLevel == 0)
		{
			alertString = Messages.getString("Map.Tooltip.AlertLevel.NoData"); //$NON-NLS-1$
		} else if ( alertLevel == 1) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.OK"); //$NON-NLS-1$
		} else if ( alertLevel == 2) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.Caution"); //$NON-NLS-1$
		} else if ( alertLevel == 3 ) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.Danger"); //$NON-NLS-1$
		} else if ( alertLevel < 0 ) {
			alertString = Messages.getString("Map.Tooltip.AlertLevel.ScheduledDownTime");
		}
		return alertString;
	}
	/**
	 * This method should be called to update the user metric text and color on
	 * the on marking business transactions indicating customer experience status.
	 */
	public void updateCEMetricData() {

		// Run on the EDT
		SwingUtilities.invokeLater( new Runnable() {

			public void run() {

				// Grab the map lock to make this thread-safe
				synchronized ( getLock() ) {
					boolean isLive = false;
					if (getHistoricalRange() != null)
						isLive = getHistoricalRange().isLive();
					// The MetricData processor will be used to grab any certain
					// metrics from the metric data
					MetricDataProcessor metricDataProcessor = new MetricDataProcessor(fFeedback, getStringLocalizer());

					// Grab a reference to the MetricData
					// Note that since this data is cached, it should only be treated
					// as a "read-only" reference
					Map<MetricPrefix, HashSet<MetricData>> metricDataCache = fMetricDataManager.getCEMetricDataCache();

					// Start with all the nodes on the graph
					List<TSENode> tsNodeList = fGraphManager.getMainDisplayGraph().nodes();
					// Keep track of which of these are reporting metrics at this point in time
					Set<String> ceReportingBTSet = new HashSet<String>();
					// Tags of nodes that get a CE tooltip are collected during this loop. After
					// the loop they replace fCachedCEIndicatingBTs, which the next perspective
					// build uses to restore the indicator on its new nodes.
					for ( TSENode node : tsNodeList ) {

						boolean needsTooltipMetrics = false;
						MetricPrefix prefix = null;
						Set<MetricData> metrics = new HashSet<MetricData>();

						Object blamePointVertex = node.getUserObject();

						// Only query for metrics if the node is actually permitted
						if ( node.getAttributeValue("IsPermitted") != null &&
											(Boolean)node.getAttributeValue("IsPermitted") ) {

							if ( blamePointVertex instanceof BusinessTransactionVertex ) {
								needsTooltipMetrics = true;

								prefix = fMetricDataManager.getTESSMetricPrefixForVertex((BusinessTransactionVertex)blamePointVertex);
							}
						}

						// Grab the tooltip metrics
						if ( needsTooltipMetrics && prefix != null ) {

							// Get the raw metric data agentMetricPrefix
							AgentMetricPrefix agentMetricPrefix = prefix.getAgentMetricPrefix();

							// Retrieve the metric data of the first key with a matching agent metric prefix
							for ( MetricPrefix candidateMP : metricDataCache.keySet() ) {
								// The first cache key with an equal agent metric prefix supplies
								// the metrics. Keys that differ only in the metric part still
								// match.
								AgentMetricPrefix candidateAMP = candidateMP.getAgentMetricPrefix();
								if ( candidateAMP.equals( agentMetricPrefix ) ) {
									metrics = metricDataCache.get( candidateMP );
									break;
								}
							}
						}

						// Instantiate string to hold the metric text
						StringBuffer toolTip = new StringBuffer();
						String alertString = null;

						// Only set tooltip when we have metrics
						if ( metrics != null && metrics.size() > 0 ) { 
							// Get the tag from the node (which we have used to store
							// the pretty name)
							String toolTipTitle = node.getTagString().trim();

							// Append tooltip title with Customer Experience suffix
							String formattedSuffix = " (Customer Experience)";
							toolTipTitle = new StringBuilder().append( toolTipTitle ).append( formattedSuffix ).toString();

							// Build tooltip manually
							toolTip.append( metricDataProcessor.getFormattedCETooltipTextWithValues( toolTipTitle,
									alertString, metrics, getStringLocalizer(), isLive ) );

							if ( !toolTip.equals( "" ) ) {
								// Cache the TESS metric prefix to be used in alerting of CE indicators
								((TSAttributedObject)node).setAttribute( "CEIndicatorTESSMetricPath",
										prefix );
								setCEToolTip(node, toolTip.toString() );
								ceReportingBTSet.add( node.getTagString() );
							}

						}

						// Update Resource Indicators on Appserver Node
						if ( blamePointVertex instanceof ApplicationVertex ) {
							// Get Resource Alert Status metric data for this App Server
							MetricPrefix alertStatePrefix = fMetricDataManager.getResourceAlertStatusMetricPrefixForVertex( ( ABlamePointVertex ) blamePointVertex );
							Set<MetricData> alertStatusMetrics = metricDataCache.get( alertStatePrefix );

							//Calculate overall resource related alert as the maximum value of alert level for any of the resource metric
							// Update Resource Indicator if alert level has changed
							if ( alertStatusMetrics != null ) {
								for ( MetricData metricData : alertStatusMetrics ) {
									// 2.147483647E09 is Integer.MAX_VALUE as a double, the same
									// level written below when no status metrics exist. Passed
									// through getAlertString(), it gives "", so the tooltip is
									// just the bold label.
									double resourceAlert = metricData.getDataValue().getValueAsDouble( 2.147483647E09 );
									node.setAttribute( "ResourceAlertLevel", resourceAlert );
									// Update the resource indicator tooltip
									alertString = getAlertString((int)resourceAlert);
									String alertLabel =
										Messages.getString( "Map.Tooltip.AlertLabel" );
									node.setAttribute( "ResourceIndicatorTooltip","<b>" + alertLabel + alertString + "</b>" );
								}

								// No resources found on this.
							} else {
								// No status metrics: the level is set to Integer.MAX_VALUE, the
								// same value setAlertsAllowed(false) uses, and the tooltip is
								// emptied.
								node.setAttribute( "ResourceAlertLevel", Integer.MAX_VALUE );
								node.setAttribute( "ResourceIndicatorTooltip", "" );
							}
						}

					} // End for all nodes

					// Set the cache
					fCachedCEIndicatingBTs = ceReportingBTSet;

					// Repaint the canvas to reflect changes to the map
					fCanvas.drawGraph();
					fCanvas.fastRepaint();
				}
			}
		} );
	}

	/**
	 * Appends the "healthNode" values to the given prefix and returns the
	 * altered prefix.
	 *
	 * @param prefix
	 *            The prefix to append, if needed
	 * @return The new (or unchanged) MetricPrefix
	 */
	public MetricPrefix appendHealthToPrefix( MetricPrefix prefix )
	{
		MetricPrefix healthPrefix = new MetricPrefix();

		try
		{
			// Example: prefix "X|Y" with health node name "Z" gives "X|Y|Z". If parsing fails, the
			// empty MetricPrefix from the constructor is returned, not null.
			healthPrefix = MetricPrefix.getMetricPrefix( prefix.toString()
					+ "|" + getHealthNodeName() );
		} catch ( BadlyFormedNameException e )
		{
			fFeedback.error(Messages.getString("AMapTypeViewer.ConvertPathErrorMessage_Log", prefix.toString(), "|", getHealthNodeName()));
			fFeedback.error(e.getMessage());
			e.getLocalizedMessage();

		}

		return healthPrefix;
	}

	/**
	 * Retrieves map specific properties using the property manager.
	 */
	private void resolveMapPropertyValues() {
		// Convenience method to set APM metric mapping on or off
		Object enableMapMetrics = fPreferencesManager.getPersistentProperties()
				.get("introscope.workstation.enable.map.metrics");

		if (enableMapMetrics != null) {

			// Only an explicit value other than "true" (case ignored, trimmed) turns map metrics
			// off. "yes" turns them off; a missing property keeps them on.
			if (!Boolean.valueOf(enableMapMetrics.toString().trim()))
				fEnableMapMetrics = false;
		}
	}

	/**
	 * Sets the bottom component for the table area
	 * @param panel The panel to use
	 */
	public void updateBottomComponent( JPanel panel ) {
		// Display the panel
		setSouthPanel( panel );
		getHSplit().setBottomComponent( panel );

		// Always expand to previous desired size
		getHSplit().setExpandedLocation( kTablePanelExpandedLocation );
	}

	/**
	 * Returns whether the table is visible.
	 *
	 * @return true if the table panel is visible
	 */
	public boolean isTableVisible( ) {
		return getSouthPanel().isVisible();
	}

	/**
	 * Returns true if the map is configured to display user metres
	 */
	public boolean isMetricEnabled()
	{
		return fEnableMapMetrics;
	}

	/**
	 * Returns true if the map is currently retriving it's initial model
	 *
	 * @return True if the map is retrieving initial model data
	 */
	public boolean isInitialRetrievalInProgress() {
		return fIsRetrievalInProgress;
	}

	/**
	 * Sets whether or not the map is retrieving initial model data. To be used when you want to disable the map or magnification window
	 * @param isRetrievalInProgress true while the initial model data is being retrieved
	 */
	public void setInitialRetrievalInProgress(boolean isRetrievalInProgress) {
		fIsRetrievalInProgress = isRetrievalInProgress;
	}

	/**
	 * Returns true if the map is currently building a perspective
	 */
	public boolean isPerspectiveBuildInProgress() {
		return fIsPerspectiveBuildInProgress;
	}

	/**
	 * Sets whether or not the map is currently building a perspective
	 * @param isRetrievalInProgress true while a perspective is being built
	 */
	private void setPerspectiveBuildInProgress(boolean isRetrievalInProgress) {
		fIsPerspectiveBuildInProgress = isRetrievalInProgress;
	}

	/**
	 * Whether the map is currently visible on screen.
	 * @return true if the canvas is showing
	 */
	public boolean isShowing( ) {
		return fCanvas.isShowing();
	}

	/**
	 * Whether the map is currently accepting new data for display
	 *
	 * @return true if the map is accepting edges
	 */
	public boolean isAcceptingEdges() {
		// A map inside a dashboard always takes edges. Otherwise the banner checkbox is the only
		// switch, and when it is off edges are buffered for the refresh banner.
		if (isInDashboard()) {
			return true;
		}
		return fAutoRefreshCheckBox.isSelected();
	}

	/**
	 * Sets whether the map is accepting new edges. Set to true to auto-refresh,
	 * false to queue new edges for the refresh banner.
	 *
	 * @param isAcceptingEdges A flag to set whether the map is accepting edges (true), or not (false).
	 */
	public void setAcceptingEdges(boolean isAcceptingEdges) {
		fAutoRefreshCheckBox.setSelected( isAcceptingEdges );
	}

	/**
	 * Whether the auto-refresh banner is currently displayed
	 *
	 * @return true if the banner is displayed.
	 */
	public boolean isBannerDisplayed() {
		return fIsBannerDisplayed;
	}

	/**
	 * Whether the App Map Catalyst retry banner is currently displayed.
	 *
	 * @return true if the banner is displayed.
	 */
	public boolean isCatalystBannerDisplayed() {
		return fIsCatalystBannerDisplayed;
	}

	/**
	 * Sets whether the auto-refresh banner is currently displayed or not
	 *
	 * @param bannerDisplayed A flag indicating if the banner is displayed (true) or not (false)
	 */
	public void setBannerDisplayed(boolean bannerDisplayed) {
		fIsBannerDisplayed = bannerDisplayed;
	}

	/**
	 * Sets whether the App Map Catalyst retry banner is currently displayed or not
	 *
	 * @param bannerDisplayed A flag indicating if the banner is displayed (true) or not (false)
	 */
	public void setCatalystBannerDisplayed(boolean bannerDisplayed)
	{
		fIsCatalystBannerDisplayed = bannerDisplayed;
	}

	/**
	 * Returns the map of node to alertable metric path.  This is used to display
	 * purgatory alerts only for BT Detail Map and Application Map vertices that match, since
	 * multiple vertices can show metrics from the same URLGroup or Agent.
	 *
	 * @return HashMap of MetricPaths to nodes
	 */
	public HashMap<String, TSENode> getAlertableMetricPathToNodeMap() {
		// This is a lazy cache. displayItem() and every perspective build set it to null, so it is
		// rebuilt for the current nodes. When two nodes yield the same path, the one iterated last
		// keeps the entry.
		if ( fAlertableMetricPathToNodeMap == null ) {
			HashMap<String, TSENode> alertableMetricPaths = new HashMap<String, TSENode>();

			List<TSENode> nodes = fGraphManager.getMainDisplayGraph().nodes();

			for( TSENode node : nodes ) {
				Object userObject = node.getUserObject();

				if ( userObject instanceof ABlamePointVertex ) {
					IMetricPath metricPath = null;
					ABlamePointVertex vertex = (ABlamePointVertex)userObject;

					// Only application vertices (aggregated health path) and business transaction
					// vertices (aggregated path) are keyed. Other vertices are left out.
					if ( vertex instanceof ApplicationVertex ) {
						ApplicationVertex applicationVertex = (ApplicationVertex)vertex;
						metricPath = applicationVertex.getAggregatedHealthMetricPath();
					} else if ( vertex instanceof BusinessTransactionVertex ) {
						BusinessTransactionVertex btVertex = (BusinessTransactionVertex)vertex;
						metricPath = btVertex.getAggregatedMetricPath();
					}

					if ( metricPath != null ) {
						String pathString = metricPath.getMetricPath();
						pathString = deregex(pathString);

						alertableMetricPaths.put( pathString, node );
					}
				}
			}
			// Set the cache
			fAlertableMetricPathToNodeMap = alertableMetricPaths;
		}

		return fAlertableMetricPathToNodeMap;
	}

	/**
	 * This method returns the alertable metric path to edge map.  This is used to
	 * set alerts for BTBackend edges (look like a node but are in one to many manner).
	 *
	 * @return HashMap of metric path to edge
	 */
	public HashMap<String, TSEEdge> getAlertableMetricPathToEdgeMap() {
		// Lazy cache under the same rules as the node map. It is reset on display and on each
		// build, and the last edge wins on duplicate paths.
		if ( fAlertableMetricPathToEdgeMap == null ) {
			HashMap<String, TSEEdge> alertableMetricPaths = new HashMap<String, TSEEdge>();

			// Start with all the edges on the graph
			List<TSEEdge> edges = fGraphManager.getMainDisplayGraph().edges();

			for( TSEEdge node : edges ) {
				Object userObject = node.getUserObject();

				if ( userObject instanceof BlamePointEdge ) {
					IMetricPath metricPath = null;
					BlamePointEdge edge = (BlamePointEdge)userObject;

					metricPath = edge.getAggregatedMetricPath();

					if ( metricPath != null ) {
						String pathString = metricPath.getMetricPath();
						pathString = deregex(pathString);

						alertableMetricPaths.put( pathString, node );
					}
				}
			}

			// Set the cache
			fAlertableMetricPathToEdgeMap = alertableMetricPaths;
		}

		return fAlertableMetricPathToEdgeMap;
	}

	/**
	 * Turns an alert metric path into a plain key. For example, "Frontends\|Apps(.*)" loses the
	 * trailing four characters "(.*)", then every backslash, giving "Frontends|Apps".
	 */
	private String deregex(final String pathString) {
		String returnString = pathString;
		// Remove the regex syntax if it exists
		if ( returnString.endsWith( "(.*)" ) ) {
			returnString = returnString.substring( 0, returnString.length() - 4 );
		}
		// The regex "\\\\" matches one literal backslash, so all backslashes are dropped, not only
		// escaping ones.
		returnString = returnString.replaceAll("\\\\", "");

		return returnString;
	}

	/**
	 * This method returns the alertable vertex to node map. This is used to match TRAP alerts with
	 * their respective nodes on the diagram.
	 *
	 * @return HashMap(ABlamePointVertex, TSENode)
	 */
	public HashMap<ABlamePointVertex, TSENode> getAlertableVertexToNodeMap() {
		HashMap<ABlamePointVertex, TSENode> alertableNodes = new HashMap<ABlamePointVertex, TSENode>();

		List<TSENode> nodes = fGraphManager.getMainDisplayGraph().nodes();

		for( TSENode node : nodes ) {
			Object userObject = node.getUserObject();
			if( userObject instanceof ABlamePointVertex )
			{
				alertableNodes.put((ABlamePointVertex)userObject, node);
			}
		}

		return fAlertableVertexToNodeMap;
	}

	public ConcurrentHashMap<String, TSENode> getAlertableDatabaseToNodeMap() {
		return fAlertableDatabaseToNodeMap;
	}

	/**
	 * Returns the map of BackendNameQuery out edge objects to actual TSEEdge objects.
	 * This is used to match alerts with their respective edges on the diagram.
	 * @return HashMap(BlamePointEdge, TSEEdge)
	 */
	public HashMap<BlamePointEdge, TSEEdge> getBackendToEdgeMap() {
		return fBackendToEdgeMap;
	}

	/**
	 * Adds an active subscription to the appmap edge service to the registry
	 * @param thornhillItemName the name of the subscribed item
	 * @param resultSet the active result set
	 */
	protected void registerAppMapSubscription(String thornhillItemName, AsyncApmEdgeDataResultSet resultSet) {
		// A second registration under the same name replaces the entry. Only result sets still in
		// the map are closed by closeActiveSubscriptions().
		fThornhillItemToActiveResultSetMap.put(thornhillItemName, resultSet);
	}

	/**
	 * unsubscribes every active result set and closes the services and removes the corresponding resultSet entry
	 * from fThornhillItemToActiveResultSetMap
	 */
	protected void closeActiveSubscriptions() {
		for(String itemName : fThornhillItemToActiveResultSetMap.keySet()) {
			AsyncApmEdgeDataResultSet resultSet = fThornhillItemToActiveResultSetMap.get(itemName);
			resultSet.close();
		}

		//clear the map as everything is unsubscribed.
		fThornhillItemToActiveResultSetMap.clear();
	}

	public void printSetup() {
		Frame ownerFrame;
		ownerFrame = WilyUIUtilities.getOwningFrameForComponent(fCanvas);
		TSEPrintSetupDialog printSetupDialog =
			new TSEPrintSetupDialog(ownerFrame, Messages.getString("MapToolBarManager.PrintSetup"), fCanvas);
		printSetupDialog.setVisible( true );
	}

	public void printPreview() {
		Frame ownerFrame;
		ownerFrame = WilyUIUtilities.getOwningFrameForComponent(fCanvas);
		JDialog printPreviewWindow =
			new TSEPrintPreviewWindow(ownerFrame, Messages.getString("MapToolBarManager.PrintPreview"), fCanvas);
		printPreviewWindow.setVisible( true );
	}

	public void print() {
		TSPrinterCanvas printerCanvas = new TSPrinterCanvas(fGraphManager);
		// Copying the canvas preference data makes the printout use the canvas settings.
		printerCanvas.setPreferenceData(fCanvas.getPreferenceData());
		printerCanvas.print();
	}

	public void exportToXML() {
		Window ownerWindow;
		ownerWindow = WilyUIUtilities.getOwningFrameForComponent(fCanvas);
		JFileChooser fileChooser = new JFileChooser();
		// The default name comes from the application for AppMapTypeViewer and from the business
		// process otherwise, with ".tsv" appended. The user may change it in the dialog.
		String fileName =
			new StringBuilder().append( ( this instanceof AppMapTypeViewer ? fApplication.getApplicationName()
					: fBusinessProcessName ) ).append(".tsv").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		fileChooser.setSelectedFile( new File( fileName ) );
		int dialogResult = fileChooser.showSaveDialog( ownerWindow );
		if ( dialogResult == JFileChooser.APPROVE_OPTION )
		{
			exportToXML( fileChooser.getSelectedFile() );
		}
	}

	public void exportToXML(File file) {
		try {
			TSEVisualizationXMLWriter writer = new TSEVisualizationXMLWriter(file, true, false);
			writer.setGraphManager(fGraphManager);
			writer.setServiceInputData( new TSEAllOptionsServiceInputData( fGraphManager ) );
			writer.setPreferenceData(fCanvas.getPreferenceData());
			// write the file
			writer.write();
		} catch (FileNotFoundException e) {
			fFeedback.debug( e );
		}
	}

	public void setNodesToBeAligned( List<TSENode> nodes ) {
		// The list is kept by reference, so teardown()'s clear() also empties the caller's list.
		fRootNodes = nodes;
	}

	/**
	 * Returns the instance of the preference manager.
	 * @return PreferencesManager
	 *
	 */
	public PreferencesManager getPreferencesManager()
	{
		return fPreferencesManager;
	}

	/**
	 * Cleans up the map
	 */
	public void teardown()
	{
		// Teardown the super classes
		super.teardown();

		// Teardown the metrics manager(and attached threads)
		fMetricDataManager.tearDown();

		// The remembered selection for this window is removed below, so reopening the map does not
		// reselect the old object.
		fAgentsContributingToMap.clear();
		fAlertableVertexToNodeMap.clear();
		fBackendToEdgeMap.clear();

		// not necessary here, but handy if we reopen the diagram
		fRootNodes.clear();

		fCachedCEIndicatingBTs.clear();

		// Close any active subscriptions
		closeActiveSubscriptions();

		// Ensure we don't reselect the previous object
		sLastSelectedObjectMap.remove(WilyUIUtilities.getOwningFrameForComponent(fCanvas));

		// fTablePanel is set to null after teardown. The null checks in configureGraphManager()
		// and the context setters then skip it.
		if ( fTablePanel != null ) {
			fTablePanel.tearDown();
			fTablePanel = null;
		}

		fAppMapCatalystAlertManager.tearDown();
		fAlertableDatabaseToNodeMap.clear();

		fMetricDataManager.tearDown();

		fAlertDetailPanel.tearDown();

		// Removed last, matching its registration in initialize().
		fUserProperties.removeBroadcastListener(fPropertyChangeListener);
	}

	public void handleDBError() {

		String message = Messages.getString("AMapTypeViewer.APMDBNotAvailableMessage"); //$NON-NLS-1$
		// The warning is only shown while the map is on screen.
		if ( isShowing() ) {
			JOptionPane.showMessageDialog( null, message,
					Messages.getString("AMapTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE ); //$NON-NLS-1$
		}
	}

	public void handleTooManyRowsRetrievedException() {
		// Run on the EDT
		SwingUtilities.invokeLater( new Runnable() {
			// Deferred to the event thread and run under the map lock, like a perspective build.
			public void run() {
				// Grab the map lock to make this thread-safe
				synchronized ( getLock() ) {
					// Call the perspective specific builder to handle too-big-to-visualize error case
					getPerspectiveBuilder().
						prepareTooBigToVisualizeView( AAppMapTypeViewer.this, fGraphManager);
				}
			}
		} );
	}

	/*****************************************************
	 * PROPERTY CHANGED CALLBACKS
	 *****************************************************/
	public class AutoRefreshPropertyChangedListener extends SinglePropertyEventAdapter {
		/**
		 * Constructor.
		 */
		public AutoRefreshPropertyChangedListener()
		{
			super("InvestigatorAppMapAutoRefreshKey");
		}

		/**
		 * Called when the User Properties have changed.
		 */
		public void singlePreferenceValueChanged(PropertyEvent event)
		{
			String currentValue = event.getCurrentValue();
			// parseBoolean() gives true only for "true" in any case. A null or any other value
			// turns auto-refresh off.
			boolean autoRefresh = Boolean.parseBoolean(currentValue);
			setAcceptingEdges(autoRefresh);
		}
		
		public String getTrackableListenerName() {
			return this.toString();
		}
	}

	protected EdgeQueryCriteria addTimeRange(EdgeQueryCriteria queryCriteria)
	{
		// Initialize field values
		setStatusText("");
		long millisecondsInSeconds = 1000;
		long millisecondsInMinutes = 60000;
		long millisecondsInHours = 3600000;
		long millisecondsInDays = 86400000;
		// The status shows the default window in whole days, truncated: 172,800,000 ms shows 2.
		String queryStatus =
			Messages.getString("AMapTypeViewer.DisplayingDefaultTimeInterval",
			Long.valueOf( fDefaultTimeWindow / millisecondsInDays ));
		// Live ranges use a relative query the length of fDefaultTimeWindow. Historical ranges
		// shorter than that window are widened backwards from their end time; longer ones are used
		// as given.
		HistoricalQueryRange range = getHistoricalRange();
		EdgeQueryCriteria result = queryCriteria;

		// If the HistoricalQueryRange is not live
		if ( range != null && !range.isLive() )
		{
			// The purge warning only appears while the map is showing, and it does not change the
			// query. Its unit follows the size of fOldestAvailableData: 45,000 ms shows 45
			// seconds, 7,200,000 ms shows 2 hours, 90,000,000 ms shows 1 day.
			long adjustedStartTime = range.getStartTime();

			// Check if we are trying to query old data
			if ( ( ClockManager.currentTimeMillis() - range.getStartTime() ) > fOldestAvailableData && isShowing() )
			{
				// Check to see what bucket size the data is in. Alert user if the timerange provided exceeds the available data.
				if (fOldestAvailableData < millisecondsInMinutes)
				{
					JOptionPane.showMessageDialog( null, MessageFormat.format(Messages.getString( "AMapTypeViewer.TimeRangeExcedesPurgeRangeIntervalInSeconds" ), //$NON-NLS-1$
						Long.valueOf( fOldestAvailableData / millisecondsInSeconds)),
						Messages.getString("AMapTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE ); //$NON-NLS-1$
				}
				else if(fOldestAvailableData < millisecondsInHours)
				{
					JOptionPane.showMessageDialog( null, MessageFormat.format(Messages.getString( "AMapTypeViewer.TimeRangeExcedesPurgeRangeIntervalInMinutes" ), //$NON-NLS-1$
						Long.valueOf( fOldestAvailableData / millisecondsInMinutes)),
						Messages.getString("AMapTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE ); //$NON-NLS-1$
				}
				else if(fOldestAvailableData < millisecondsInDays)
				{
					JOptionPane.showMessageDialog( null, MessageFormat.format(Messages.getString( "AMapTypeViewer.TimeRangeExcedesPurgeRangeIntervalInHours" ), //$NON-NLS-1$
						Long.valueOf( fOldestAvailableData / millisecondsInHours)),
						Messages.getString("AMapTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE ); //$NON-NLS-1$
				}
				else
				{
					JOptionPane.showMessageDialog( null, MessageFormat.format(Messages.getString( "AMapTypeViewer.TimeRangeExcedesPurgeRangeIntervalInDays" ), //$NON-NLS-1$
						Long.valueOf( fOldestAvailableData / millisecondsInDays)),
						Messages.getString("AMapTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE ); //$NON-NLS-1$
				}
			}


			// See if the difference between the start and end time is less than the default time window
			if ( ( range.getEndTime() - (adjustedStartTime) ) < fDefaultTimeWindow )
			{
				// Set a time window equal to the default
				result.timeRangeAbsolute( ( range.getEndTime() - fDefaultTimeWindow ),
						( range.getEndTime() ) );
				// The range was widened: with fDefaultTimeWindow of 3,600,000 and a range from
				// 10:00 to 10:20, the query covers 09:20 to 10:20.
				setStatusText(queryStatus);
			} else {
				// Set the time to exactly what was specified
				result.timeRangeAbsolute( adjustedStartTime,
						( range.getEndTime() ) );
			}
		}
		else
		{
			// This is a live Investigator, so renew the query using a relative
			// interval equal to the default time interval
			result.timeRangeRelative(fDefaultTimeWindow, TimeUnit.MILLISECONDS);
		}
		return result;
	}

	/**
	 * @return true if the map is currently collapsing applications, false otherwise.
	 */
	public abstract boolean isCollapsingApplications();

	public void setApplications(Set<ABlamePointVertex> applications) {
		fApplicationVertices = applications;
	}

	public List<ABlamePointVertex> getRootVertices() {
		List<ABlamePointVertex> rootVertices = new ArrayList<ABlamePointVertex>();

		// Every root node must carry an ABlamePointVertex as user object, or the cast throws
		// ClassCastException.
		for (TSENode rootNode : fRootNodes) {
			rootVertices.add((ABlamePointVertex)rootNode.getUserObject());
		}

		return rootVertices;
	}

	/**
	 * sLastSelectedObjectMap is static and keyed by owning window, so every map shown in the same
	 * frame shares one entry.
	 */
	protected static Object getLastSelectedObject(Window window) {
		return sLastSelectedObjectMap.get(window);
	}

	public static void setLastSelectedObject(Window window, Object object) {
		sLastSelectedObjectMap.put(window, object);
	}

	/**
	 * Force the widget to consult the tooltip property and use the tip that was set
	 * @param theObject the graph object to set the tooltip on
	 * @param theTip the tooltip text; ignored if null or empty
	 */
	private void setToolTip( TSEObject theObject, String theTip ) {
		// A null or empty tip is ignored and never clears a tooltip that is already set.
		if ( theTip != null && !theTip.equals( "" ) ) {
			theObject.setTooltipText( theTip );
		}
	}

	/**
	 * Sets the CE indicator tooltip attribute on the node, enables the CE indicator and
	 * repaints the canvas.
	 * @param node the node to update
	 * @param theTip the tooltip text; ignored if null or empty
	 */
	private void setCEToolTip( TSENode node, String theTip ) {
		if ( theTip != null && !theTip.equals( "" ) ) {
			((TSAttributedObject)node).setAttribute( "CEIndicatorTooltip", theTip);
			((TSAttributedObject)node).setAttribute( "ShowCEMetricIndicator", Boolean.valueOf( true ) );
			// Repaint the canvas to reflect changes to the map
			fCanvas.drawGraph();
			fCanvas.fastRepaint();
		}
	}
	/**
	 * This records the last selected model object per owning window in the shared static map, so a
	 * rebuilt map can reselect it. A connector carries its edge's BlamePointEdge as user object,
	 * so selecting either stores the same object.
	 */
	private class AppMapSelectionAction extends TSEAnyChangeCoalescingAdapter {
		private static final long serialVersionUID = 731527839208925042L;

		public AppMapSelectionAction() {}

		/**
		 * Only a change from "not selected" to selected is acted on. A deselection leaves the
		 * stored last selection unchanged.
		 */
		public void selectionChanged( TSESelectionChangeEventData data ) {
			// NOTE: This method may fire events both when the selection event has completed and at various other times while
			// different types of selection events are being modelled. As such, we only bother going any further if the latter
			// previous state of the object examined didn't exist/wasn't selected/etc.
			if ( ((Boolean)data.getOldObject()).booleanValue() ) return;

			// Cast without a check: every source sent to this listener must be a TSEObject.
			TSEObject graphObject = (TSEObject)data.getSource();

			if (graphObject instanceof TSENode) {
				TSENode node = (TSENode)graphObject;
				Object userObject = node.getUserObject();
				if (userObject instanceof ABlamePointVertex) {
					ABlamePointVertex vertex = (ABlamePointVertex)userObject;
					setLastSelectedObject(WilyUIUtilities.getOwningFrameForComponent(fCanvas), vertex);
				}
			} else if (graphObject instanceof TSEEdge) {
				TSEEdge edge = (TSEEdge)graphObject;
				Object userObject = edge.getUserObject();
				if (userObject instanceof BlamePointEdge) {
					BlamePointEdge blamePointEdge = (BlamePointEdge)userObject;
					setLastSelectedObject(WilyUIUtilities.getOwningFrameForComponent(fCanvas), blamePointEdge);
				}
			}
			else if (graphObject instanceof TSEConnector) {
				TSEConnector connector = (TSEConnector)graphObject;
				Object userObject = connector.getUserObject();
				if (userObject instanceof BlamePointEdge) {
					BlamePointEdge blamePointEdge = (BlamePointEdge)userObject;
					setLastSelectedObject(WilyUIUtilities.getOwningFrameForComponent(fCanvas), blamePointEdge);
				}
			}
		}
	}

	@Override
	public void setShowingSecondaryContext(boolean showSecondayContext) {
		fShowSecondaryContext = showSecondayContext;
		// Changing the secondary context rebuilds the whole perspective.
		applyPerspective();
	}

	@Override
	public void setShowingResourceIndicators(boolean showSecondayContext) {
		// No-op by default
	}

	public boolean isShowingSecondaryContext() {
		return fShowSecondaryContext;
	}

	public IModuleFeedbackChannel getModuleFeedbackChannel() {
		return fFeedback;
	}

	@Override
	public void applyIncrementalLayout() {
		// No-op by default
	}


	public void subscribeToDatabaseAlerts() {
		// Run on the EDT
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				// Grab the map lock to make this thread-safe
				synchronized ( getLock() ) {
					// We do not query for alert in historical mode
					if (!isRangeHistorical()) {
						// Catalyst queries are only started for live ranges. Database nodes
						// without a URL are logged and skipped.
						List<TSENode> tsNodeList = fGraphManager.getMainDisplayGraph().nodes();
						for ( TSENode node : tsNodeList ) {
							if (node.getUserObject() instanceof DatabaseVertex) {
								DatabaseVertex dbNode = (DatabaseVertex)node.getUserObject();
								if (dbNode != null) {
									String dbUrl = dbNode.getDbUrl();
									if(dbUrl != null) {
										fAlertableDatabaseToNodeMap.put(dbUrl, node);
										// Start querying Catalyst alerts for this database
										fAppMapCatalystAlertManager.startDatabaseQuery(dbUrl);
									} else {
										fFeedback.debug(Messages.getString("AMapTypeViewer.DebugDBVertexNoURL", dbNode.getLabel()));
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/** Resets the Catalyst alert state of the map: stops all Catalyst queries, clears the
	 *  Catalyst alerts table and the Catalyst status of the database nodes.
	 * @see com.dorratra.introscope.console.thornhill.ui.appmap.AMapTypeViewer#reset()
	 */
	@Override
	public void reset() {
		super.reset();
		fAppMapCatalystAlertManager.stopAllQueries();
		if (fTablePanel != null)
			fTablePanel.clearCatalystAlertsTableModel();
		// Database nodes are put back to status None before the map is cleared.
		// subscribeToDatabaseAlerts() refills it from the current graph.
		if (fAlertableDatabaseToNodeMap.size() > 0) {
			synchronized (fAlertableDatabaseToNodeMap) {
				Collection<TSENode> nodes = fAlertableDatabaseToNodeMap.values();
				for (TSENode node : nodes) {
					node.setAttribute("CatalystStatus", KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None);
				}
				fAlertableDatabaseToNodeMap.clear();
			}
		}

	}
}
