package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.alertdata.LocationAlertManager;
import com.dorratra.introscope.console.thornhill.ui.locmap.catalyst.CatalystQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.KnownAgentTable;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricDataQueryBuilder;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricPathQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.metricdata.MetricTreeNotification;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.IResourceMetricListener;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JPanel;

public class LocMapController extends TSEAnyChangeCoalescingAdapter implements ILocMapDataNotifier, IResourceMetricListener {

    private static final long serialVersionUID = 8618266592264585074L;

    private KnownAgentTable fKnownAgentTable = null;

    /**
     * reference to currently viewed type
     */
    private final LocMapTypeViewer fTypeViewer;

    /**
     * provides acces to other objects without having to invoke fTypeViewer.getSomeThing... through long getter chains
     */
    private final LocMapTypeViewerHelper fHelper;

    /**
     * log channel for open catalyst type viewer module
     */
    private final IModuleFeedbackChannel fLog;

    /**
     * service for creating metric data queries
     */
    private final MetricDataQueryBuilder fQueryBuilder;

    /**
     * service for executing metric data queries (for metric prefix hierarchy)
     */
    private final MetricPathQueryExecutor fPathQueryExecutor;

    private final LocMapPaneFactory fFactory;
    
    private final LocMapDataModel fDataModel;

    private LocMapContext fContext;
    // the current panel that will (eventually) hold the map
    private final ILocMapMapPane fCurrentMapPane;
    // Map panels for agent and host map
    private final ILocMapMapPane fMapPanel;
    // the corresponding content panel
    private final ILocMapPane fContentPanel;
    private final ILocMapPane fAlertMetricPanel;
    
    private final Module fModule;

    private String fHostName;

    /**
     * last node selected on the map
     */
    private TSEObject fLastNodeSelected = null;
    /**
     * Service for catalyst query exection
     */
    private final CatalystQueryExecutor fCatalystQueryExecutor;

    private LocMapItemParser fItemParser;

    private IThornhillItem fSelectedItem;

    private IFrontendApplicationManager fFrontendManager;

    private AgentName fBusinessAgentName;

    private boolean fCatalystStarted = false;

    private int fMapClamp = -1;
    
    private final LocationAlertManager fAlertManager;

    private final ResourceMetricManager fResourceMetricManager;

	private Map<String, Integer> fResourceAlertStatusCache;
	
	private boolean fIsResourceAlertingEnabled = false;

