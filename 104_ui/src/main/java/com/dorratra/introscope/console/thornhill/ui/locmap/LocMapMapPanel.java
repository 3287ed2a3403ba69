package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.application.swing.export.TSEPrintPreviewWindow;
import com.tomsawyer.application.swing.export.TSEPrintSetupDialog;
import com.tomsawyer.canvas.printer.TSPrinterCanvas;
import com.tomsawyer.drawing.TSOvalShape;
import com.tomsawyer.drawing.complexity.TSNestingManager;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;
import com.tomsawyer.graphicaldrawing.event.TSEEventManager;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEBackgroundGraphUI;
import com.tomsawyer.graphicaldrawing.xml.TSEVisualizationXMLWriter;
import com.tomsawyer.interactive.command.editing.TSETransferGroupCommand;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;
import com.tomsawyer.licensing.TSLicenseManager;
import com.tomsawyer.service.TSServiceException;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.client.TSServiceProxy;
import com.tomsawyer.service.layout.TSHierarchicalLayoutInputTailor;
import com.tomsawyer.service.layout.TSLayoutInputTailor;
import com.tomsawyer.service.layout.client.TSApplyLayoutResults;
import com.tomsawyer.service.layout.client.TSLayoutProxy;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.appmap.MapToolBarManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.ConnectorBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.EdgeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.DefaultGraphLookAndFeel;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.AInteractionPolicy;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.InteractionPolicyManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.DockableMagnificationDialog;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.NoInteractionTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.layout.ALayoutPolicy;
import com.dorratra.introscope.console.thornhill.ui.appmap.layout.LayoutPolicyManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event.TSInputEventHelper;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.PhysicalHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryBuilder;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.ResourceAlertMetricDataNotification;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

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
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Swing panel that shows the location map: hosts, virtual hosts and agents as nested compound
 * nodes, with frontends and their called backends inside. The diagram is rebuilt on the event
 * dispatch thread from the controller's data model, and a banner over the canvas reports the alert
 * connection state.
 */
