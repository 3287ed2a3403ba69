package com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective;

import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.swing.SwingUtilities;

/**
 * This is the base class for all the different perspective builders. It provides
 * implementations common to all the perspective builders as well as declaring
 * those that need to be implemented.
 */
public abstract class APerspectiveBuilder {
	
	protected IModuleFeedbackChannel fFeedback;
    protected PreferencesManager fPreferencesManager;

	public APerspectiveBuilder(IModuleFeedbackChannel feedback, PreferencesManager prefMgr){
		fFeedback = feedback;
        fPreferencesManager = prefMgr;
	}
	
	/**
	 * Subclasses replace the map contents. grayoutTime and removalTime are ages in milliseconds,
	 * subtracted from a reference time to get the cutoffs for graying out and for dropping
	 * components.
	 */
	public abstract void buildPerspective(final IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager, AAppMapGraph appMapGraph, final long grayoutTime, final long removalTime);
	
	/**
	 * Updates the map with an info message saying that there are too many components to draw
	 */
	public void prepareTooBigToVisualizeView(final IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager){
		String message = Messages.getString("AMapTypeViewer.TooManyRowsRetrievedException");
		populateMapWithMessage(typeViewer, graphManager, message);
	}
	
	/**
	 * Updates the map with an info message saying that the map is disabled
	 */
	public void prepareDisabledView(final IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager){
		
		String message = null;
		if (typeViewer.getSelectedItem() == null){
			message = Messages.getString("SummaryAppMapPerspectiveBuilder.UninitializedMap");
		}
		else if (typeViewer.isInitialRetrievalInProgress()) {
			message = Messages.getString("SummaryAppMapPerspectiveBuilder.RetrievingMap");
		}
		else {
			message = Messages.getString("SummaryAppMapPerspectiveBuilder.EmptyMap");
		}
		populateMapWithMessage(typeViewer, graphManager, message);
	}
	
	/**
	 * Updates the map with an info message saying that the map is not displayable due to permissions
	 */
	public void prepareUnAuthorizedView(final IDiagrammingTypeViewer typeViewer, TSEGraphManager graphManager){
		String message = Messages.getString("SummaryAppMapPerspectiveBuilder.UnAuthorizedMap");
		populateMapWithMessage(typeViewer, graphManager, message);
	}
	
	/**
	 * Runs on the Swing event thread. It replaces the whole topology with a single placeholder
	 * node whose tag is the message, and it turns off map interactions.
	 */
	private void populateMapWithMessage (final IDiagrammingTypeViewer typeViewer, final TSEGraphManager graphManager, final String message){
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				TSSwingCanvas canvas = typeViewer.getCanvas();
				// If the canvas now shows a different graph manager, this request is stale and is
				// dropped so it cannot wipe the current map. With no canvas at all, the graph is
				// still populated.
				if ((canvas != null) && (graphManager != canvas.getGraphManager())){
					return;
				}
				// Events are held back during the rebuild and then restored to their earlier
				// state, not forced on.
				boolean wasFiringEvents = graphManager.getEventManager().isFiringEvents();
				graphManager.getEventManager().setFireEvents(false);
				graphManager.emptyTopology();
				// The placeholder builder is swapped in only for this one node and then restored,
				// so later builds keep the builder they expect.
				TSNodeBuilder oldNodeBuilder = graphManager.getNodeBuilder();
				graphManager.setNodeBuilder(typeViewer.getNodeBuilderManager().getBuilder("kPlaceHolderNode"));
				TSENode node = (TSENode)graphManager.getMainDisplayGraph().addNode();
				node.setTag(message);
				typeViewer.getToolBarManager().setEnableMapInteractions(false);
				graphManager.setNodeBuilder(oldNodeBuilder);
				graphManager.getEventManager().setFireEvents(wasFiringEvents);
				if (canvas != null){
				    typeViewer.getCanvas().fitInCanvas(true);
				}
			}    				
	    });
	}
}