    public LocMapController(LocMapTypeViewer viewer, LocMapTypeViewerHelper helper, LocMapPaneFactory factory) {
        fTypeViewer = viewer;
        fHelper = helper;
        fLog = helper.getFeedback();
        fModule = new Module("Location Map Type Viewer");

        fDataModel = new LocMapDataModel(new LocMapAsyncExecutorAdapter(helper.getDelegate()),
            fLog);
        
        // Create, set, and start the Known Agents Table
        fKnownAgentTable = new KnownAgentTable(fHelper.getDelegate());
        fKnownAgentTable.startKnownAgentTable();
                
        fQueryBuilder = new MetricDataQueryBuilder(fHelper.getDelegate());
        fPathQueryExecutor = new MetricPathQueryExecutor(fHelper.getDelegate());
        fCatalystQueryExecutor = new CatalystQueryExecutor(fHelper.getDelegate(),
            fDataModel);

        fFactory = factory;
        
        /** query resource data */
        fResourceMetricManager =
            new ResourceMetricManager(fQueryBuilder, fHelper.getDelegate());
        fResourceMetricManager.addListener(this);
        
        fContentPanel = fFactory.createHostContentPane(this, fHelper.getDelegate());

        fMapPanel = fFactory.createMapPane(this, fHelper.getDelegate());
        

        // The map pane listens to the data model, so clear and add in displayItem reach the map
        // directly.
        fDataModel.addListener(fMapPanel);

        fCurrentMapPane = fMapPanel;

        // Alert / Metric pane
        fAlertMetricPanel = fFactory.createAlertMetricPane(this, fHelper.getDelegate());
        // The factory panes are cast to JPanel, so every pane the factory creates must be a JPanel
        // subclass.
        fTypeViewer.setMapPane((JPanel) fCurrentMapPane);
        fTypeViewer.setContentPane((JPanel) fContentPanel);
        fTypeViewer.setMetricAlertPane((JPanel) fAlertMetricPanel);

        /** determine through service locator the owning business agent */
        try {
        	fFrontendManager = MessageServiceFactory2.getService(fHelper.getMainPostOffice(), IFrontendApplicationManager.class);
        	// If this lookup fails, fBusinessAgentName stays null and getBusinessAgentName returns
        	// null.
        	fBusinessAgentName = fFrontendManager.getOwningAgent();
        } catch(ServiceException se) {
        	getFeedback().info(Messages.getString("LocMapController.TriageMapNotHapenning"));
            getFeedback().debug(se);
        } catch (ConnectionException ce) {
        	getFeedback().info(Messages.getString("LocMapController.TriageMapNotHapenning"));
            getFeedback().debug(ce);
        }
        
        /** determine visible node threshold supplied by user property */
        Object mapClamp = fTypeViewer.getHelper().getPreferencesManager().getPersistentProperties().get("introscope.workstation.locationmap.clamp");
        // Only a non-negative integer string is kept, and it must parse as an int. A stored 0 is
        // later treated like an unset clamp by getMapClamp.
        if (mapClamp != null && mapClamp instanceof String) {
        	try {
        		int clamp = Integer.parseInt((String)mapClamp);
        		if (clamp >= 0)
        			fMapClamp = clamp;
        	} catch (NumberFormatException nfe) {
        		fLog.debug("Cannot parse location map clamp property", nfe);
        	}
        }

        Boolean enableResourceAlerts = fTypeViewer.getHelper().getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.resourcealerts.enabled", true);
        // Resource alerting is on by default. It stays off only if the server property is false or
        // null.
        if( enableResourceAlerts != null && enableResourceAlerts.booleanValue() )
        {
            fIsResourceAlertingEnabled = enableResourceAlerts.booleanValue();
        }

        fAlertManager = new LocationAlertManager(this);
        fResourceAlertStatusCache = new HashMap<String, Integer>();
    } // end CTOR

    /**
     * handle mouse click on map
     */
    public void selectionChanged(TSESelectionChangeEventData eventData) {
        TSEObject node = (TSEObject) eventData.getSource();
        // The old object is the node's previous selection state, so true means this event is a
        // deselection; deselecting a node other than the last selected one leaves the panels as
        // they are.
        if ((Boolean) eventData.getOldObject()) {
            if (fLastNodeSelected == node) {
                fLastNodeSelected = null;
                // Passing null clears the content and alert/metric panels once the last selected
                // node loses its selection.
                selectionChanged((TSEObject) null);
            }
        } else {
            fLastNodeSelected = node;
            selectionChanged(node);
        }
    }
    
    public AgentName getBusinessAgentName() { return fBusinessAgentName; }
    public int getMapClamp() { 
    	// With no usable clamp (-1 or 0) the node count is effectively unlimited. For example "25"
    	// gives 25 and "0" gives Integer.MAX_VALUE.
    	int clamp = Integer.MAX_VALUE;
    	if (fMapClamp > 0)
    		clamp = fMapClamp;
    	return clamp; 
    }

    /**
     * helper method for parsing AgentNames out of AgentTableEntries
     */
    private AgentName getAgentNameFromPath(String fullMetricPath) {
        try {
            MetricPrefix mp = MetricPrefix.getMetricPrefix(fullMetricPath);
            return mp.getAgentName();
        } catch (BadlyFormedNameException e) {
            fLog.debug("Cannot get AgentName from Path", e);
            // Returns null on a malformed path; selectionChanged treats null as "no agent" and
            // skips the query.
            return null;
        }
    }

