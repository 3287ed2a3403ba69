package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.layout.ALayoutPolicy;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This interface specifies the API that an implementation of a diagramming
 * TypeViewer must implement. These methods are from various parts of Thornhill
 * that need to access methods or data from a diagramming type viewer.
 */
public interface IDiagrammingTypeViewer {
    
    /**
     * This returns the TypeViewers TSCanvas so that listeners can be registered
     * on the canvas interaction policy.
     * 
     * @return TSSwingCanvas the canvas associated with this IDiagrammingTypeViewer
     */
    public TSSwingCanvas getCanvas();
    
    /**
     * This returns the user prefrences manager associated with the diagramming
     * type viewer.
     * 
     * @return PreferencesManager
     */
    public PreferencesManager getPreferencesManager();
    
    /**
     * Source of the images used by the diagram.
     */
    public ImageBroker getImageBroker();
    
	/**
	 * This triggers the macro diagram dialog to appear
	 */
	public void toggleMacroDialog();
    
	/**
	 * Returns the toolbar manager for the TypeViewer
	 * 
	 * @return ToolBarManager the toolbar manager associated with this IDiagrammingTypeViewer
	 */
	public MapToolBarManager getToolBarManager();
	
    public void setLayoutPolicy(String layoutPolicy);

    public void setPerspective(String perspective);
    
    public void setShowingSecondaryContext(boolean showingSecondaryContext);

    public void setShowingResourceIndicators( boolean showResourceIndicators );
    
    public void printPreview();
    
    public void print();
    
    public void exportToXML();
    
    public void printSetup();
    
    public void setInteractionPolicy(String interactionPolicyIdentifier);
    
    public TypeViewerHelper getHelper();
    
    public void updateMetricData();
    
    public void updateCEMetricData();

	/**
	 * May be null in the business map, which then shows a disabled view.
	 */
	public IThornhillItem getSelectedItem();

	public AgentName getBusinessAgentName();

	public HistoricalQueryRange getHistoricalRange();

	public boolean isMetricEnabled();

	/**
	 * The monitor held by implementations while replacing the graph and starting a subscription.
	 */
	public Object getLock();

	public TriageMapAlertManager getTriageMapAlertManager();

	public boolean isAlertsAllowed();

	public HashMap<String, TSENode> getAlertableMetricPathToNodeMap();

	public HashMap<String, TSEEdge> getAlertableMetricPathToEdgeMap();

	public NodeBuilderManager getNodeBuilderManager();

	/**
	 * Set true by subscribeToAppMapService before the asynchronous edge request is made.
	 */
	public boolean isInitialRetrievalInProgress();

	public HashMap<ABlamePointVertex, TSENode> getAlertableVertexToNodeMap();

	public HashMap<BlamePointEdge, TSEEdge> getBackendToEdgeMap();

	/**
	 * The business map always returns false. The frontend map returns true until
	 * expandAllDependencies runs.
	 */
	public boolean isCollapsingApplications();

	public boolean isShowingSecondaryContext();

	public void setNodesToBeAligned(List<TSENode> nodesToGroupList);

	public void setApplications(Set<ABlamePointVertex> apps);

	public ALayoutPolicy getLayoutPolicy();

	/**
     * Returns whether incoming edges are currently being accepted.
     */
    public boolean isAcceptingEdges();

    /**
     * Value is true when the perspective build is in progress in another thread.
     */
    public boolean isPerspectiveBuildInProgress();

	/**
     * This method will take IApmEdges from the AppMap call back notification
     * methods and buffer them for later processing when the the initial
     * app map population is complete.
     *
     * @param edges IApmEdge[] - Edges to add to the model
     */
    public void bufferEdges( IApmEdge[] edges );

    /**
     * Add edges to the graph model.
     *
     * @param edges IApmEdge[] - The edges to add to the graph
     * @param updateApplicationNode boolean - Indicator to reapply application node bundling or collapsing
     */
    public void addEdgesToModel( IApmEdge[] edges, boolean updateApplicationNode );

	/**
	 * Set whether or not initial retrieval is in progress (used to accept buffered edges).
	 *
	 * @param value
	 */
	public void setInitialRetrievalInProgress(boolean value);

	/****
	 *
	 * Is Banner visible or not
	 *
	 */
	public boolean isBannerDisplayed();

	/**
	 * Make the banner invisible.
	 *
	 * @param visible -- flag to turn the banner visible (normally to false).
	 */
	public void setBannerVisible(boolean visible);

	public boolean isShowing();

	/**
	 * Called when the edge request throws DataRetrievalFailureException, in place of the usual
	 * error report.
	 */
	public void handleDBError();

	public void handleTooManyRowsRetrievedException();

}