public class LocMapMapPanel extends JPanel
implements ILocMapMapPane, ILocMapDataModelListener, IDiagrammingTypeViewer, IMacroWindowController, ILocMapDataNotifier {
	
	// Module Controller
	private LocMapController fController;
	// Type viewer helper
	private TypeViewerHelper fHelper;
	// Feedback channel
	private IModuleFeedbackChannel fLog;
	private JLabel fPanelName;

	private TSEAllOptionsServiceInputData fInputData;
	private TSServiceProxy layoutProxy;
	private TSEGraphManager fGraphManager;
	private TSSwingCanvas fCanvas;
	private ALayoutPolicy fCurrentLayoutPolicy;

	private LayoutPolicyManager fLayoutPolicyManager;
	/**
	 *  the set of root nodes who can be aligned by our special util method
	 *
	 */
	private List<TSENode> fNodesToAllign;
	private AInteractionPolicy fCurrentInteractionPolicy;
	protected InteractionPolicyManager fInteractionPolicyManager;
	protected MapToolBarManager fToolBarManager;
	private PreferencesManager fPreferencesManager;
	private ImageBroker fImageBroker;
	protected DockableMagnificationDialog fMacroDialog;
	protected boolean fIsMacroWindowVisible;  // need to remember if the macro view was visible before doing a rebuild
    protected NodeBuilderManager fNodeBuilders;
    protected ConnectorBuilderManager fConnectorBuilders;
    protected EdgeBuilderManager fEdgeBuilders;
    /**
     * Maps hosts and virtual hosts to their compound nodes. It is written during a rebuild and
     * read when alert status changes.
     */
    private Map<ILocationMapModelEntity, TSEObject> fModelToDiagramMap = 
                    new HashMap<ILocationMapModelEntity, TSEObject>();
    // a map to keep track of unique backend families
    private Map<String, TSENode> fBackendFamilyMap;
    protected static final String kCompoundNodeType_Agent = "CompoundNodeType_Agent";
    protected static final String kCompoundNodeType_VirtualHost = "CompoundNodeType_VirtualHost";
    protected static final String kCompoundNodeType_PhysicalHost = "CompoundNodeType_PhysicalHost";
    protected static final String kCompoundNodeType_Host = "CompoundNodeType_Host";
    /**
     * Eight spaces appended to each line of a compound node tag.
     */
    protected static final String kCompoundNodeTagPad = "        ";
    private Object fLock = new Object();
    /**
     * Null until displayItem stores the historical range used by the resource queries.
     */
    private HistoricalQueryRange fRange;
    // whether the map is showing the disabled view
    private boolean fDisabled = false;
    
    private JLayeredPane fLayeredPane;
    private JPanel fBannerControlPanel;
    private boolean fIsTimeoutBannerDisplayed;
    private boolean fIsDisconnectBannerDisplayed;
    private MetricDataQueryBuilder fQueryBuilder;
    private MetricDataQueryExecutor fQueryExecutor;
    private JLabel fBannerMessageLabel;

	/**
	 *  Constructor for the LocMapMapPanel
	 *
	 *@param  controller  Controller of the location map
	 *@param  helper  Helper for the TypeViewer
	 */
	public LocMapMapPanel( LocMapController controller, TypeViewerHelper helper) {
		
		super();
		fImageBroker = helper.getGenericServices().IGenericServices_getImageBroker();
		this.fNodeBuilders = NodeBuilderManager.getInstance(fImageBroker);
		this.fConnectorBuilders = ConnectorBuilderManager.getInstance(fImageBroker);
		this.fEdgeBuilders = EdgeBuilderManager.getInstance(fImageBroker);
		fNodesToAllign = new ArrayList<TSENode>();
		this.fController = controller;
		this.fHelper = helper;
		// helper must be non-null; its feedback channel becomes the log used by the debug calls.
		fLog = fHelper.getFeedback();
		this.setLayout( new BorderLayout() );
		// initialize the Tom Sawyer licensing
		TSLicenseManager.setUserName(System.getProperty("user.name")); 
		// License setup runs before configureGraphManager creates the first graph manager and
		// canvas.
		TSLicenseManager.axSuzszgQomlyiri();

		
		// create the canvas
		configureGraphManager();
		// initLayout builds the layout input from fGraphManager, so configureGraphManager must run
		// first.
		initLayout();

		// add a layered pane for handling the catalyst error/info banner
        fLayeredPane = new JLayeredPane();
        
        // add the canvas to the layered pane
        // the default layer is the main location map display
        fLayeredPane.add(fCanvas, JLayeredPane.DEFAULT_LAYER);
        
        // The banner is added to fLayeredPane and resizes fCanvas, so both must already exist.
        initializeBanner();

		// Mouse input comes from the inner canvas; key input from the layered pane that holds it.
		TSInputEventHelper aInputHelper = new TSInputEventHelper(this);
		for (MouseListener listener : fCanvas.getInnerCanvas().getMouseListeners()) {
			if (listener instanceof TSInputEventHelper) {
				fCanvas.getInnerCanvas().removeMouseListener(listener);
			}
		}
		fCanvas.getInnerCanvas().addMouseListener(aInputHelper);
		fLayeredPane.addKeyListener(aInputHelper);
		
		AccessibilityUtils.setWilyOnFocusBorder(fLayeredPane, fCanvas.getInnerCanvas(), false);
		AccessibilityUtils.setAccessibleName( fLayeredPane, "" );

		fLayeredPane.addFocusListener( new FocusListener(){
			public void focusGained( FocusEvent e ){
				AccessibilityUtils.setAccessibleName(fLayeredPane, 
						"LocationMap.Tomsawyer.Panel.Name");
				
			}
			public void focusLost( FocusEvent e ){
				// Losing focus resets keyboard navigation, so it starts fresh when focus returns.
				aInputHelper.resetKeyNavigation();
			}
		});
		
		this.add(fLayeredPane,BorderLayout.CENTER);
		fToolBarManager = new MapToolBarManager();
		fInteractionPolicyManager = InteractionPolicyManager.getInstance();
		fLayoutPolicyManager = LayoutPolicyManager.getInstance();

		add(fToolBarManager.populateToolBar(this), BorderLayout.NORTH);

		// Policies are applied after the toolbar and policy managers exist. setLayoutPolicy lays
		// out the still empty graph at this point.
		setInteractionPolicy("kDEFAULT_INTERACTION_POLICY");
		setLayoutPolicy("kDEFAULT_LAYOUT_POLICY");
		
		// initialize the Query Builder and the Query Executor
		fQueryBuilder = new MetricDataQueryBuilder(fHelper);
		fQueryExecutor = new MetricDataQueryExecutor(fHelper);
	}
	
	/**
	 * Must run after fLayeredPane and fCanvas exist, because the banner is added to the pane and
	 * the resize listener sets the canvas bounds.
	 */
	private void initializeBanner() {
        
        Icon bannerIcon = fController.getTypeViewerHelper().getGenericServices().IGenericServices_getImageBroker().getImageIcon("DiagramInformationIcon");
        Icon bannerCloseIcon = fController.getTypeViewerHelper().getGenericServices().IGenericServices_getImageBroker().getImageIcon("DiagramBannerCloseIcon");

        fBannerControlPanel = new JPanel();
        fBannerControlPanel.setLayout(new BoxLayout(fBannerControlPanel, BoxLayout.LINE_AXIS));
        fBannerControlPanel.setBorder(new LineBorder(Color.gray, 1));
        fBannerControlPanel.setBackground(KAppMapUserInterfaceConstants.kBannerBackgroundColor);

        fBannerMessageLabel = new JLabel(Messages.getString("LocMapTypeViewer.CatalystNotAvailable")); //$NON-NLS-1$

        AccessibilityUtils.setWilyOnFocusBorder(fBannerMessageLabel);
        JLabel informationIconLabel = new JLabel(bannerIcon);

        JButton closeButton = new JButton();
        closeButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setBannerVisible(false, true);
            }
        });
        closeButton.setIcon(bannerCloseIcon);

        closeButton.getAccessibleContext().setAccessibleName("");

        fBannerControlPanel.add(Box.createRigidArea(new Dimension(5, 5)));
        fBannerControlPanel.add(informationIconLabel);
        fBannerControlPanel.add(Box.createRigidArea(new Dimension(10, 5)));
        fBannerControlPanel.add(fBannerMessageLabel);
        fBannerControlPanel.add(Box.createHorizontalGlue());
        fBannerControlPanel.add(closeButton);
        fBannerControlPanel.add(Box.createRigidArea(new Dimension(5, 5)));
        
        // the banner will appear over (modal layer) the other components
        fLayeredPane.add(fBannerControlPanel, JLayeredPane.MODAL_LAYER);
        fBannerControlPanel.setVisible(false);
        
        // JLayeredPane has no layout manager by default, so both children are sized here on every
        // resize. Without this they would keep a zero size.
        fLayeredPane.addComponentListener(new ComponentAdapter() {
            
            /*
             * Override ComponentAdapter.componentResized() to adjust the size of the banner to
             * 100 % of the available real estate.
             * Simultaneously, adjust the size of the canvas (below the banner) to reflect this
             * change in available real estate.
             */
            public void componentResized(ComponentEvent e) {
                if (e.getComponent().equals(fLayeredPane)) {
                    Rectangle bounds = fLayeredPane.getBounds();
                    // The canvas fills the whole pane, and the banner is a 32-pixel strip drawn
                    // over its top edge rather than pushing it down.
                    fBannerControlPanel.setBounds(0, 0, (int)bounds.getWidth(), 32);
                    fCanvas.setBounds(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
                    fLayeredPane.revalidate();
                }
            }
        });

        fIsTimeoutBannerDisplayed = false;
        fIsDisconnectBannerDisplayed = false;
	}
	
	/**
	 * May be called from any thread; all Swing changes run later on the event dispatch thread.
	 * timeoutBanner chooses the message only when showing. Hiding leaves the label text as it was.
	 */
	public void setBannerVisible(final boolean isBannerVisible, final boolean timeoutBanner) {
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	if( isBannerVisible ){
	                if (timeoutBanner) { // timed out
	                    
	                    fBannerMessageLabel.setText(Messages.getString("LocMapTypeViewer.CatalystTimedOut")); //$NON-NLS-1$
	                }
	                else { // disconnected
	                    
	                    fBannerMessageLabel.setText(Messages.getString("LocMapTypeViewer.CatalystNotAvailable")); //$NON-NLS-1$
	                }
            	}
                
                fBannerControlPanel.setVisible(isBannerVisible);
            }
        });
    }
	
	/**
	 *  Returns the graph manager
	 *
	 *@return    The graphManager value
	 */
	protected TSEGraphManager getGraphManager(){
		return fGraphManager;
	}

	/**
	 * Returns the Controller
	 *
	 *@return    The controller value
	 */
	public LocMapController getController(){
		return fController;
	}

	/**
	 *  Displays an item in the Map.
	 *
	 *@param  context  Location of the item
	 *@param  item     Item to be displayed
	 */
	public void displayItem( LocMapContext context, IThornhillItem item ){
		fLog.debug(Messages.getString("LocMapMapPanel.DebugDisplayItem",
				item));
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#setMapContext(com.tomsawyer.graphicaldrawing.TSEObject)
	 */
	public void setMapContext( TSEObject context ){
	}

	/**
	 *  Adds an item's representation to the map.
	 *
	 *@param  item  To be added to the map
	 */
	public void addComponent( IThornhillItem item ){
		fLog.debug(Messages.getString("LocMapMapPanel.DebugAddComponent",
				item));
	}

	/**
	 *  Removes an item's representation to the map.
	 *
	 *@param  item  Item to be removed from the map
	 */
	public void removeComponent(IThornhillItem item){
		fLog.debug(Messages.getString("LocMapMapPanel.DebugRemoveComponent",
				item));
	}

	/**
	 *  Sets the AccessibleName property.
	 *
	 *@param  theName  the name.
	 */
	public void changeAccessibleName( String theName ){
		AccessibilityUtils.changeAccessibleName( this, theName );
	}
	
	/**
	 *  Callback for a DataModel changed event.
	 *
	 *@param  event  Event fired by the Datamodel indicating its change.
	 */
	public void dataModelChanged( LocMapDataModelEvent event ){
	    // In a historical range every event, banner events included, is replaced by the disabled
	    // view.
	    if (!this.fController.isRangeHistorical()) {
	        switch (event.getEventType()) {
	            case MODEL:
    	            updateDiagramASync();
    	            break;
	            case INFRASTRUCTURE:
    	            updateCatalystStatusASync();
    	            break;
	            case CATALYST_CLOSED:
    	            setBannerVisible(true, false);
    	            break;
	            case CATALYST_RETURN_TO_ACTIVE:
	                // Hiding ignores the second argument.
	                setBannerVisible(false, true);
	                break;
                case CATALYST_TIMEOUT:
    	            setBannerVisible(true, true);
    	            break;
	            default:
    	            fLog.debug(String.format("Debug: Ignoring unknown Data Model Event %s",
    	            			event.getEventType()));
    	    }
	    } else {
	        this.prepareDisabledViewASync();
	    }
	    
	    // The whole data model is logged after every event.
	    fLog.debug( fController.getDataModel().toString() ); 
	}
	
	 /**
     * Updates the status of Catalyst alerts for the application map.
     */ 
    private void updateCatalystStatusASync() {
            
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                // The range may have turned historical after this task was queued, so it is
                // checked again on the event thread.
                if (fController.isRangeHistorical()) {
                    prepareDisabledViewASync(); 
                    return;
                }
                // Only node attributes change here, so events are off and the graph is redrawn
                // once without a new layout.
                fGraphManager.getEventManager().setFireEvents(false);
                for (Host host : fController.getDataModel().getHosts()) {
                    TSEObject hostNode;
                    int aStatus;
                    // Virtual hosts that have a parent are updated through their physical host
                    // below, so they are skipped at the top level.
                    if (host instanceof VirtualHost && ((VirtualHost)host).getParent() != null) {
                        continue;
                    } else if (fController.getDataModel().isPhysicalHost(host.getName())) {
                        // update the virtual nodes
                        VirtualHost[] vHosts = ((PhysicalHost)host).getVirtualHosts();
                        if (vHosts.length > 0) {
                            for (VirtualHost vHost : vHosts) {
                                hostNode = fModelToDiagramMap.get(vHost);
                                // Model entities with no node in the current diagram are skipped.
                                if (hostNode != null) {
                                	
                                    aStatus = processHostAlerts(vHost);
                                    ((TSAttributedObject)hostNode).setAttribute("CatalystStatus", aStatus);
                                    
                                }
                            }
                        }
                    }
                    // update the physical and lone-agent node
                    hostNode = fModelToDiagramMap.get(host);
                    if (hostNode != null) {
                    	
                        aStatus = processHostAlerts(host);
                        ((TSAttributedObject)hostNode).setAttribute("CatalystStatus", aStatus);
                        
                    }
                }
                fGraphManager.getEventManager().setFireEvents(true);
                fCanvas.drawGraph();
                fCanvas.fastRepaint();
            }
        });
    }
    
    //Returns a worst-alert-severity
    private int processHostAlerts(Host aHost) {
    	// An unknown host status overrides any alerts the host carries.
    	if( aHost.isStatusUnknown()  )
    		return KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Unknown;
    	
    	// Statuses are compared with >, so the status constants must rise with severity for this
    	// to return the worst alert. A host with no alerts gets None.
    	int worstAlert = KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None;
    	for (Alert alert : aHost.getAlerts()) {
    		
    		int anAlertStatus = KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None;
    		
    		// Each alert must carry a non-null severity, because it is compared with equals.
    		String alertSeverity = alert.getSeverity();
    		if( alertSeverity.equals( Alert.AlertSeverity.UNKNOWN.getSeverity() ) )
    			continue; // unknown alerts do not raise the status
    		
    		if( alertSeverity.equals( Alert.AlertSeverity.CRITICAL.getSeverity() ) )
				anAlertStatus =  KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Critical;
			else if( alertSeverity.equals( Alert.AlertSeverity.FATAL.getSeverity() ) )
				anAlertStatus = KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Fatal;
			else if( alertSeverity.equals( Alert.AlertSeverity.INFORMATIONAL.getSeverity() ) )
				anAlertStatus =  KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Info;
			else if( alertSeverity.equals( Alert.AlertSeverity.MAJOR.getSeverity() ) )
				anAlertStatus =  KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Major;
			else if( alertSeverity.equals( Alert.AlertSeverity.MINOR.getSeverity() ) )
				anAlertStatus =  KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Minor;
			else if( alertSeverity.equals( Alert.AlertSeverity.NORMAL.getSeverity() ) )
				anAlertStatus =  KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Normal;
			else{
				 // A severity not listed above counts as None and never raises the status.
				 fHelper.getFeedback().debug("");
		    	 anAlertStatus = KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None;
		    }
    		if( anAlertStatus > worstAlert )
    			worstAlert = anAlertStatus;
    	}
    	return worstAlert;
	}

    /**
     * Updates the Appmap and paints it on the Canvas.
     */
    private void updateDiagramASync(){

        SwingUtilities.invokeLater(new Runnable(){

            public void run(){
                // Graph events stay off during the whole rebuild and the global layout, and are
                // turned back on only after batchGlobalLayout.
                fGraphManager.getEventManager().setFireEvents(false);
                fToolBarManager.setEnableMapInteractions( true );
                long startTime = System.currentTimeMillis();
                getModuleFeedbackChannel().debug("Starting to build the location map...");
                TSEGraph mainGraph = (TSEGraph)fGraphManager.getMainDisplayGraph();
                mainGraph.emptyTopology();

                // Prefixes are cleared before the rebuild so the alert manager holds only the
                // prefixes processAgent registers for this model. Alert notification starts again
                // at the end, once all of them are in.
                fController.getLocationAlertManager().clearPrefixes();
                // Resource alert statuses are cleared once per rebuild, before the agents' queries
                // start, so every agent's results are kept.
                fController.getResourceAlertStatusMap().clear();

                for(Host host : fController.getDataModel().getHosts()){
                    TSENode hostNode;
                    TSEGraph hostGraph;
                    boolean isOrphanVirtualHost = false;

                    // ignore virtual children
                    if(host instanceof VirtualHost && ((VirtualHost)host).getParent() != null)
                        continue;
                    // if there is no parent, make sure the virtual host
                    // gets its own node in its own parent node
                    else if(host instanceof VirtualHost)
                        isOrphanVirtualHost = true;

                    // fModelToDiagramMap is filled only for hosts and virtual hosts;
                    // updateCatalystStatusASync finds their nodes through it.
                    hostNode = (TSENode)mainGraph.addNode();
                    fModelToDiagramMap.put(host, hostNode);
                    hostGraph = (TSEGraph)fGraphManager.addGraph();
                    hostNode.setChildGraph(hostGraph);
                    if( isOrphanVirtualHost ){
                    	configureCompoundNodeTag(hostNode, host.getName(), LocMapMapPanel.kCompoundNodeType_VirtualHost);
                    	configureNodeAsVirtualHost(hostNode);
                    }
                    else{
                    	configureCompoundNodeTag(hostNode, host.getName(), LocMapMapPanel.kCompoundNodeType_Host);
                    }

                    hostNode.setUserObject( host );

                    if( fController.getDataModel().isPhysicalHost(host.getName())  ){

                    	// The host tag set above is replaced with the physical-host tag.
                    	configureCompoundNodeTag(hostNode, host.getName(), LocMapMapPanel.kCompoundNodeType_PhysicalHost);

                        configureNodeAsPhysicalHost(hostNode);

                        VirtualHost[] vHosts = ((PhysicalHost)host).getVirtualHosts();
                        if(vHosts.length > 0){
                            for(VirtualHost vHost : vHosts){
                                TSENode vNode = (TSENode)hostGraph.addNode();
                                fModelToDiagramMap.put(vHost, vNode);
                                TSEGraph vGraph = (TSEGraph)fGraphManager.addGraph();
                                vNode.setChildGraph(vGraph);

                                configureCompoundNodeTag(vNode, vHost.getName(), LocMapMapPanel.kCompoundNodeType_VirtualHost);

                                vNode.setUserObject(vHost);

                                configureNodeAsVirtualHost(vNode);

                                int aStatus = processHostAlerts(vHost);
                                vNode.setAttribute("CatalystStatus", aStatus);

                                // force the host to autosize
                                TSENestingManager.expand(vNode);

                                // force the backgroundImage to be retrieved
                                this.configureAsBackendGraph(
                                                             (TSEGraph)vNode.getChildGraph(),
                                                             false, false);

                                //determine a clamping policy for agents contained in this vNode
                                Agent[] agents = vHost.getAgents();
                                // Agents of each virtual host and the agents directly under the
                                // physical host get separate clamps, each computed from its own
                                // array.
                                int agentClamp = getPerAgentClamp(agents);
                                for(Agent agent : agents){
                                	processAgent( vGraph, agent, agentClamp );
                                }
                            } // foreach VHost
                        } // If the Physical host has VHosts
                        // process the "direct" agents
                        Agent[] agents = host.getAgents();
                        int agentClamp = getPerAgentClamp( agents );
                        for(Agent agent : host.getAgents()){
                        	processAgent( hostGraph, agent, agentClamp );
                        }
                    }
                    // It's not a physical host
                    else{
                    	Agent[] agents = host.getAgents();
                        int agentClamp = getPerAgentClamp( agents );
                    	configureNodeAsHost(hostNode);
                        for(Agent agent : host.getAgents()){
                            processAgent( hostGraph, agent, agentClamp );
                        }
                    }

                    // force the host to autosize
                    TSENestingManager.expand(hostNode);

                    // force the backgroundImage to be retrieved
                    configureAsBackendGraph( (TSEGraph)hostNode.getChildGraph(), false, false );

                    int aStatus = processHostAlerts(host);
                    hostNode.setAttribute("CatalystStatus", aStatus);
                } // foreach host

                // With no hosts the disabled view is queued. It runs after this task ends, so
                // layout and the alert start still run on the empty graph first.
                if(mainGraph.nodes().size() == 0)
                    prepareDisabledViewASync();

                batchGlobalLayout();
                fGraphManager.getEventManager().setFireEvents( true );
                fCanvas.fitInCanvas( true );
                long endTime = System.currentTimeMillis();
                // Integer division: a build of 1999 ms is reported as 1 second.
                getModuleFeedbackChannel().debug("Location map built in " + ((endTime - startTime)/1000) + " seconds.");

                //start up the alerting thread now that it's safe to go

                fController.getLocationAlertManager().startLocationAlertNotification();
            }
            
            /*
             * Assess the per-agent policy for agent clamping.
             * 
             * If there are no visible agents, no clamp applies and all
             * frontends (if any) are shown.
             * Otherwise the per-agent clamp is the map clamp divided by
             * the number of *visible* agents.
             */             
            private int getPerAgentClamp( Agent[] agents ){
                int numberOfVisibleAgents = 0;
                for( int i=0; i < agents.length; i++ ){
                    if( fController.isAgentVisible( agents[i] ) )
                        numberOfVisibleAgents++;
                }
                
                // If there are no visible agents, show all the frontends.
                int agentClamp = Integer.MAX_VALUE;
                
                if( numberOfVisibleAgents > 0 ){
                    // Integer division: with a map clamp of 100 and 3 visible agents each agent
                    // may show 33 components, 99 in all. With no visible agents the clamp stays at
                    // Integer.MAX_VALUE and nothing is cut.
                    agentClamp = fController.getMapClamp() / numberOfVisibleAgents;
                }
                
                return agentClamp;
            }

            // Builds a two-line tag: type label plus pad, a newline, then the name plus pad. With
            // a type label "Agent" and name "a1" the tag is "Agent", eight spaces, a newline,
            // "a1", eight spaces. An unknown node type gives only the name line.
            private void configureCompoundNodeTag(TSENode compoundNode, String label, String nodeType) {
				
            	String tagString = "";
            	
            	if( nodeType.equals( kCompoundNodeType_Agent ) )
            		tagString += ( Messages.getString("LocMapMapPanel.Agent") + kCompoundNodeTagPad + "\n" );
            	else if( nodeType.equals( kCompoundNodeType_VirtualHost ) )
            		tagString += ( Messages.getString("LocMapMapPanel.VirtualHost") + kCompoundNodeTagPad + "\n" );
            	else if( nodeType.equals( kCompoundNodeType_PhysicalHost ) )
            		tagString += ( Messages.getString("LocMapMapPanel.PhysicalHost") + kCompoundNodeTagPad + "\n" );
            	else if( nodeType.equals( kCompoundNodeType_Host ) )
            		tagString += ( Messages.getString("LocMapMapPanel.Host") + kCompoundNodeTagPad + "\n" );
            	
            	tagString += ( label + kCompoundNodeTagPad );
            	
            	compoundNode.setTag(tagString);
            	
			}

			/**
             * Translate a Deployment Domain <code>Agent</code> object into
             * map nodes.
             *
             *@param  hostGraph  The <code>TSEGraph</code> to which this <code>Agent</code> is contained within.
             *@param  agent      The <code>Agent</code> itself.
             *@param  agentClamp The maximum number of components shown for this agent.
             */
            private void processAgent( TSEGraph hostGraph, Agent agent, int agentClamp ){
				
                // Don't show this one.
                if( !fController.isAgentVisible( agent )  )
                	return;
                
                // The resource query starts for every visible agent before its node exists, even
                // if the node is later removed for having no content.
                startAgentResourcesQuery(agent);

                // Families are shared only by the frontends of one agent. The map is replaced for
                // every agent, so a family node never receives backends from another agent's
                // graph.
                fBackendFamilyMap = new HashMap<String, TSENode>();

                TSENode agentNode = (TSENode)hostGraph.addNode();
                TSEGraph agentGraph = (TSEGraph)fGraphManager.addGraph();
                agentNode.setChildGraph(agentGraph);
                agentNode.setTag(agent.getName());
                agentNode.setUserObject(agent);

                // This replaces the plain name tag set just above with the two-line type-and-name
                // tag.
                configureCompoundNodeTag(agentNode, agent.getName(), kCompoundNodeType_Agent);

                // force the agent to autosize
                TSENestingManager.expand(agentNode);

                // configureNode inside this call clears Message, so every message on the agent
                // node must be set after it.
                configureNodeAsAgent(agentNode);

                List<TSENode> frontendNodes = new ArrayList<TSENode>();
                
                Set<DelayedBackendJob> delayedBackends = new HashSet<DelayedBackendJob>();
                Set<DelayedBackendJob> delayedBackendsToHide = new HashSet<DelayedBackendJob>();
                
                // This is the child graph set just above, seen through its base type; emptying it
                // also empties agentGraph.
                TSGraph childGraph = agentNode.getChildGraph();
                configureAsBackendGraph( (TSEGraph)childGraph, false, true );
                
                // invisibleFrontends counts both frontends the controller hides and visible ones
                // cut by the clamp.
                int invisibleFrontends = 0;
                int visibleFrontends = 0;
                int totalNumberOfBackends = 0;
                boolean isFrontendsClamped = false;
                
                /* For each frontend in the agent being processed
                 * Determine whether it's visible. If it is,  
                 * check whether we need to clamp or not.
                 * 
                 * If we don't, then Create a new frontend node and add 
                 * it to the list of frontend nodes we'll eventually align.
                 */

                for( Frontend frontend : agent.getFrontends() ){
					
                    // Is this frontend visible at all?                	
                    if( fController.isFrontendVisible( frontend ) ){

                        // Backends are counted for every visible frontend, whether it is drawn or
                        // cut by the clamp, so a clamped frontend still counts against the backend
                        // test below.
                        totalNumberOfBackends += frontend.getBackends().length;
                    	
                        Set<TSENode> backendNodes = new HashSet<TSENode>();
                        Set<Backend> delayedFamilyMembers = new HashSet<Backend>();
                        
                        // Only draw frontends while under the clamp.
                        if( visibleFrontends < agentClamp ){
                            // Frontend nodes are added while fewer than agentClamp are drawn. With
                            // agentClamp 3, a fourth visible frontend is counted but not drawn.
                            TSENode frontendNode = (TSENode)agentGraph.addNode();
                            frontendNode.setTag(frontend.getName());
                            frontendNodes.add(frontendNode);                        
                            frontendNode.setUserObject(frontend);                            
                            // configureNodeAsFrontend reads the user object for highlighting and
                            // aging, so it must come after setUserObject.
                            configureNodeAsFrontend( frontendNode );
                            
                            visibleFrontends++;
                            
                            // Backends are not built yet, because whether they fit is known only
                            // once every frontend has been counted.
                            delayedBackends.add( new DelayedBackendJob( agentGraph, frontend, frontendNode ) );
                        }
                        // Clamped frontends still need to be counted.  
                        else{
                        	isFrontendsClamped = true;
                        	invisibleFrontends++;
                        }
                    }
                    else{
                    	invisibleFrontends++;
                    	
                        // A hidden frontend gets a job with no node. It only supplies the frontend
                        // for metric prefixes and never reaches processBackends.
                        delayedBackendsToHide.add( new DelayedBackendJob( agentGraph, frontend, null ) );

                    }
                }
                
                // The last check to pass is whether adding backends into the 
                // graph would bust the clamp.  Only in this instance will
                // there ever be an attempt to add backends.
                if( visibleFrontends + totalNumberOfBackends <= agentClamp ){
                    
                    // Now that we've determined that we can draw the backends
                    // in full, we'll start putting them in the graph and at the
                    // same time we'll record them on the alert manager.
                    for( DelayedBackendJob delayedBackendJob : delayedBackends ){
                    	// Backends are built only when the drawn frontends plus every counted
                    	// backend fit the clamp. With agentClamp 33, 10 frontends and 20 backends
                    	// give 30, so all backends are drawn. With 10 frontends and 30 backends
                    	// the total is 40, so no backends are drawn and only the frontend nodes
                    	// stay.
                    	processBackends( delayedBackendJob );                    	                                                
                        fController.getLocationAlertManager().addMetricPrefixForFrontend(delayedBackendJob.getFrontend());
                        for(Backend backend : delayedBackendJob.getFrontend().getBackends()){
                        	fController.getLocationAlertManager().addMetricPrefixForBackend(backend);
                        }
                    }
                    
                    // same thing, but for all the frontends we're _not_ showing,
                    // we'll only record metric prefixes for them and their backends.
                    
                    if( (visibleFrontends + invisibleFrontends + totalNumberOfBackends) < agentClamp ){
	                    // Prefixes for frontends that are not drawn are recorded only under a
	                    // stricter test that also counts those frontends. With agentClamp 33, 10
	                    // visible frontends, 2 others and 20 backends the total is 32 < 33, so
	                    // they are recorded. With 21 backends the total reaches 33 and they are
	                    // not.
	                    for( DelayedBackendJob invisibleBackendJob : delayedBackendsToHide ){
	                        fController.getLocationAlertManager().addMetricPrefixForFrontend(invisibleBackendJob.getFrontend());
	                        for( Backend backend : invisibleBackendJob.getFrontend().getBackends() ){
	                        	fController.getLocationAlertManager().addMetricPrefixForBackend(backend);
	                        }
	                    }
                    }
                    
                    //assign alignment constraint:
                    setAlignmentConstraint( agentGraph, frontendNodes );
                }// End, only draw backends if we're small enough
                else{
	                // Only the backends are hidden here. The frontend nodes already added stay,
	                // and the agent shows how many called backends were left out.
	                if( !isFrontendsClamped ){ //Then we clamped, but the FEs fit in the map.
	                    String message = Messages.getString( "LocMapMapPanel.HiddenCalledBackends", totalNumberOfBackends );
	                    agentNode.setAttribute( "Message", message );
	                    agentNode.setAttribute( "Expanded_Message_Text_Color", DefaultGraphLookAndFeel.kAgentMessageClampHitColor );
	                }
	                else if( isFrontendsClamped ){ //frontends were clamped this pass
	                	// Frontends were cut by the clamp, so the partial set is dropped and the
	                	// agent graph keeps a single placeholder node whose tag gives the agent's
	                	// full frontend count, drawn or not. Because that node remains, the agent
	                	// is not removed for being empty further down.
	                	childGraph.emptyTopology();
	                    String message = Messages.getString( "LocMapMapPanel.HiddenFrontendGroups", 
	                    			invisibleFrontends + visibleFrontends
	                    				 );
	                    // The builder is swapped only for this node and restored straight after,
	                    // so later nodes use the normal builder again.
	                    TSNodeBuilder oldNodeBuilder = fGraphManager.getNodeBuilder();
	            		fGraphManager.setNodeBuilder( fNodeBuilders.getBuilder("kPlaceHolderNode") );
	                    TSENode node = (TSENode)childGraph.addNode();
	                    node.setTag( message );
	
	                    node.setAttribute( "Background_Color", DefaultGraphLookAndFeel.kAgentBackgroundColor );
	                    fGraphManager.setNodeBuilder( oldNodeBuilder );
	                }
                }
                
                // Some frontends were hidden without the clamp being hit.
                if( invisibleFrontends > 0 && ! isFrontendsClamped ){
                    // This runs after the branch above, so when both apply it replaces the
                    // hidden-called-backends message with this one.
                    String message = Messages.getString("LocMapMapPanel.HiddenMapComponents",invisibleFrontends);
                    agentNode.setAttribute("Message", message);
                }
                // If the agent is still empty, which is to say, all its FEs, etc were hidden, then we may as well
                // not include it for lack of content.
                if( agentGraph.nodes().size() == 0 )
                	hostGraph.remove( agentNode );
                
            }
			
			/**
			 * This method is to be run in in order to process the actual
			 * backends that were found above.
			 * 
			 * @param delayedBackendJob
			 */
			private void processBackends( DelayedBackendJob delayedBackendJob  ){            		
				 // declare sets to hold onto backends                                
                Set<TSENode> backendNodes = new HashSet<TSENode>();
                // These maps live for one call, that is one frontend. Two frontends calling the
                // same group backend each get their own group node, while families are shared
                // through fBackendFamilyMap.
                Map<String, TSENode> backendNodeMap = new HashMap<String, TSENode>();
                // a map to keep track of unique backends groups;  keyed by original backend name
                Map<String, TSENode> backendGroupMap = new HashMap<String, TSENode>();
                //a map from frontends to any webservices aggregates they created;
                Map<TSENode, TSENode> frontendToWebserviceAggregateMap = new HashMap<TSENode, TSENode>();
                //a map from frontends to any ejb aggregates they created;
                Map<TSENode, TSENode> frontendToEJBAggregateMap = new HashMap<TSENode, TSENode>();
                Set<Backend> delayedFamilyMembers = new HashSet<Backend>();
                
                Frontend frontend = delayedBackendJob.getFrontend();
                
                for(Backend backend : frontend.getBackends()){
                    String backendName = backend.getName();
                    TSENode backendNode = null;
                    
                    // Special case: Web Services and EJB
                    if(backendName.equals("EJB") 
                    		|| backendName.equals("WebServices")){

                        // create the family node if necessary
                        TSENode backendFamilyNode = fBackendFamilyMap.get(backendName);
                        // The EJB or WebServices family node is created once per agent; later
                        // frontends of the same agent reuse it.
                        if(backendFamilyNode == null){ 
                            backendFamilyNode = (TSENode)delayedBackendJob.getAgentGraph().addNode();

                            // force the backendFamily to autosize
                            TSENestingManager.expand(backendFamilyNode);

                            // force the backgroundImage to be retrieved
                            configureAsBackendFamilyGraph((TSEGraph)backendFamilyNode.getChildGraph());

                            fBackendFamilyMap.put(backendName, backendFamilyNode);
                            backendGroupMap.put(backendName, backendFamilyNode);
                            backendFamilyNode.setTag(backendName);
                            configureNodeAsBackendFamily(backendFamilyNode);
                            setHierarchicalOptions( (TSEGraph)backendFamilyNode.getChildGraph() );
                        }
                        // create the parent webservices aggregate node and graph;
                        // the backends calling the WS will be transfered into this node
                        // by running a group transfer command later (see below)
                        if( backend.isAggregateWebservicesBackend() ){
                                                                            
                            // Aggregates are keyed by frontend node, so a second aggregate of the
                            // same kind for one frontend replaces the first in the map and only
                            // the last one receives transfers.
                            TSEGraph familyGraph = (TSEGraph)backendFamilyNode.getChildGraph();
                            TSENode aggregateWebservicesNode = (TSENode)familyGraph.addNode();
                            aggregateWebservicesNode.setUserObject(backend);
                            TSENestingManager.expand(aggregateWebservicesNode);
                            configureAsAggregateGraph( (TSEGraph)aggregateWebservicesNode.getChildGraph() );
                            aggregateWebservicesNode.setTooltipText( backendName );
                            frontendToWebserviceAggregateMap.put( delayedBackendJob.getFrontendNode(), aggregateWebservicesNode );
                            
                        }
                        // create the parent EJB aggregate node and graph;
                        // the backends calling the EJB will be transfered into this node
                        // by running a group transfer command later (see below)
                        if( backend.isAggregateEJBBackend() ){

                            TSEGraph familyGraph = (TSEGraph)backendFamilyNode.getChildGraph();
                            // create the aggregate node and graph 
                            TSENode aggregateEJBNode = (TSENode)familyGraph.addNode();
                            aggregateEJBNode.setUserObject(backend);
                            TSENestingManager.expand(aggregateEJBNode);
                            configureAsAggregateGraph( (TSEGraph)aggregateEJBNode.getChildGraph() );
                            frontendToEJBAggregateMap.put( delayedBackendJob.getFrontendNode(), aggregateEJBNode );
                        }
                    }
                    else{
                    	
                        String backendFamilyName = backend.getBackendFamilyName();
                        // is this one of "our" backends?
                        if(!backendFamilyName.equals("NO_FAMILY_BACKEND_NAME")){

                            // A family backend goes straight into an existing family node. If this
                            // agent has no such family yet, it waits in delayedFamilyMembers until
                            // every backend of this frontend has been placed.
                            TSENode backendFamilyNode = fBackendFamilyMap.get(backendFamilyName);
                            backendNode = backendNodeMap.get(backendName);
                            // backend family exists
                            if(backendFamilyNode != null){
                            	//Here is where we're putting the backend.
                            	backendNode = configureNodeAsBackend( (TSEGraph)backendFamilyNode.getChildGraph(), backend );
                                backendNode.setUserObject(backend);
                                
                                // applyBackendAgingAttributes reads the user object, so it runs
                                // after setUserObject.
                                applyBackendAgingAttributes( backendNode );
								
                                backendNode.setTooltipText(backendName);
                                backendNodes.add(backendNode);
                                
                                if(fController.isBackendHighlighted(backend)){
                                    backendNode.setAttribute("Highlighted", true);
                                    backendNode.setAttribute("Show_Shadow", true);
                                }
                            }
                            else{
                                // the parent does not exist yet - stick the orphaned backend in a queue
                                // to be processed when the parent family is created later
                                delayedFamilyMembers.add(backend);
                            }
                        }
                        else{
                            // it's a non-family member, and those backends are contained
                            // within a parent group node
                            TSENode backendGroupNode = backendGroupMap.get(backendName);
                            // A group is created on the first backend of that name for this
                            // frontend; later ones with the same name reuse it.
                            if(backendGroupNode == null){
                                backendGroupNode = (TSENode)delayedBackendJob.getAgentGraph().addNode();

                                // force the backendGroup to autosize
                                TSENestingManager.expand(backendGroupNode);

                                // force the backgroundImage to be retrieved
                                configureAsBackendGraph((TSEGraph)backendGroupNode.getChildGraph(), true, false);

                                // add the group node to the map so when we add the backends to it
                                // later, we won't need to create it again
                                backendGroupMap.put(backendName, backendGroupNode);

                                backendGroupNode.setTag(backendName);
                                backendGroupNode.setUserObject(backend);
                                backendNodeMap.put(backendName, backendGroupNode);
                                configureNodeAsBackendGroup(backendGroupNode);
                                // promptly configure the layout options for this internal backendGroup parent
                                // node's graph
    			                setHierarchicalOptions( (TSEGraph)backendGroupNode.getChildGraph() );
                            }

                            //at this point, we can just grab the group from the map.  Even if it doesn't exist,
                            //it was just put in there, and now it needn't be recreated. 
                            TSGraph backendGroupGraph = backendGroupNode.getChildGraph();

                            //Here is where we're putting the backend.
                            backendNode = configureNodeAsBackend( (TSEGraph)backendGroupGraph, backend );
                            
                            // add uncolorized tooltips to all backend nodes so user can read ones with
                            // long names, even still.
                            backendNode.setTooltipText(backendName);
                            backendNode.setUserObject(backend);
                            // add the node to the map so we can find the node for an edge and highlight it
                            backendNodeMap.put(backendName, backendNode);
                        }
                    } // !EJB and !WS

                    // create the edge between the frontend and this backend
                    TSEEdge calledBackendEdge = (TSEEdge)fGraphManager.addEdge(delayedBackendJob.getFrontendNode(), backendNode);
                    if(calledBackendEdge != null){
                        // we have to check for null because the addEdge method might not add the edge

                        // save the entire Backend on the edge so that we may hook alerting to
                        // it
                        calledBackendEdge.setUserObject(backend);
                        // also save the backend name on the tool tip so the user can
                        // find backend names that aren't currently being alerted on
                        calledBackendEdge.setTooltipText(backend.getName());
                        configureAsCalledBackendEdge(calledBackendEdge, backend);
                        
                        // draw the secondary context if necessary
                        if(fController.isBackendHighlighted(backend)){
                            delayedBackendJob.getFrontendNode().setAttribute("Highlighted", true);
                            calledBackendEdge.setAttribute("Highlighted", true);
                            backendNode.setAttribute("Highlighted", true);

                            // give the edge the highlight color
                            calledBackendEdge.setAttribute("Arrow_Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
                            calledBackendEdge.setAttribute("Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
                            calledBackendEdge.setAttribute("Thickness", 2);
                        }
                    }
                }
                    
                // there might not have been any families available; process the ones that are now available
                for(Backend delayedBackend : delayedFamilyMembers){
                    // A family created later in the loop above is reused. Otherwise a new family
                    // node is added to the agent graph, with the plain backend-graph margins
                    // instead of the family styling.
                    String backendFamilyName = delayedBackend.getBackendFamilyName();
                    TSENode familyNode = fBackendFamilyMap.get(backendFamilyName);
                    if(familyNode == null){ // Create the family in the agent graph.
                        familyNode = (TSENode)delayedBackendJob.getAgentGraph().addNode();
                        familyNode.setTag(backendFamilyName);
                        // Registering the new family lets later frontends of this agent place
                        // their members in it directly.
                        fBackendFamilyMap.put(backendFamilyName, familyNode);
                        // force the backendFamily to autosize
                        TSNestingManager.expand(familyNode);

                        // force the backgroundImage to be retrieved
                        configureAsBackendGraph( (TSEGraph)familyNode.getChildGraph(), false, false );
                    }
                    
                    // Add the backend to the family
                    TSENode delayedNode = configureNodeAsBackend( (TSEGraph)familyNode.getChildGraph(), delayedBackend );
                    delayedNode.setTooltipText(delayedBackend.getName());
                    // add the node to the map so we can find the node for an edge and highlight it
                    backendNodeMap.put(delayedBackend.getName(), delayedNode);

                    // now add an edge between the frontend and the late-arriving backend
                    TSEEdge calledBackendEdge = (TSEEdge)fGraphManager.addEdge(delayedBackendJob.getFrontendNode(), delayedNode);
                    if(calledBackendEdge != null){
                        // we have to check for null because the addEdge method might not add the edge

                        // save the entire Backend on the edge so that we may hook alerting to
                        // it
                        calledBackendEdge.setUserObject(delayedBackend);
                        // Add uncolored tooltip to all edges in case user wants to read them (ones
                        // with long names)
                        calledBackendEdge.setTooltipText(delayedBackend.getName());
                        configureAsCalledBackendEdge(calledBackendEdge, delayedBackend);

                        // draw the secondary context if necessary
                        if(fController.isBackendHighlighted(delayedBackend)){
                            delayedBackendJob.getFrontendNode().setAttribute("Highlighted", true);
                            calledBackendEdge.setAttribute("Highlighted", true);
                            delayedNode.setAttribute("Highlighted", true);

                            // give the edge the highlight color
                            calledBackendEdge.setAttribute("Arrow_Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
                            calledBackendEdge.setAttribute("Color", DefaultGraphLookAndFeel.kPrimaryContextEdgeColor);
                            calledBackendEdge.setAttribute("Thickness", 2);
                        }
                    }
                }
                //do the webservices transfer now
                processWebservices(frontendToWebserviceAggregateMap);
                //do the ejb transfer now
                processEJBs(frontendToEJBAggregateMap);
			}
			
			/**
             * Gives an aged backend node the aged look.
             * @param backendNode
             */
            private void applyBackendAgingAttributes(TSENode backendNode) {
                // Nodes whose user object is null or not aged are left unchanged. This variant
                // always sets the aged web-service icon and leaves any child graph alone.
                ILocationMapModelEntity object = (ILocationMapModelEntity)backendNode.getUserObject();
                if (object != null && object.isAged()) {
                    backendNode.setAttribute("Aged", true);
                    backendNode.setAttribute("Background_Color", DefaultGraphLookAndFeel.kAgedBackgroundColor);
                    backendNode.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor);
                    
                    backendNode.setAttribute("Expanded_Gradient_Color_Enabled", false);
                    backendNode.setAttribute("Expanded_Background_Color", DefaultGraphLookAndFeel.kAgedBackgroundColor);
                    backendNode.setAttribute("Expanded_Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor);
                    backendNode.setAttribute("Image_Path", DefaultGraphLookAndFeel.kAgedWebServiceIcon);
                }
            }
            
            /**
             * Gives an aged node the aged look.
             * @param node
             * @param img the aged icon, or null to keep the current one
             */
            private void applyAgingAttributes(TSENode node, TSEImage img) {
                ILocationMapModelEntity object = (ILocationMapModelEntity)node.getUserObject();
                if (object != null && object.isAged()) {
                    node.setAttribute("Aged", true);
                    node.setAttribute("Background_Color", DefaultGraphLookAndFeel.kAgedBackgroundColor);
                    node.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor);
                    
                    node.setAttribute("Expanded_Background_Color", DefaultGraphLookAndFeel.kAgedBackgroundColor);
                    node.setAttribute("Expanded_Border_Color", DefaultGraphLookAndFeel.kAgedBorderColor);
                    node.setAttribute("Expanded_Gradient_Color_Enabled", false);
                    if (img != null) {
                        node.setAttribute("Image_Path", img);
                    }
                    // give the child graph the aged background color
                    TSEGraph g = (TSEGraph)node.getChildGraph();
                    // Leaf nodes have no child graph; only compound nodes get the aged background.
                    if (g != null) {
                        TSEBackgroundGraphUI ui = (TSEBackgroundGraphUI)g.getGraphUI();
                        ui.setBackgroundColor(DefaultGraphLookAndFeel.kAgedCompoundBackgroundColor);
                    }
                }
            }
            
            //process each Aggregate, adding any webservices called by the frontend parent to the aggregate
            private void processWebservices(Map<TSENode, TSENode> frontendToWSAggregate){
                // This must run after every edge of the frontend exists, because the members are
                // found through its incident edges.
                for( TSENode webserviceCallingFrontend : frontendToWSAggregate.keySet() ){
                    TSENode aggregateWS = frontendToWSAggregate.get( webserviceCallingFrontend );
                    List<TSEEdge> incidentEdges = webserviceCallingFrontend.getAllIncidentEdges(); //the edges from this frontend
                    ArrayList<TSENode> nodeList = new ArrayList<TSENode>();
                    ArrayList<TSEGraph> graphList = new ArrayList<TSEGraph>();
                    for( TSEEdge edge : incidentEdges ){
                        //figure out if this edge is connected to a backend that we want to aggregate
                        TSENode contributingMetricNode = (TSENode)edge.getTargetNode();
                        // Every incident edge's target must carry a Backend user object; otherwise
                        // this cast fails.
                        Backend backendNode = (Backend)contributingMetricNode.getUserObject();
                        if( backendNode.isWebservicesBackend() ){
                            nodeList.add( contributingMetricNode );
                            graphList.add( (TSEGraph)contributingMetricNode.getOwnerGraph() );
                        }
                        
                    }
                    
                    // nodeList and graphList are parallel: each node is moved out of the graph
                    // recorded beside it and into the aggregate's child graph.
                    TSETransferGroupCommand transferCommand = new TSETransferGroupCommand(graphList, nodeList,
                                                                                          null, null, null, null, null, // edges
                                                                                          aggregateWS.getChildGraph(), //targetGraph
                                                                                          new TSConstPoint(0.0, 0.0),
                                                                                          new TSConstPoint(0.0, 0.0));
                    transferCommand.execute();
                    // re-assign alignment constraint;
                    setAlignmentConstraint( (TSEGraph)aggregateWS.getChildGraph(), null);
                }
            }

            //process each Aggregate, adding any EJBs called by the frontend parent to the aggregate
            private void processEJBs(Map<TSENode, TSENode> frontendToWSAggregate){
                // The map holds the EJB aggregates from processBackends, whatever the parameter
                // name says.
                for( TSENode webserviceCallingFrontend : frontendToWSAggregate.keySet() ){
                    TSENode aggregateWS = frontendToWSAggregate.get( webserviceCallingFrontend );
                    List<TSEEdge> incidentEdges = webserviceCallingFrontend.getAllIncidentEdges();
                    ArrayList<TSENode> nodeList = new ArrayList<TSENode>();
                    ArrayList<TSEGraph> graphList = new ArrayList<TSEGraph>();
                    for( TSEEdge edge : incidentEdges ){
                        TSENode contributingMetricNode = (TSENode)edge.getTargetNode();
                        Backend backendNode = (Backend)contributingMetricNode.getUserObject();
                        if( backendNode.isEJBBackend() ){
                            nodeList.add( contributingMetricNode );
                            graphList.add( (TSEGraph)contributingMetricNode.getOwnerGraph() );
                        }
                        
                    }

                    
                    TSETransferGroupCommand transferCommand = new TSETransferGroupCommand(graphList, nodeList,
                                                                                          null, null, null, null, null ,//edges
                                                                                          aggregateWS.getChildGraph(), //target Graph
                                                                                          new TSConstPoint(0.0, 0.0),
                                                                                          new TSConstPoint(0.0, 0.0));
                    transferCommand.execute();
                    
                    //reassign the alignment constraint
                    setAlignmentConstraint( (TSEGraph)aggregateWS.getChildGraph(), null );

                }
                
            }
            
			// The aggregate node's user object must already be set, since highlighting and aging
			// read it from the parent node.
			private void configureAsAggregateGraph(TSEGraph graph){

				// configure the parent node   
				TSENode parentNode = (TSENode)graph.getParent();

				// configureNode resets interaction and message attributes, so the aggregate
				// styling must follow it.
				configureNode( parentNode );

				parentNode.setAttribute("Expanded_Border_Color", DefaultGraphLookAndFeel.kBackendGroupBorderColor);
				parentNode.setAttribute("Background_Color", DefaultGraphLookAndFeel.kApplicationProjectionColor);

				parentNode.setAttribute("Expanded_Gradient_Color_Enabled", true);
				parentNode.setAttribute("Expanded_Gradient_Start_Color", DefaultGraphLookAndFeel.kBackendGroupGradientStartColor);
				parentNode.setAttribute("Expanded_Gradient_Finish_Color", DefaultGraphLookAndFeel.kBackendGroupGradientFinishColor);

				
				parentNode.setAttribute("ExpandIcon",    DefaultGraphLookAndFeel.kAggregateBackendDownDogEarIcon);
				parentNode.setAttribute("CollapseIcon", DefaultGraphLookAndFeel.kAggregateBackendUpDogEarIcon);
				parentNode.setAttribute("IsAggregateBackend", true);
				parentNode.setAttribute("Image_Path", DefaultGraphLookAndFeel.kWebServicesMetricIcon);
				parentNode.setAttribute("Show_Text", false);
				parentNode.setAttribute("Border_Color", DefaultGraphLookAndFeel.kAggregateBackendBorderColor);
				parentNode.setAttribute("IsRound", true);
                
				parentNode.setAttribute( "ExpandAggregateTooltip", Messages.getString("Map.AggregateMetricCompoundNode.ExpandCue.Tooltip") );
				parentNode.setAttribute( "CollapseAggregateTooltip", Messages.getString("Map.AggregateMetricCompoundNode.CollapseCue.Tooltip") );

				if( fController.isAggregateBackendHighlighted( (Backend)parentNode.getUserObject() ) )
					parentNode.setAttribute("Show_Shadow", true);


				TSEBackgroundGraphUI graphUI = (TSEBackgroundGraphUI)graph.getGraphUI();

				// Set the background image for this ui.
				graphUI.setBackgroundImage( DefaultGraphLookAndFeel.kAggregateBackendBackgroundImage );
				graphUI.setBackgroundImageTiled(true);
				graph.getParent().setAttribute("IsAggregateBackend", true);


				graph.getTailor().setBottomMargin(5);
				graph.getTailor().setLeftMargin(10);
				graph.getTailor().setTopMargin(5);
				graph.getTailor().setRightMargin(10);
				applyAgingAttributes(parentNode, null);
			}

            
			private void configureAsCalledBackendEdge(TSEEdge calledBackendEdge, Backend backend){
				calledBackendEdge.setAttribute("IsInteractionEnabled", true);
				calledBackendEdge.setAttribute("IsPermitted", true);
				if (backend.isAged()) {
				    calledBackendEdge.setAttribute("Aged", true);
				}
			}

			private void configureNodeAsFrontend( TSENode node ){
				
				configureNode(node);

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				node.setAttribute( "Border_Color", DefaultGraphLookAndFeel.kApplicationProjectionBorderColor );
				node.setAttribute( "Background_Color", DefaultGraphLookAndFeel.kApplicationProjectionColor );
				node.setAttribute( "Image_Path", DefaultGraphLookAndFeel.kApplicationProjectionIcon );

				if( fController.isFrontendHighlighted((Frontend)node.getUserObject()) ){
					node.setAttribute("Show_Shadow", true);
					fCanvas.selectObject( node, true );
				}
				applyAgingAttributes(node, DefaultGraphLookAndFeel.kAgedApplicationIcon);
			}

			private void configureNodeAsBackendGroup(TSENode node){
				configureNode(node);

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				node.setAttribute( "Expanded_Border_Color", DefaultGraphLookAndFeel.kBackendGroupBorderColor );
				node.setAttribute( "Background_Color", DefaultGraphLookAndFeel.kApplicationProjectionColor );
				node.setAttribute( "Expanded_Gradient_Color_Enabled", true );
				node.setAttribute( "Expanded_Gradient_Start_Color", DefaultGraphLookAndFeel.kBackendGroupGradientStartColor );
				node.setAttribute( "Expanded_Gradient_Finish_Color", DefaultGraphLookAndFeel.kBackendGroupGradientFinishColor );
				applyAgingAttributes(node, null);
			}
			private void configureNodeAsBackendFamily(TSENode node){
				configureNode(node);

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				node.setAttribute( "Expanded_Border_Color", DefaultGraphLookAndFeel.kBackendGroupBorderColor );
				node.setAttribute( "IsBackendGroup", true);
				node.setAttribute( "Expanded_Rounded_Border", false);
				node.setAttribute( "Expanded_Gradient_Color_Enabled", true );
				node.setAttribute( "Expanded_Gradient_Start_Color", DefaultGraphLookAndFeel.kBackendFamilyGradientStartColor );
				node.setAttribute( "Expanded_Gradient_Finish_Color", DefaultGraphLookAndFeel.kBackendFamilyGradientFinishColor );
				applyAgingAttributes(node, null);
			}
			// The node is built with the web-services builder, then the previous builder is put
			// back so later nodes use the usual one.
			private TSENode configureNodeAsBackend(TSEGraph graph, Backend backend){
			    
	            TSEGraphManager graphManager = (TSEGraphManager)graph.getOwnerGraphManager();
	            graphManager.getEventManager().setFireEvents(false);
	            TSNodeBuilder oldNodeBuilder = graphManager.getNodeBuilder();

				graphManager.setNodeBuilder(fNodeBuilders.getBuilder("kWebServicesNode"));
				TSENode node = (TSENode)graph.addNode();
				node.setUserObject(backend);
				graphManager.setNodeBuilder(oldNodeBuilder);
				
				configureNode(node);

				node.setAttribute("Show_Text", false);
				node.setAttribute( "IsPlaceHolder", false );
				node.setAttribute( "Background_Color", DefaultGraphLookAndFeel.kApplicationProjectionBorderColor );
				node.setAttribute( "Image_Path", DefaultGraphLookAndFeel.kCBEIcon );
				node.setShape(TSOvalShape.getInstance());
				// Backends are drawn as 32 by 16 ovals without text; the name is shown only in the
				// tooltip.
				node.setSize(32, 16);
				applyAgingAttributes(node, DefaultGraphLookAndFeel.kAgedWebServiceIcon);
				return node;
				
			}
			// isBackendgroup adds the tiled background and marks the parent node. isAgent only
			// raises the bottom margin to 15; every other margin stays 10.
			private void configureAsBackendGraph(TSEGraph graph, boolean isBackendgroup, boolean isAgent){

				// set the background image on this ui.  
				if(isBackendgroup){
					TSEBackgroundGraphUI graphUI = (TSEBackgroundGraphUI)graph.getGraphUI();

					// Set the background image for this ui.
					graphUI.setBackgroundImage( DefaultGraphLookAndFeel.kBackendGroupBackgroundImage );
					graphUI.setBackgroundImageTiled(true);
					graph.getParent().setAttribute("IsBackendGroup", true);
				}

				if(isAgent)
					graph.getTailor().setBottomMargin(15);
				else
					graph.getTailor().setBottomMargin(10);
				graph.getTailor().setLeftMargin(10);
				graph.getTailor().setTopMargin(10);
				graph.getTailor().setRightMargin(10);
			}
			private void configureAsBackendFamilyGraph(TSEGraph graph){
				TSEBackgroundGraphUI graphUI = (TSEBackgroundGraphUI)graph.getGraphUI();
				graphUI.setBackgroundColor( DefaultGraphLookAndFeel.kBackendFamilyBackgroundColor );
				graph.getTailor().setBottomMargin(10);
				graph.getTailor().setLeftMargin(10);
				graph.getTailor().setTopMargin(10);
				graph.getTailor().setRightMargin(10);
			}
			private void configureNodeAsAgent(TSENode node){
				configureNode( node );

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				// Disable rounded borders
				node.setAttribute( "Expanded_Rounded_Border", false);

				// Set the border color
				node.setAttribute( "Expanded_Border_Color", DefaultGraphLookAndFeel.kAgentColor );
				node.setAttribute( "Expanded_Background_Color", DefaultGraphLookAndFeel.kAgentColor );

				TSEBackgroundGraphUI graphUI = (TSEBackgroundGraphUI)((TSEGraph)node.getChildGraph()).getGraphUI();
				// Set the background color for the agent's graph
				graphUI.setBackgroundColor( DefaultGraphLookAndFeel.kAgentBackgroundColor );

				node.setAttribute( "ShowCompoundNodeType", true);
                
				node.setAttribute( "TypeImagePath", DefaultGraphLookAndFeel.kAgentIcon );
                
                node.setAttribute( "Expanded_Message_Font", "SansSerif-italic-6" );
                node.setAttribute( "Expanded_Message_Text_Color", DefaultGraphLookAndFeel.kAgentMessageColor );
				node.setAttribute( "IsMessageEnabled", true );

				applyAgingAttributes(node, null);
			}

			private void configureNodeAsVirtualHost( TSENode node ){
				configureNode(node);

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				// Disable rounded borders
				node.setAttribute( "Expanded_Rounded_Border", false);

				// Set the border color
				node.setAttribute( "Expanded_Border_Color", DefaultGraphLookAndFeel.kVirtualHostColor );
				node.setAttribute( "Expanded_Background_Color", DefaultGraphLookAndFeel.kVirtualHostColor );

				node.setAttribute("ShowCompoundNodeType", true);
				node.setAttribute("TypeImagePath", DefaultGraphLookAndFeel.kVirtualHostIcon );
				
				applyAgingAttributes(node, null);
			}
			
			private void configureNodeAsPhysicalHost( TSENode node ){
				configureNode(node);

				node.setAttribute( "Expanded_Text_Orientation", new Integer(2) );
				// Disable rounded borders
				node.setAttribute( "Expanded_Rounded_Border", false);

				// Set the border color
				node.setAttribute( "Expanded_Border_Color", DefaultGraphLookAndFeel.kPhysicalHostBorderColor );
				node.setAttribute( "Expanded_Background_Color", DefaultGraphLookAndFeel.kPhysicalHostColor );
				node.setAttribute( "Expanded_Show_Border", true );

				node.setAttribute("ShowCompoundNodeType", true);
				node.setAttribute( "TypeImagePath", DefaultGraphLookAndFeel.kPhysicalHostIcon );
				applyAgingAttributes(node, null);
			}

			// Reuses the virtual-host styling, then swaps in the physical-host type icon.
			private void configureNodeAsHost( TSENode node ){
				configureNodeAsVirtualHost( node );
				node.setAttribute("ShowCompoundNodeType", true);
				node.setAttribute( "TypeImagePath", DefaultGraphLookAndFeel.kPhysicalHostIcon );
				
			}
			
			// Every node styler calls this first. It clears and disables Message, so any message
			// must be set afterwards. Compound nodes also get hierarchical layout options for
			// their child graph here.
			private void configureNode( TSENode node ){
				node.setAttribute("IsInteractionEnabled", true);
                node.setAttribute("IsPermitted", true);
                node.setAttribute("Image_Smoothing", true);
                //Turn off the message
				node.setAttribute("Message", "");
                node.setAttribute("IsMessageEnabled", false);

				//Make sure its in a graph with proper layout:
				node.setAttribute("CanRoll",false);
				node.setAttribute("IsRollable", false);
				if( node.getChildGraph() != null ){
					setHierarchicalOptions( (TSEGraph)node.getChildGraph() );
				}

			}});
	}

    /**
     * Replaces the map with a status message and turns off map interaction.
     */
    public void prepareDisabledViewASync() {
        
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                // Messages are chosen in this order: no selection, initial retrieval in progress,
                // historical range, and otherwise an empty map.
                String message = null;
                if (fController.getSelectedItem() == null) {
                    message = Messages.getString("SummaryAppMapPerspectiveBuilder.UninitializedMap");
                }
                else if (fController.isInitialRetrievalInProgress()) {
                    message = Messages.getString("SummaryAppMapPerspectiveBuilder.RetrievingMap");
                }
                else if (fController.isRangeHistorical()) {
                    message = Messages.getString("LocMapMapPanel.RangeHistorical"); //$NON-NLS-1$
                }
                else {
                	message = Messages.getString("SummaryAppMapPerspectiveBuilder.EmptyMap");
                }
                populateMapWithMessage(message);
                fDisabled = true;
                // turn off drag, click, select tools
                TSToolManager manager = fCanvas.getToolManager();
                // Replaces the select tool so clicks and drags do nothing on the message node.
                NoInteractionTool newTool = new NoInteractionTool();
                TSViewingToolHelper.registerSelectTool(manager, newTool);
                manager.setActiveTool(newTool);

            }});
    }
    
    
    
    /**
     * @param message the message shown in place of the map
     */
    private void populateMapWithMessage(String message) {
        TSEGraphManager mgr = fCanvas.getGraphManager();
        // The caller's firing state is restored afterwards rather than forced on.
        boolean isFiring = mgr.getEventManager().isFiringEvents();
        mgr.getEventManager().setFireEvents(false);
        // This empties the whole graph manager, not only the main display graph.
        mgr.emptyTopology();
        
        TSNodeBuilder oldNodeBuilder = mgr.getNodeBuilder();
        mgr.setNodeBuilder( fNodeBuilders.getBuilder("kPlaceHolderNode") );
        TSENode placeHolderNode = (TSENode)mgr.getMainDisplayGraph().addNode();
        placeHolderNode.setTag(message);
        // disable the toolbar buttons
        if( fToolBarManager != null )
            fToolBarManager.setEnableToolbarInteractions( false );
        mgr.setNodeBuilder( oldNodeBuilder );
        mgr.getEventManager().setFireEvents(isFiring);
        this.fCanvas.fitInCanvas( true );
    }
	/**
	 *  Set the interaction policy that the map's events will be hooked into.
	 *
	 *@param  interactionPolicyName  Name of the interaction policy.
	 */
	public void setInteractionPolicy(String interactionPolicyName){
		fCurrentInteractionPolicy = fInteractionPolicyManager.getInteractionPolicy(interactionPolicyName);
		fCurrentInteractionPolicy.applyPolicy( this );
	}

	/**
	 *  Set the layout policy that will be used for this map.
	 *
	 *@param  layoutPolicyName  Name of the layout policy.
	 */
	public void setLayoutPolicy(String layoutPolicyName){
		//make sure right direction is set...
		List allNodes = this.getCanvas().getGraphManager().getMainDisplayGraph().buildNodes(16);
		String layoutDirection = null;
		// The left-to-right policy maps to Gradient_Direction "0"; every other policy name maps to
		// "1".
		if(layoutPolicyName.equals("kLEFT_TO_RIGHT_LAYOUT_POLICY")){
			layoutDirection = "0";
		}
		else{
			layoutDirection = "1";
		}
		for(Object next : allNodes){
			((TSENode)next).setAttribute( "Gradient_Direction", layoutDirection );
		}
		fCurrentLayoutPolicy = fLayoutPolicyManager.getLayoutPolicy( layoutPolicyName );
		this.layout( fNodesToAllign, true );
	}

	/**
	 *  Application of the laying out of nodes.
	 *
	 *@param  nodesToAlign  The list of nodes who are the roots of a set of descendants who will be aligned.
	 *@param  fitInCanvas   Whether the map is fitted into the canvas afterwards.
	 */
	public void layout( List<TSENode> nodesToAlign, boolean fitInCanvas ){
		fCurrentLayoutPolicy.applyPolicy(nodesToAlign, this.getCanvas(), fitInCanvas );
		
	}

	/**
	 * Runs incremental layout.
	 */
	public void applyIncrementalLayout(){
		try{

			// Reuses the shared fInputData, which also carries the per-graph hierarchical options
			// and alignment constraints set during the build.
			TSLayoutInputTailor gm = new TSLayoutInputTailor(fInputData);
			gm.setGraphManager( fGraphManager );
			gm.setAsCurrentOperation();
			gm.setIncrementalLayout( true );

			TSServiceOutputData	fOutputData = new TSServiceOutputData();
			layoutProxy.run(fInputData, fOutputData);

			TSApplyLayoutResults applyResults = new TSApplyLayoutResults();
			applyResults.apply(fInputData, fOutputData);
			fCanvas.drawGraph();
			fCanvas.fastRepaint();
		}
		catch (TSServiceException exception){
			// A failed layout is only logged; the drawing keeps its earlier positions and is not
			// redrawn.
			fHelper.getFeedback().debug(Messages.getString("LocMapMapPanel.DebugLayoutFailed", 
					exception.getErrorCode()));
		}
	}

	/**
	 * Runs a global (non-incremental) layout.
	 */
	private void batchGlobalLayout(){
		try{
			TSLayoutInputTailor gm = new TSLayoutInputTailor(fInputData);
			gm.setGraphManager( fGraphManager );
			gm.setAsCurrentOperation();
			// Non-incremental, so every node is placed again from scratch.
			gm.setIncrementalLayout( false );
			TSServiceOutputData	fOutputData = new TSServiceOutputData();
			layoutProxy.run(fInputData, fOutputData);

			TSApplyLayoutResults applyResults = new TSApplyLayoutResults();
			applyResults.apply(fInputData, fOutputData);
			fCanvas.drawGraph();
			fCanvas.fastRepaint();
		}
		catch (TSServiceException exception){
			fHelper.getFeedback().debug(Messages.getString("LocMapMapPanel.DebugLayoutFailed", 
					exception.getErrorCode()));
		}
	}

	/**
	 * Needs fController and the builder managers set, since it registers the controller as a
	 * selection listener and installs their builders.
	 */
	public void configureGraphManager(){
		fGraphManager = new TSEGraphManager();
		fCanvas = new TSSwingCanvas( fGraphManager );
		
		/*
		 * Configure the parent container for when it is resized.
		 */
		fCanvas.addHierarchyBoundsListener(new HierarchyBoundsAdapter(){
			// The refit is deferred until the resize has settled, and happens only when the
			// changed ancestor is this panel.
			public void ancestorResized(final HierarchyEvent he){
				SwingUtilities.invokeLater( new Runnable(){
					@Override
					public void run() {
						Container parent = he.getChangedParent();
						if( parent instanceof LocMapMapPanel )
							fCanvas.fitInCanvas(true);
					}
				});
			}
		});
		
		TSInputEventHelper aInputHelper = new TSInputEventHelper( this );
		fCanvas.getInnerCanvas().addMouseListener( aInputHelper );
		this.addKeyListener(aInputHelper);
		
		AccessibilityUtils.setWilyOnFocusBorder( this, fCanvas.getInnerCanvas(), false );
		AccessibilityUtils.setAccessibleName( this, "" );
		
		this.addFocusListener( new FocusListener(){
			public void focusGained( FocusEvent e ){
				AccessibilityUtils.setAccessibleName(LocMapMapPanel.this, 
						"LocationMap.Tomsawyer.Panel.Name");
				
			}
			public void focusLost( FocusEvent e ){
				aInputHelper.resetKeyNavigation();
			}
		});
		
		// configure custom node, edge and connector builders	
		fGraphManager.setNodeBuilder(fNodeBuilders.getBuilder("kImageNode"));
		fGraphManager.setConnectorBuilder(fConnectorBuilders.getBuilder("kImageConnector"));
		fGraphManager.setEdgeBuilder(fEdgeBuilders.getBuilder("kEdge"));
		((TSENestingManager)fGraphManager.getNestingManager()).setMetaEdgeBuilder(fEdgeBuilders.getBuilder("kEdge"));

		((TSEEventManager)fGraphManager.getEventManager()).addSelectionChangeListener( fGraphManager, fController, 6L );
	}

	/**
	 *  Inits the layout.
	 */
	private void initLayout(){
		layoutProxy = new TSLayoutProxy();
		fInputData = new TSEAllOptionsServiceInputData(fGraphManager);
	}

	/**
	 *  Pre-layout call to set some properties on the Hierarchical Layout for a graph.
	 *
	 *@param  graph  The graph who's layout properties will be modified.
	 */
	private void setHierarchicalOptions( TSEGraph graph ){

		// Options are stored in fInputData for this graph and take effect at the next layoutProxy
		// run.
		TSHierarchicalLayoutInputTailor hierarchicalInputTailor = new TSHierarchicalLayoutInputTailor(fInputData);

		hierarchicalInputTailor.setGraph(  graph  );

		hierarchicalInputTailor.setAsCurrentLayoutStyle();

		hierarchicalInputTailor.setLevelDirection(0);
	}

	/**
	 *  Asserts a set of nodes to be aligned in a call to LayoutProxy#Run()
	 *
	 *@param  graph  the graph whose layout options are set.
	 *@param  nodes  a list of nodes whose descendants will be aligned.
	 */
	private void setAlignmentConstraint( TSEGraph graph, List nodes ){

		TSHierarchicalLayoutInputTailor tailor = new TSHierarchicalLayoutInputTailor(fInputData);
		tailor.setGraph( graph );
		tailor.setAsCurrentLayoutStyle();
		tailor.setLevelDirection(0);

		// With null nodes only the hierarchical style is set; the aggregate graphs are configured
		// this way.
		if( nodes != null ){
			TSLayoutInputTailor gm = new TSLayoutInputTailor(fInputData);
			gm.setGraphManager( fGraphManager );
	
			gm.addAlignmentConstraint(nodes, 0, 0, 1);
		}	
	}

	/**
	 *  Displays an item in the Map.
	 *
	 *@param  context  Location of the item
	 *@param  item     Item to be displayed
	 *@param  historicalRange     Range for which data is being queried for Historical mode
	 */
	public void displayItem( LocMapContext context, IThornhillItem item,HistoricalQueryRange historicalRange) {
		fLog.debug(Messages.getString("LocMapMapPanel.DebugDisplayItem2",
				context, item));
		// fRange must be set before the rebuild, because the resource queries started for each
		// agent read it.
		fRange = historicalRange;
		updateDiagramASync();
		// If updateMacroDialog hid a visible macro view before this rebuild, it is shown again
		// here.
		if (fIsMacroWindowVisible){
			toggleMacroDialog();
		}		
	}
	public void startAgentResourcesQuery(Agent agent) {
        // No query is started when resource alerting is off.
        if (fController.isResourceAlertingEnabled()==false) {
            return;
        }
        MetricDataQuery mdq = fQueryBuilder.createResourceAlertMetricQuery(agent.getAgentName(),fRange );
        // A null query means there is nothing to ask for this agent.
        if (mdq == null) {
            return;
        }
        // Results come back through updateResourceAlertMetricData, tagged with the agent name.
        fQueryExecutor.startQueryExecution(mdq, new ResourceAlertMetricDataNotification(fHelper, this, agent.getName()));   
    } 
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#getToolBarManager()
	 */
	public MapToolBarManager getToolBarManager() {
		return fToolBarManager;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#exportToXML()
	 */
	public void exportToXML(){
		Window aWindow = WilyUIUtilities.getOwningFrameForComponent(getCanvas());
		JFileChooser fileChooser = new JFileChooser();

		// A selected item is required for the proposed file name; the user may still choose
		// another file.
		String proposedFileName = this.fController.getSelectedItem().getSimpleName() + ".tsv";
		fileChooser.setSelectedFile( new File(proposedFileName) );

		int result = fileChooser.showSaveDialog(aWindow);

		// Cancelling the dialog exports nothing.
		if (result == JFileChooser.APPROVE_OPTION){
			File file = fileChooser.getSelectedFile();

			exportToXML(file);					
		}   	
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#exportToXML(java.io.File)
	 */
	public void exportToXML(File file) {
		TSEVisualizationXMLWriter writer;
		try {
			writer = new TSEVisualizationXMLWriter(file, true, false);
			writer.setGraphManager(getCanvas().getGraphManager());
			writer.setServiceInputData(new TSEAllOptionsServiceInputData(getCanvas().getGraphManager()));
			writer.setPreferenceData(getCanvas().getPreferenceData());
			writer.write();
		} 
		catch (FileNotFoundException e) {
			// Only FileNotFoundException is caught here, and it is only logged.
			fController.getFeedback().debug(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#print()
	 */
	public void print(){
		TSPrinterCanvas locationMapPrinterCanvas = new TSPrinterCanvas(getCanvas().getGraphManager());

    	locationMapPrinterCanvas.setPreferenceData(getCanvas().getPreferenceData());
        // execute the print
        locationMapPrinterCanvas.print();
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#printPreview()
	 */
	public void printPreview(){
		Frame parentFrame = WilyUIUtilities.getOwningFrameForComponent(this.getCanvas());          
        JDialog printPreviewWindow = new TSEPrintPreviewWindow(parentFrame, 
        		Messages.getString("MapToolBarManager.PrintPreview"), this.getCanvas());
        printPreviewWindow.setVisible(true);
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#printSetup()
	 */
	public void printSetup(){
		Frame parentFrame = WilyUIUtilities.getOwningFrameForComponent(this.getCanvas());          
        TSEPrintSetupDialog printSetupDialog = new TSEPrintSetupDialog(parentFrame, 
        			Messages.getString("MapToolBarManager.PrintSetup"), this.getCanvas());
        printSetupDialog.setVisible(true);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#setPerspective(java.lang.String)
	 */
	public void setPerspective(String pName){
		
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#setShowingSecondaryContext(boolean)
	 */
	public void setShowingSecondaryContext(boolean showingSecondaryContext){
		
	}
	
	public TSSwingCanvas getCanvas(){
		return fCanvas;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.appmap.IMapController#getImageBroker()
	 */
	public ImageBroker getImageBroker(){
		return fController.getImagebroker();	
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.appmap.IMapController#getPreferencesManager()
	 */
	public PreferencesManager getPreferencesManager(){
		return fController.getPreferencesManager();
	}

	/**
	 * Shows/hides the macro view of the canvas.
	 */
	public void toggleMacroDialog(){
		// The dialog is created on first use and from then on listens to the canvas hierarchy.
		if (fMacroDialog == null){
			Window aWindow = WilyUIUtilities.getOwningFrameForComponent(fCanvas);
			fMacroDialog = new DockableMagnificationDialog(aWindow, 
					Messages.getString("AMapTypeViewer.MacroView"), this);
			fCanvas.addHierarchyListener(fMacroDialog);     	
		}
		// Shows the dialog only when the panel is enabled and the dialog is hidden; otherwise
		// hides it.
		fMacroDialog.setVisible(isEnabled() && !(fMacroDialog.isVisible()));
	}
	
	/**
	 * Sets the center coordinate of the macro view maximum view port
	 * @param center the center point as described by a mouse event 
	 */
	public void setMacroCenter(MouseEvent center){
		if((fMacroDialog != null) && (fMacroDialog.isVisible()))
			fMacroDialog.setMacroCenter(center);
	}

	/**
	 * Update the macro view only if that view was visible. 
	 */
	public void updateMacroDialog(){
		// A visible dialog is hidden and remembered in fIsMacroWindowVisible so displayItem can
		// show it again.
		if((fMacroDialog != null) && (fMacroDialog.isVisible())){
			toggleMacroDialog();
			fIsMacroWindowVisible = true;
		}
		else
			fIsMacroWindowVisible = false;
	}
	
    /* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane#getModuleFeedbackChannel()
	 */
    public IModuleFeedbackChannel getModuleFeedbackChannel(){
        return fController.getFeedback();
    }

	@Override
	public void tearDown() {
		// nothing to do
	
	}

	@Override
	public Object getLock() {
		return fLock;
	}

	@Override
	public TypeViewerHelper getHelper() {
		return null;
	}

	@Override
	public IThornhillItem getSelectedItem() {
		return null;
	}

	@Override
	public HistoricalQueryRange getHistoricalRange() {
		return null;
	}

	@Override
	public boolean isMetricEnabled() {
		return false;
	}

	public void setInitialRetrievalInProgress(final boolean b) {
	
	}

	public boolean isPerspectiveBuildInProgress() {
		return false;
	}

	public void setBannerVisible(boolean b) {
	    
	}

	public void handleDBError() {
	    
	}

    public void handleTooManyRowsRetrievedException() {
        
    }

    public void setShowingResourceIndicators(boolean isShowing) {
        
    }
    
    
    public void updateMetricData(final String fullPathURL, final HashMap<MetricPrefix, HashSet<MetricData>> routedMetricResults) {
        
    }
    
    public void updateResourceAlertMetricData(final String fullPathURL, final HashMap<MetricPrefix, HashSet<MetricData>> routedMetricResults) {
        
        // Results may arrive off the event thread, so processing is moved onto it.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                updateResourceAlertMetricDataInternal(fullPathURL,routedMetricResults);
            }
        });
    }
    private void updateResourceAlertMetricDataInternal(String fullPathURL,HashMap<MetricPrefix, HashSet<MetricData>> routedMetricResults) {
       
       // The status map is cleared when the diagram is rebuilt, so each delivery adds to the
       // statuses of the other agents.
        for (MetricPrefix prefix : routedMetricResults.keySet()) {
           
            if (prefix.getFullPathURL().startsWith("SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)")) { //$NON-NLS-1$
                HashSet<MetricData> tmp = routedMetricResults.get(prefix); 
                for (MetricData md : tmp) {
                    String tmpMetricName = md.getMetric().getName();
                    double value = md.getDataValue().getValueAsDouble((double)Integer.MAX_VALUE );
                    // The key is the full path, a colon, then the metric name. The value is cast
                    // to int, which truncates, so 2.9 becomes 2.
                    fController.registerResourceAlertStatus(prefix.getFullPathURL()+":"+tmpMetricName,(int)value);
                }   
            }
        }
        
        fController.resourceAlertStatusChanged();
    }

    public void updateMetricData() {
        
    }

    public void updateCEMetricData() {
      
    }

    public boolean isAlertsAllowed() {
        
        return false;
    }

    public HashMap<String, TSENode> getAlertableMetricPathToNodeMap() {
        
        return null;
    }

    public HashMap<String, TSEEdge> getAlertableMetricPathToEdgeMap() {
        
        return null;
    }

    public boolean isAcceptingEdges() {
        
        return false;
    }
    
    public boolean isInitialRetrievalInProgress() {
        
        return false;
    }


    public boolean isShowingSecondaryContext() {
        
        return false;
    }

    public AgentName getBusinessAgentName() {
        
        return null;
    }
    
    public TriageMapAlertManager getTriageMapAlertManager() {
        
        return null;
        
    }

    /**
     * Holds a frontend found in the counting pass until processAgent knows whether its backends
     * fit the clamp. fFrontendNode is null for frontends that are not drawn.
     */
    private class DelayedBackendJob{
        private TSEGraph fAgentGraph;
		private Frontend fFrontend;
		private TSENode fFrontendNode;
		
		public DelayedBackendJob( TSEGraph agentGraph, Frontend frontend, TSENode frontendNode  ){
			fAgentGraph = agentGraph;
			fFrontend = frontend;
			fFrontendNode = frontendNode;
		}
		
		public TSEGraph getAgentGraph(){
			return fAgentGraph;
		}

		public Frontend getFrontend(){
			return fFrontend;
		}

		public TSENode getFrontendNode(){
			return fFrontendNode;
		}
    	
    }
    /**
     * Provides the map of vertex and backends for the Appmap
     * @return map of vertex and backend
     */
    public HashMap<ABlamePointVertex, TSENode> getAlertableVertexToNodeMap() {
      
        return null;
    }

    /**
     * Provides the map of backend and edges for the Appmap.
     * @return map of backend and edges
     */
    public HashMap<BlamePointEdge, TSEEdge> getBackendToEdgeMap() {
        
        return null;
    }
    /**
     * @return
     */
    public boolean isCollapsingApplications() {
        
        return false;
    }

    /**
     * @param roots
     */
    public void setNodesToBeAligned(List<TSENode> roots) {
        
        
    }

    /**
     * @param vertexSet
     */
    public void setApplications(Set<ABlamePointVertex> vertexSet) {
        
        
    }
    /**
     * @return
     */
    public NodeBuilderManager getNodeBuilderManager() {
        
        
        return null;
    }

    /**
     * @return
     */
    public ALayoutPolicy getLayoutPolicy() {
        
        return fCurrentLayoutPolicy;
    }

    /**
     * @return
     */
    public boolean isBannerDisplayed() {
        
        return false;
    }

    /**
     * @param edges
     */
    public void bufferEdges(IApmEdge[] edges) {
        
        
    }

    public void addEdgesToModel(IApmEdge[] edges,boolean isLiveMode) {
       
       
    }

	}