    /**
     * handle mouse click on map
     */
    public void selectionChanged(TSEObject node) {
        // Selecting a node starts a resource query only in host context; in agent context the
        // query comes from displayItem.
        if (fContext == LocMapContext.HOST) {
            if (node != null) {
                ILocationMapModelEntity mapObject = (ILocationMapModelEntity) node.getUserObject();
                AgentName an = null;

                if (mapObject instanceof Agent) {
                    Agent a = (Agent) mapObject;
                    an = a.getAgentName();
                }  else if (mapObject instanceof Frontend || mapObject instanceof Backend) {
                    /*
                     * Frontend or backend: find agent path including frontend name.
                     */
                    an = getAgentNameFromPath(mapObject.getFullMetricPath());
                }  else if (mapObject instanceof Host) {
                    /*
                     * Host filter.
                     */
                    Host h = (Host) mapObject;
                    Agent[] as = h.getAgents();

                    // A host with no agents starts no query. Otherwise the first agent stands for
                    // the host.
                    if (as.length > 0) {
                        an = as[0].getAgentName();
                    }
                }

                /*
                 * If found set filter.
                 */
                if (an != null) {
                    // A null agent name, for example from a badly formed frontend or backend path,
                    // skips the query.
                    fResourceMetricManager.startResourceMetricQuery(an, getHistoricalRange());
                }
            }
        }

        /*
         * Update content and alert/metric panels with new context.
         */
        fContentPanel.setMapContext(node);

        if (fAlertMetricPanel != null) {
            setMapContext(node);
        }
    }

    /**
     * forwards the selected node to the alert/metric panel
     * 
     * @param node
     */
    public void setMapContext(TSEObject node) {
        fAlertMetricPanel.setMapContext(node);
    }

    /**
     * notification that some alert status changed
     */
    public void alertStatusChanged() {
        // Each panel is notified only if it has the concrete type that provides
        // alertStatusChanged; other implementations are skipped.
        if (fAlertMetricPanel instanceof LocMapAlertMetricPanel) {
            LocMapAlertMetricPanel metricPanel = (LocMapAlertMetricPanel)fAlertMetricPanel;
            metricPanel.alertStatusChanged();
        }
        if (fContentPanel instanceof LocMapContentPanel) {
            LocMapContentPanel contentsPanel = ((LocMapContentPanel)fContentPanel);
            contentsPanel.alertStatusChanged();
        }
    }

    /**
     * invoked as typeviewer is shown to the user, e.g. when the user clicks on the location map tab
     */
    public void typeViewerVisible() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugMapVisible"));
        // The flag makes sure the host query is started at most once between a hide and the next
        // show.
        if (fCatalystStarted==false) {
        		fCatalystQueryExecutor.startHostQuery(fHostName);
        		fCatalystStarted = true;
        }
    }
    
    /**
     * invoked as typeviewer is hidden to the user, e.g. when the user clicks out of the location map tab
     */
    public void typeViewerHidden() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugMapHidden"));
        fCatalystQueryExecutor.stopAllQueries();
        fCatalystStarted = false;
    }
    /**
     * restart catalyst query
     */
    public void restartCatalystService() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugCatalystServiceRestarted"));
        fCatalystQueryExecutor.setCatalystActive();
        // also force a refresh, as refresh might have occured while we were asleep
        fCatalystQueryExecutor.startHostQuery(fHostName);
        fCatalystStarted = true;
    }

    /**
     * hook method to be invoked if one of the map components (arc or node), using IThornhillItem
     * 
     * @param item
     */
    public void selectMapComponent(IThornhillItem item) {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugMapSelection", item));
        if (fContentPanel != null) {
            fContentPanel.displayItem(fContext, item);
        }
    }

    /**
     * hook method to be invoked if one of the content list elements are selected
     * 
     * @param item
     */
    public void selectContentComponent(IThornhillItem item) {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugContentSelection", item));
        if (fAlertMetricPanel != null) {
            fAlertMetricPanel.displayItem(fContext, item);
        }
    }

    /**
     * hook method to toggle the current split left/right
     */
    public void toggleAlertMetricPane() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugToggleAlertMetricPane"));
        fTypeViewer.getHSplit().toggleExpansion();
    }

    /**
     * returns true is the right detail panel containing history values is displayed
     */
    public boolean isAlertMetricPaneDisplayed() {
        return fTypeViewer.getHSplit().isExpanded();
    }

    /**
     * returns true is the lower list panel is displayed
     */
    public boolean isContentPaneDisplayed() {
        return fTypeViewer.getVSplit().isExpanded();
    }

    /**
     * hook method to toggle the current split up/down
     */
    public void toggleContentPane() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugToggleContentPane"));
        fTypeViewer.getVSplit().toggleExpansion();
    }

    public void addComponentToMap(IThornhillItem item) {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugAddComponent", item));
        fCurrentMapPane.addComponent(item);
    }

    public void removeComponentFromMap(IThornhillItem item) {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugRemoveComponent", item));
        fCurrentMapPane.removeComponent(item);
    }

    public LocMapDataModel getDataModel() {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugGetDataModel"));
        return fDataModel;
    }
    
    public ResourceMetricManager getResourceMetricManager() {
        fLog.debug(fModule, "Get Resource Metric Manager");
        return fResourceMetricManager;
    }

    public CatalystQueryExecutor getCatalystQueryExecutor() {
        if (fLog.isDebugEnabled())
            fLog.debug(fModule, "Get catalystQueryExecutor");
        return fCatalystQueryExecutor;
    }

    public ILocMapMapPane getMapPanel() {
        return fMapPanel;
    }

    public LocMapMapPanel getMapPanelAsLocMapPanel() {
        return (LocMapMapPanel)fMapPanel;
    }

    public LocationAlertManager getLocationAlertManager() {
    	return fAlertManager;
	}
    
    /**
     * displays the item currently selected in the type viewer: resets the data model, starts the data
     * queries for the selected host or agent and informs the map, content and alert/metric panes.
     */
    public void displayItem(LocMapContext context) {
    	// The selected item is stored first because the visibility and highlight checks read
    	// fSelectedItem.
    	fSelectedItem = fTypeViewer.getSelectedItem();
        if (fLog.isDebugEnabled())
        	fLog.debug(fModule, Messages.getString("LocMapController.DebugDisplayItem", context, fTypeViewer.getSelectedItem()));
        
        // The parser and context must be set before anything below reads them.
        // isFrontendPrimaryContext also depends on the parser built here.
        fItemParser = new LocMapItemParser(fTypeViewer.getSelectedItem());
        fContext = context;
        
        /** clear existing data from location map */
        fDataModel.clear();

        fHostName = fItemParser.getHostName();
        // In host context the resource metric query is not started here. It starts only when a
        // node is clicked on the map (see selectionChanged).
        if (fContext == LocMapContext.HOST) {
        	fDataModel.add(fHostName);
        } else {
            boolean agentAged = false;
            if (fSelectedItem instanceof ThornhillAgent)
                agentAged = ((ThornhillAgent)fSelectedItem).isShutoff();

            fDataModel.add(fHostName, fItemParser.getAgentNameObject(), agentAged);
            
            fResourceMetricManager.startResourceMetricQuery(
                fItemParser.getAgentNameObject(), getHistoricalRange());
        }
        // This also starts the host query and sets fCatalystStarted, so a later typeViewerVisible
        // call does not start it a second time.
        loadDataModel(fHostName);
        /** inform components about selected item */
        fCurrentMapPane.displayItem(fContext, fSelectedItem, fTypeViewer.getHistoricalRange());
        fAlertMetricPanel.displayItem(context, fSelectedItem);
        fContentPanel.displayItem(context, fSelectedItem);
    } // end displayItem

    
    /**
     * only logs the notification; metric data is not processed here
     */
    @Override
    public void updateMetricData(String componentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
        // Only logs the call; the metric data passed in is not used here.
        fLog.debug(fModule, Messages.getString("LocMapController.DebugUpdateMetricData"));
    }

    /**
     * starts data query for location map
     * 
     * @param hostName
     */
    private void loadDataModel(String hostName) {
        fLog.debug(fModule, Messages.getString("LocMapController.DebugStartingQuery", hostName));
        fPathQueryExecutor.startQueryExecution(fQueryBuilder.createMetricPrefixSpecifier(hostName), new MetricTreeNotification(fHelper.getDelegate(),
            fDataModel));
        fCatalystQueryExecutor.startHostQuery(hostName);
        fCatalystStarted = true;
    }
    
    /**
     * stop processing.
     */
    public void tearDown() {
        fPathQueryExecutor.stopQueryExecution();
        fCatalystQueryExecutor.stopAllQueries();
        fKnownAgentTable.stopKnownAgentTable();
    	fAlertManager.tearDown();
        // The listener is removed before the query is stopped, so this controller gets no more
        // resourceMetricsChanged callbacks during shutdown.
        fResourceMetricManager.removeListener(this);
        fResourceMetricManager.stopResourceMetricQuery();
        fResourceAlertStatusCache.clear();
    }

    public IThornhillItem getSelectedItem() {
        return fSelectedItem;
    }
    
    public IModuleFeedbackChannel getFeedback() {
    	return ((ATypeViewer)fTypeViewer).getTypeViewerHelper().getFeedback();
    }
    
    public ImageBroker getImagebroker() {
    	return ((ATypeViewer)fTypeViewer)
				.getTypeViewerHelper().getImageBroker();
    }

    public TypeViewerHelper getTypeViewerHelper() {
        return ((ATypeViewer)fTypeViewer).getTypeViewerHelper();
    }

    public IUserInterfaceServices getUserInterfaceServices() {
        return ((ATypeViewer)fTypeViewer).getUserInterfaceServices();
    }
    
    public PreferencesManager getPreferencesManager() {
    	return ((ATypeViewer)fTypeViewer).getTypeViewerHelper().getPreferencesManager();
    }
    
    public boolean isInitialRetrievalInProgress() {
        // Retrieval counts as in progress until the data model reports agent data as loaded,
        // including after each clear in displayItem.
        return !fDataModel.isAgentDataLoaded();
    }

    /**
     * Given a frontend node, determines whether the node is within the current context
     * @return true if the frontend node is in the current context, otherwise false
     */
    public boolean isFrontendVisible(Frontend frontend) {
        boolean isFrontendVisible = false;
        String fullMetricPath = frontend.getFullMetricPath();
        
        if (fSelectedItem instanceof ThornhillHost)
        {
            // Segment 1 of the path is compared with the selected host. For example "a|h1|p|ag1"
            // gives "h1".
            String frontendHost = fullMetricPath.split("\\|")[1];
            String selectedHost = ((ThornhillHost)fSelectedItem).getHostName();
            
            if (selectedHost != null && selectedHost.equals(frontendHost))
            {
                isFrontendVisible = true;
            }
        }
        else
        {
            // The frontend path must have at least four '|' separated segments. For example
            // "a|h1|p|ag1|x" gives agent segment "ag1".
            String frontendAgent = frontend.getFullMetricPath().split("\\|")[3];
            String[] tokens = fSelectedItem.getFullName().split("\\|");

            // An item name with exactly four segments is matched by its agent segment (index 3); a
            // deeper name with at least seven segments is matched by frontend name at index 6
            // instead.
            if (tokens.length == 4 && frontendAgent.equals(tokens[3]))
            {
                isFrontendVisible = true;
            }
            else if (tokens.length >= 7 && tokens[6].equals(frontend.getName()))
            {
                isFrontendVisible = true;
            }
        }
        return isFrontendVisible;
    }

    /**
     * Given an agent node, determines whether the node is within the current context
     * @return true if the agent node is in the current context, otherwise false
     */
    public boolean isAgentVisible(Agent agent) {

        boolean isAgentVisible = false;
        String fullMetricPath = agent.getFullMetricPath();
        
        // A null path always yields false. Unlike isFrontendVisible, any item name of four or more
        // segments counts here, not only names of exactly four.
        if (fullMetricPath != null && !(fSelectedItem instanceof ThornhillHost))
        {
            String frontendAgent = fullMetricPath.split("\\|")[3];
            String[] tokens = fSelectedItem.getFullName().split("\\|");
            if (tokens.length >= 4 && frontendAgent.equals(tokens[3]))
            {
                isAgentVisible = true;
            }
        }
        else if (fullMetricPath != null && (fSelectedItem instanceof ThornhillHost))
        {
            String frontendHost = fullMetricPath.split("\\|")[1];
            String selectedHost = ((ThornhillHost)fSelectedItem).getHostName();
            if (selectedHost.equals(frontendHost))
            {
                isAgentVisible = true;
            }
        }
        else
        {
            isAgentVisible = false;
        }
        return isAgentVisible;
    }

	/**
     * Given a frontend node, determines whether the node is highlighted.
     * @return true if the frontend node is highlighted, otherwise false
     */
    public boolean isFrontendHighlighted(Frontend frontend) {    	
        boolean isFrontendVisible = false;
        
        if (fSelectedItem instanceof ThornhillHost)
        {
            isFrontendVisible = false;
        }
        else
        {
        	String[] tokens = fSelectedItem.getFullName().split("\\|");

            // Together these tests mean the item name has exactly seven segments, and the seventh
            // (index 6) must equal the frontend name.
            if (tokens.length != 4 && tokens.length > 6 && tokens[6].equals(frontend.getName())
                && tokens.length <= 7)
            {
                isFrontendVisible = true;
            }
        }
        return isFrontendVisible;
	}
    
    /**
     * Checks if the backend is to be highlighted
     * @param backend is the Backend node in the locMap dataModel
     * @return true if the specified backend is highlighted
     */
    public boolean isBackendHighlighted(Backend backend) {
    	boolean isBackendVisible = false;
        
        if (fSelectedItem instanceof ThornhillHost)
        {
            isBackendVisible = false;
        }
        else
        {
            String[] tokens = fSelectedItem.getFullName().split("\\|");

            // Only names with more than ten segments are compared; index 10 must equal the backend
            // name. The check against 4 is already implied by the length test.
            if (tokens.length != 4 && tokens.length > 10 && tokens[10].equals(backend.getName()))
            {
            	isBackendVisible = true;
            }
        }
        
        return isBackendVisible;
    }
    
    /**
     * Checks if the aggregated backend is to be highlighted
     * @param backend is the aggregated Backend node in the locMap dataModel
     * @return true if the specified aggregated backend is highlighted
     */
    public boolean isAggregateBackendHighlighted(Backend backend) {
        boolean isBackendHighligted = false;
        
        if (fSelectedItem instanceof ThornhillHost)
        {
            isBackendHighligted = false;
        }
        else
        {
            String[] tokens = fSelectedItem.getFullName().split("\\|");

            // Uses the same test as isBackendHighlighted, so an aggregated backend and a plain
            // backend with the same name are highlighted together.
            if (tokens.length != 4 && tokens.length > 10 && tokens[10].equals(backend.getName()))
            {
            	isBackendHighligted = true;
            }

        }
        
        return isBackendHighligted;
    	
    }
    
    /**
     * Gets the Known Agents Table
     * @return fKnownAgentTable
     */
    
    public KnownAgentTable getKnownAgentTable (){
    	return fKnownAgentTable;
    }
    
    public LocMapItemParser getItemParser() {
    	return fItemParser;
    }
    
    /**
     * For a given entity, this function will determine if that entity should be rendered as a 
     * primary entity in either an agent or aggregate map
     * 
     * @param entity to verify is a primary entity 
     * @return true if the given entity should be rendered as a primary frontend in an agent or aggregate map, otherwise false  
     */
    public boolean isFrontendPrimaryContext(ILocationMapModelEntity entity) {
    	// First determine if the entity is a Frontend
    	boolean isFrontend = (entity instanceof Frontend);
    	
    	if (isFrontend == false) {
    		return false;
    	}
    	
		// If the primary context is an agent context then return true, since the frontend
    	// will be directly associated with the agent in an agent context
    	if (fContext == LocMapContext.AGENT) {
			// In agent context every frontend is primary. Otherwise only the frontend named by the
			// parser from the last displayItem call is primary.
			return true;
		}
    	
    	// Figure out if it's an aggregate context
		if (entity.getName().equals(fItemParser.getFrontendName())) {
			return true;
		}
		
		return false;
	}
    
	/**
	 * Obtains the primary context of the location map
	 * @return the primary context of the location map
	 */
	public LocMapContext getPrimaryContext() {
		return fContext;
	}

	public boolean isRangeHistorical( )
	{
		return fTypeViewer.isRangeHistorical();
	}

	public HistoricalQueryRange getHistoricalRange() {
        // Always returns the same range, whether or not isRangeHistorical reports a historical
        // range.
        return HistoricalQueryRange.getIntoTheFutureWithLastHistory();
	}

    public boolean isMetricQueryEnabled() {
        // Metric queries are always enabled for this controller.
        return true;
    }

    public boolean isResourceAlertingEnabled() {
        return fIsResourceAlertingEnabled;
    }

    /**
     * Resource Metrics have changed; forward to alert/metric panel.
     */
    @Override
    public void resourceMetricsChanged() {
        // Unlike alertStatusChanged, which checks the panel type first, this cast requires the
        // alert/metric pane to be a LocMapAlertMetricPanel.
        LocMapAlertMetricPanel detail = (LocMapAlertMetricPanel)fAlertMetricPanel;

        detail.resourceMetricsChanged();
    }

    public int registerResourceAlertStatus(String prefix, int status) {
    	/*
    	 * Synchronize against the map as the same map is used for updates.
    	 */
    	synchronized (fResourceAlertStatusCache) {
    		if (prefix == null || fResourceAlertStatusCache == null) {
    			// Integer.MAX_VALUE is the "no status" value, the same one that
    			// getResourceAlertStatus returns for an unknown prefix.
    			return Integer.MAX_VALUE;
    		}

    		try {
    			// put returns the previous status for the prefix. When there is none, unboxing the
    			// null result throws and the catch turns it into Integer.MAX_VALUE. So the first
    			// registration of a prefix always returns MAX_VALUE.
    			return fResourceAlertStatusCache.put(prefix, status);
    		}
    		catch (Exception e) {
    			return Integer.MAX_VALUE;
    		}
    	}
    }

    public int getResourceAlertStatus(String prefix) {
    	synchronized (fResourceAlertStatusCache) {
    		Integer status = null;

    		if ((status = fResourceAlertStatusCache.get(prefix)) == null) {
    			// An unknown prefix, or a null prefix, yields Integer.MAX_VALUE rather than a
    			// status.
    			return Integer.MAX_VALUE;
    		}

    		return status.intValue();
    	}
    }

    /**
     * Resource alert metric data is ignored here; alert status reaches the panels through
     * registerResourceAlertStatus and resourceAlertStatusChanged.
     */
    @Override
    public void updateResourceAlertMetricData(String fComponentName,
        HashMap<MetricPrefix, HashSet<MetricData>> metricData) {
    }

	public void resourceAlertStatusChanged() {
		alertStatusChanged();
	}
	
	/**
	 * Returns the live map and not a copy. Callers that iterate it should synchronize on it, as
	 * the methods above do.
	 */
	public Map<String, Integer> getResourceAlertStatusMap() {
		return fResourceAlertStatusCache;
	}
}
