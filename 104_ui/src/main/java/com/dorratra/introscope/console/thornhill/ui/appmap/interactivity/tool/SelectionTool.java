/*
 * Extends the diagramming library's select tool so that the application and location maps react to
 * mouse input with their own rules for cursors, selection, highlighting and wheel zoom. The
 * constructor registers named action handlers for dependency changes, indicator selection and
 * collapse or expand, and several of them write node attributes such as the indicator flags that a
 * background press also clears. Presses and releases pass the selectability checks, which branch
 * on the runtime type of the controller, before they reach the base tool. A press then calls
 * updateSelection, which recomputes every Highlighted attribute from the current selection and
 * redraws. Wheel zoom keeps its working values in fields that resetTool sets up and finalizeTool
 * clears.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvasPreferenceTailor;
import com.tomsawyer.drawing.TSConnector;
import com.tomsawyer.drawing.TSPEdge;
import com.tomsawyer.drawing.TSPNode;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSRect;
import com.tomsawyer.graph.TSGraphObject;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEvent;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.tomsawyer.interactive.swing.TSECursorManager;
import com.tomsawyer.interactive.swing.TSEHitTesting;
import com.tomsawyer.interactive.swing.tool.TSMouseActionEvent;
import com.tomsawyer.interactive.swing.tool.TSToolPreferenceTailor;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolPreferenceTailor;
import com.tomsawyer.util.TSAttributedObject;
import com.tomsawyer.util.TSConcreteAttributedObject;
import com.tomsawyer.util.TSGroupException;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BackendClientVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.console.thornhill.ui.appmap.AMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.AppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapMapPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;

public class SelectionTool extends TSESelectTool
{
   // local variables
   Point fStartPointDevice; // starting point for operation
   /**
    * Set from each wheel event and used as the fixed point in the recentering formula of
    * onMouseWheelMoved.
    */
   TSConstPoint fStartPointWorld; // point in world coordinates where
   // operation was initiated	
   TSConstPoint fOriginalCenter; // original center point of canvas
   /**
    * Created by resetTool and set to null by finalizeTool; only its center is moved when
    * recentering, so a wheel event needs resetTool to have run first.
    */
   TSRect fNewCenterRect; // temporary storage for new center
   /**
    * Zoom level read before the wheel step; it is compared with the clamped result to choose
    * between recentering and a plain redraw.
    */
   double fOriginalZoomLevel; // original zoom level	
   /**
    * Holds the canvas's wait-cursor flag so it can be restored after the wheel zoom has turned it
    * off for the step.
    */
   boolean fWasWaitCursorShown; // original setting for wait cursor

   /**
    * Controller of the map; its runtime type (AppMapTypeViewer, AMapTypeViewer, LocMapMapPanel,
    * LocMapTypeViewer or ILocMapMapPane) decides which branch of the action handlers, selection
    * checks and highlighting rules runs.
    */
   private  final IMacroWindowController fTypeViewer;



  
   /**
    * Action names under which the constructor registers handlers with the inherited action
    * factory; the factory looks the handlers up by these strings.
    */
   public static final String kADD_DEPENDENCIES_ACTION = "ADD_DEPENDENCIES";
   public static final String kREMOVE_DEPENDENCIES = "REMOVE_DEPENDENCIES";
   
   public static final String kSELECT_CE_INDICATOR_ACTION = "SELECT_CE_INDICATOR_ACTION";
   public static final String kDESELECT_CE_INDICATOR_ACTION = "DESELECT_CE_INDICATOR_ACTION";
   
   public static final String kSELECT_Resources_INDICATOR_ACTION = "SELECT_Resources_INDICATOR_ACTION";
   public static final String kDESELECT_Resources_INDICATOR_ACTION = "DESELECT_Resources_INDICATOR_ACTION";
   


 
   
	
   /**
    * @param typeViewer the controller of the map this tool works on
    */
   public SelectionTool(IMacroWindowController typeViewer) {
      // Registers one handler per action name; each handler that runs casts the event source to
      // TSENode, so whatever fires these actions must pass the node as the source.
      super();
      fTypeViewer = typeViewer;
      
      
   

      // Only an AppMapTypeViewer can add dependencies, and the event, cast to TSMouseActionEvent,
      // is consumed only in that case; with any other controller the action does nothing and the
      // event stays unconsumed.
      actionFactory.registerActionListener(kADD_DEPENDENCIES_ACTION, new AbstractAction() {
         public void actionPerformed(final ActionEvent event) {
             if (fTypeViewer instanceof AppMapTypeViewer){
                final TSENode node = (TSENode) event.getSource();
                final AppMapTypeViewer viewer = (AppMapTypeViewer)fTypeViewer;
                viewer.addDependenciesToApplication(node);
                ((TSMouseActionEvent)event).consume();                
             }else{
                 // No handling, only app map supports this capability
             }
          }
       });
      
      // Same pattern as the add handler: removal runs and the event is consumed only for an
      // AppMapTypeViewer.
      actionFactory.registerActionListener(kREMOVE_DEPENDENCIES, new AbstractAction() {
         public void actionPerformed(final ActionEvent event) {
             if (fTypeViewer instanceof AppMapTypeViewer){
                final TSENode node = (TSENode) event.getSource();
                AppMapTypeViewer viewer = (AppMapTypeViewer)fTypeViewer;
                viewer.removeDependenciesOfApplication(node);
                ((TSMouseActionEvent)event).consume();                
             }else{
                 // No handling, only app map supports this capability
             }
          }
       });    
    
      // Callbacks
      actionFactory.registerActionListener(kSELECT_CE_INDICATOR_ACTION, new AbstractAction() {
          public void actionPerformed(final ActionEvent event) {
              // Both indicator selections are cleared on every node of the main display graph
              // first, so afterwards only the source node has CEIndicatorSelected;
              // CEIndicatorClicked on other nodes is left as it was.
              List nodes =  fTypeViewer.getCanvas().getGraphManager().getMainDisplayGraph().nodes();
              Iterator iter = nodes.iterator();
              while(iter.hasNext()){
                 TSENode node = (TSENode)iter.next();
                 node.setAttribute("CEIndicatorSelected",false);
                 node.setAttribute("ResourceIndicatorSelected",false);
              }
             final TSENode node = (TSENode) event.getSource();
             node.setAttribute("CEIndicatorSelected",true);
             node.setAttribute("CEIndicatorClicked",true);
             
             // Announces the change through the graph manager's event manager with data whose
             // wasSelected is overridden to return false, then redraws the graph and repaints the
             // canvas.
             fTypeViewer.getCanvas().getGraphManager().getEventManager().fireEvent(

                     new TSESelectionChangeEvent(2L,
                             new TSESelectionChangeEventData(node,false){
                                public boolean wasSelected(){
                                    return false;
                                }
                             })
                     );  
             fTypeViewer.getCanvas().drawGraph();
             fTypeViewer.getCanvas().fastRepaint();
          }
       });          
          
      // Deselecting resources clears ResourceIndicatorSelected, ResourceIndicatorClicked and
      // CEIndicatorSelected on every node but leaves CEIndicatorClicked untouched; no node is
      // marked afterwards, and the source node serves only as the event data.
      actionFactory.registerActionListener(kDESELECT_Resources_INDICATOR_ACTION, new AbstractAction() {
          public void actionPerformed(final ActionEvent event) {
              List nodes =  fTypeViewer.getCanvas().getGraphManager().getMainDisplayGraph().nodes();
              Iterator iter = nodes.iterator();
              while(iter.hasNext()){
                 TSENode node = (TSENode)iter.next();
                 node.setAttribute("ResourceIndicatorSelected",false);
                 node.setAttribute("ResourceIndicatorClicked",false);
                 node.setAttribute("CEIndicatorSelected",false);
              }
             final TSENode node = (TSENode) event.getSource();
             
             fTypeViewer.getCanvas().getGraphManager().getEventManager().fireEvent(

                     new TSESelectionChangeEvent(2L,
                             new TSESelectionChangeEventData(node,false){
                                public boolean wasSelected(){
                                    return false;
                                }
                             })
                     );  
             fTypeViewer.getCanvas().drawGraph();
             fTypeViewer.getCanvas().fastRepaint();
          }
       });   
      
      // Selecting resources clears both indicator selections and the Highlighted flag on every
      // node, then marks only the source node as resource-selected and resource-clicked; the same
      // event and redraw follow.
      actionFactory.registerActionListener(kSELECT_Resources_INDICATOR_ACTION, new AbstractAction() {
          public void actionPerformed(final ActionEvent event) {
              List nodes =  fTypeViewer.getCanvas().getGraphManager().getMainDisplayGraph().nodes();
              Iterator iter = nodes.iterator();
              while(iter.hasNext()){
                 TSENode node = (TSENode)iter.next();
                 node.setAttribute("ResourceIndicatorSelected",false);
                 node.setAttribute("CEIndicatorSelected",false);
                 node.setAttribute("Highlighted",false);
              }
             final TSENode node = (TSENode) event.getSource();
             node.setAttribute("ResourceIndicatorSelected",true);
             node.setAttribute("ResourceIndicatorClicked",true);
             
             fTypeViewer.getCanvas().getGraphManager().getEventManager().fireEvent(

                     new TSESelectionChangeEvent(2L,
                             new TSESelectionChangeEventData(node,false){
                                public boolean wasSelected(){
                                    return false;
                                }
                             })
                     );  
             fTypeViewer.getCanvas().drawGraph();
             fTypeViewer.getCanvas().fastRepaint();
          }
       });
      
      // Mirror of the resource deselect: clears CEIndicatorSelected, CEIndicatorClicked and
      // ResourceIndicatorSelected on all nodes, leaving ResourceIndicatorClicked as it was.
      actionFactory.registerActionListener(kDESELECT_CE_INDICATOR_ACTION, new AbstractAction() {
          public void actionPerformed(final ActionEvent event) {
              List nodes =  fTypeViewer.getCanvas().getGraphManager().getMainDisplayGraph().nodes();
              Iterator iter = nodes.iterator();
              while(iter.hasNext()){
                 TSENode node = (TSENode)iter.next();
                 node.setAttribute("CEIndicatorSelected",false);
                 node.setAttribute("CEIndicatorClicked",false);
                 node.setAttribute("ResourceIndicatorSelected",false);
              }
             final TSENode node = (TSENode) event.getSource(); 
             
             fTypeViewer.getCanvas().getGraphManager().getEventManager().fireEvent(

                     new TSESelectionChangeEvent(2L,
                             new TSESelectionChangeEventData(node,false){
                                public boolean wasSelected(){
                                    return false;
                                }
                             })
                     );  
             fTypeViewer.getCanvas().drawGraph();
             fTypeViewer.getCanvas().fastRepaint();
          }
       });

      // Callbacks
      
      actionFactory.registerActionListener("collapse", new AbstractAction() {
         public void actionPerformed(final ActionEvent event) {
            final TSENode node = (TSENode) event.getSource();
            collapseNode(node);
            ((TSMouseActionEvent)event).consume();            	
            // After the collapse, each edge incident to the node takes the node's tooltip and user
            // object and gets IsInteractionEnabled true, so isPermitted accepts it, and when that
            // tooltip is non-empty isSelectableInTriageMap treats the edge as selectable.
            List edges = node.getAllIncidentEdges();
            Iterator iter = edges.iterator();
            while(iter.hasNext()){
                 TSEEdge edge = (TSEEdge)iter.next(); 
                 edge.setTooltipText(node.getTooltipText());
                 edge.setUserObject(node.getUserObject());
                 edge.setAttribute("IsInteractionEnabled", true);
                 edge.setAttribute("IsPermitted", true);                 
            }            
            fTypeViewer.applyIncrementalLayout();
         }
      });
      
      // Expand consumes the event and re-lays out the map, but unlike collapse it does not touch
      // the incident edges.
      actionFactory.registerActionListener("expand", new AbstractAction() {
         public void actionPerformed(final ActionEvent event) {
            final TSENode node = (TSENode) event.getSource();
            expandNode(node); 
            ((TSMouseActionEvent)event).consume();
            fTypeViewer.applyIncrementalLayout();
         }
      });
   }
	


   /**
    * Chooses the cursor for a node by its user object. Application, business-transaction,
    * backend-family and backend-client vertices get the visual-cue cursor unless IsPlaceHolder is
    * true, in which case the cursor is left as it was. Databases get it only with a CatalystStatus
    * other than null or kMapNode_CatalystStatus_None, and other blame-point vertices get the
    * default. These node rules mirror isSelectableInTriageMap.
    */
   protected void onChangeCursorOverNode(TSConstPoint point, TSENode node) {
       Object userObject = node.getUserObject();
       //
       // Only triggers for Blame Point driven user Objects
       //
       if (userObject instanceof ABlamePointVertex) {
           if ((userObject instanceof ApplicationVertex) || (userObject instanceof BusinessTransactionVertex) || (userObject instanceof IBackendFamilyVertex) || (userObject instanceof BackendClientVertex)) {
               Boolean isPlaceHolder = (Boolean) node.getAttributeValue("IsPlaceHolder");
               if(isPlaceHolder == null || (!isPlaceHolder.booleanValue())){
               setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));
               }
               //
               // Database side has capabilities, if no capabilities,
               // behavior should not be any different from say an
               // Application or BT.
               //
           }else if(userObject instanceof DatabaseVertex){
               Integer status = (Integer)node.getAttributeValue("CatalystStatus");
               if ( status == null || status.equals(KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None))
                   setCursor(getDefaultCursor());
                else
                  setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));
           }else {
               setCursor(getDefaultCursor());
           }
       } else {
           //
           // Location Map nodes are selectable unless they are backend
           // groups.
           //
           if (userObject instanceof ILocationMapModelEntity) {
               // Location-map entities show the cue unless isSelectable finds IsBackendGroup set
               // to true; any other user object, including null, gets the default cursor.
               if (isSelectable(node))
               setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));
               else
                   setCursor(getDefaultCursor());
           }else{
               setCursor(getDefaultCursor());
           }
       }
   }
   
   
   
   /**
    * Returns false only when the IsBackendGroup attribute is present and true; a missing attribute
    * or false makes the node selectable. Both the location-map cursor and location-map presses use
    * it.
    */
   private boolean isSelectable(TSENode node){
       boolean retVal = false;
       Boolean isBackendGroup = (Boolean)node.getAttributeValue("IsBackendGroup");
       if(isBackendGroup != null){
           if (isBackendGroup.booleanValue())
               retVal =  false;
           else
               retVal =  true;
       }else
           retVal =  true;
       
       return retVal;
   }
   
   
   /**
    * A bend belongs to an edge path, and the owner of its incoming path edge is the graph edge, so
    * the cursor follows the edge rules; with no incoming path edge, or an owner that is not a
    * TSEEdge, the cursor is left unchanged.
    */
   protected void onChangeCursorOverBend(TSConstPoint point, TSPNode pathNode) {
        TSPEdge incidentEdge = pathNode.getInEdge();
        if (incidentEdge != null)
        {
            TSGraphObject obj = incidentEdge.getOwner();
            if(obj != null && obj instanceof TSEEdge){
                onChangeCursorOverEdge(point,(TSEEdge)obj);
            }
        }

   }

   /**
    * Edges carrying a BlamePointEdge show the cue only when their tooltip is non-null and
    * non-empty, the same test isSelectableInTriageMap applies; every other edge reaches
    * isSelectable, which returns true for each edge, so it shows the cue.
    */
   protected void onChangeCursorOverEdge(TSConstPoint point, TSEEdge edge) {
       
       Object userObject = edge.getUserObject();
       if(userObject instanceof  BlamePointEdge){
           BlamePointEdge bpEdge = (BlamePointEdge) userObject;
           if(edge.getTooltipText() != null && (!edge.getTooltipText().equals(""))){
               setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));
           }else
               setCursor(getDefaultCursor());
       }else if (isSelectable(edge)){
           setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));
       }else
           setCursor(getDefaultCursor());
           
   }
   
   /**
    * Accepts every edge; the edge cursor and the location-map press check both take this result.
    */
   private boolean isSelectable(TSEEdge edge){
      //TODO: Further refine selection  
     return true;
   }

   /**
    * Every connector shows the cue, matching isSelectableInTriageMap, which treats any connector
    * hit as selectable before the permission check.
    */
   protected void onChangeCursorOverConnector(TSConstPoint point,  TSEConnector connector) {
      setCursor(TSECursorManager.getCursor("OnVisualCue.32x32", 0));

   }

   /**
    * Reset the tool's data members.
    */

   public void resetTool() {
      // initialize temporary storage
      fNewCenterRect = new TSRect(-5.0, -5.0, 5.0, 5.0);
      // reset other variables
      super.resetTool();
   }
   
   // performance-improving settings for mouse wheel scrolling
		
    /**
     * Notifies the tool about the mouse wheel scrolling event.
     * 
     * event the <code>MouseWheelEvent</code> that indicates the event.
     */
    public void onMouseWheelMoved(MouseWheelEvent event) {
    	
    	// improve performance - disable wait cursor
    	fWasWaitCursorShown = getSwingCanvas().isWaitCursorShownOnInnerCanvas();
    	// The wait cursor is off for the whole zoom step and is restored from fWasWaitCursorShown
    	// as the last statement.
    	getSwingCanvas().setWaitCursorShownOnInnerCanvas(false);
    	
    	// local variables
    	fStartPointDevice = event.getPoint();
    	// Device and world positions of the pointer, and the current world center, are captured
    	// before the zoom changes the transform.
    	fStartPointWorld = getWorldPoint(event);
    	fOriginalCenter = getSwingCanvas().getTransform().getWorldBounds().getCenter();
    	
    	// get the preference tailor object
    	TSToolPreferenceTailor tailor = new TSToolPreferenceTailor(
    			getSwingCanvas().getPreferenceData());
    	
    	fOriginalZoomLevel = getSwingCanvas().getZoomLevel();
    	
    	double zoomLevel = 0;
    	double units = event.getUnitsToScroll();
    	// Wheel units become a signed distance: the event's units to scroll times the preference
    	// scrolling factor, negated, so positive units give a negative distance.
    	double dsc = - units * tailor.getMouseWheelScrollingFactor();
    	TSViewingToolPreferenceTailor viewingToolPreferenceTailor;
    	double scaleFactor;
    	
    	// calculate some values for zooming
    	viewingToolPreferenceTailor = new TSViewingToolPreferenceTailor(
    			getSwingCanvas().getPreferenceData());    		
    	// The distance maps exponentially to a scale factor, and the new zoom is the old zoom
    	// divided by it. Example: units 3, factor 0.1 and sensitivity 0.3 give dsc -0.3 and
    	// scaleFactor exp(-1), about 0.37, so zoom 1.0 becomes about 2.72 before clamping; units
    	// -3 gives about 0.37.
    	scaleFactor = Math.exp(dsc /
    			viewingToolPreferenceTailor.getInteractiveZoomSensitivity());
    	zoomLevel = fOriginalZoomLevel / scaleFactor;
    	TSBaseSwingCanvasPreferenceTailor canvasTailor = new TSBaseSwingCanvasPreferenceTailor(
    			getSwingCanvas().getPreferenceData());
    	
    	// Clamps to the canvas preference range: a value at or above the maximum becomes the
    	// maximum, and one below the minimum becomes the minimum.
    	if (zoomLevel >= canvasTailor.getMaximumZoomLevel()) 
    	{
    		zoomLevel = canvasTailor.getMaximumZoomLevel();
    	} 
    	else if (zoomLevel < canvasTailor.getMinimumZoomLevel()) 
    	{
    		zoomLevel = canvasTailor.getMinimumZoomLevel();
    	}

    	// set the context ID
    	int oldContext = getEventManager().getContext();
    	// The tool's event context is installed for the zoom and recentering calls, and the
    	// previous context is put back afterwards.
    	getEventManager().setContext(getEventContext());
    	
    	// adjust zoom (without redrawing) and re-center
    	if (zoomLevel != fOriginalZoomLevel) 
    	{
    		// Zoom is set without redrawing, then the view is recentered so the world point under
    		// the pointer stays put: each center coordinate is start - (start - oldCenter) *
    		// scaleFactor. Example: start x 100, old center x 0 and scaleFactor 0.5 (zoom doubled)
    		// give new center x 50, half the old offset.
    		getSwingCanvas().setZoomLevel(zoomLevel, false);
    		fNewCenterRect.setCenterX(fStartPointWorld.getX() - 
    				(fStartPointWorld.getX() -
    						fOriginalCenter.getX()) * scaleFactor);
    		fNewCenterRect.setCenterY(fStartPointWorld.getY() -
    				(fStartPointWorld.getY() -
    						fOriginalCenter.getY()) * scaleFactor);
    		getSwingCanvas().centerRectInCanvas(fNewCenterRect, true);
    	} 
    	else 
    	{
    		
    		// otherwise simply redraw
    		getSwingCanvas().setZoomLevel(zoomLevel, true);
    	} 

    	// reset the context ID
    	getEventManager().setContext(oldContext);
    	
    	// restore the wait cursor setting
    	getSwingCanvas().setWaitCursorShownOnInnerCanvas(fWasWaitCursorShown);
    }
    
    
    /**
     * This method is notified whenever a mouse button is pressed by user.
     * Presses with ALT, CTRL or SHIFT held are ignored, double clicks on the
     * background are consumed, and presses on selectable objects are passed
     * on as plain left-button presses.
     *
     * param event the mouse event object containing information about mouse
     * event
     */
    public void onMousePressed(MouseEvent event) {
    // The macro center is updated on every press, before any filtering, as onMouseMoved also does.
    fTypeViewer.setMacroCenter(event);
    
    // A press with ALT, CTRL or SHIFT held returns before the base tool sees it, so neither the
    // selection nor the highlighting changes.
    if ((event.getModifiers() & InputEvent.ALT_MASK) != 0 
        || (event.getModifiers() & InputEvent.CTRL_MASK) != 0
        || (event.getModifiers() & InputEvent.SHIFT_MASK) != 0) { 
        return;
    }
    
    // A double click on empty graph background is consumed and ends here, so it neither deselects
    // nor updates highlighting.
    if ( event.getClickCount() == 2  && isBackgroundHit(event))
    {
        event.consume();
        return;
    }

    // A press on an object that fails the map-specific checks is ignored entirely, including the
    // background clearing below; with a controller that is neither an AMapTypeViewer nor an
    // ILocMapMapPane, every press stops here.
    if (!isSelectable(event))
    {
        return; 
    }

    try
    {
		    // Only plain left-button, non-popup presses reach the base tool unchanged. Any other
		    // press, such as a right click, is rebuilt as a left-button event with the same
		    // component, id, time, position and click count and with popup trigger false, so the
		    // base tool selects under any button.
		    if(((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) && !(event.isPopupTrigger()))
		    	super.onMousePressed(event);
			else
			{
		    	MouseEvent eventRedirected = new MouseEvent(
										    event.getComponent(),
										    event.getID(),
										    event.getWhen(),
										    InputEvent.BUTTON1_MASK,
										    event.getX(),
										    event.getY(),
										    event.getClickCount(),
										    false);
		    	super.onMousePressed(eventRedirected);
			}
    }
    catch (TSGroupException e)
    {
        // group management errors are logged and not propagated
		fTypeViewer.getModuleFeedbackChannel().debug(Messages.getString("SelectionTool.MouseEventErrorPrefix") + e.getOriginalException(), e.getOriginalException()); //$NON-NLS-1$
    }

    // A press on the background clears the canvas selection and both indicator selections on every
    // node, then fires a selection-change event on the tool's graph with the tool as its data.
    if(isBackgroundHit(event)){
        this.getSwingCanvas().deselectAll( true );
        
        
        List nodes =  fTypeViewer.getCanvas().getGraphManager().getMainDisplayGraph().nodes();
       
        Iterator iter = nodes.iterator();
        while(iter.hasNext()){
           TSENode node = (TSENode)iter.next();
           node.setAttribute("CEIndicatorSelected",false);
           node.setAttribute("ResourceIndicatorSelected",false);
        }
        
        TSESelectionChangeEvent selectionEvent =
            new TSESelectionChangeEvent( 1L,
                    new TSESelectionChangeEventData( this, false ) );
            getGraph().fireEvent( selectionEvent ); 
    }

    // Highlighting is recomputed for click counts other than 2; for example counts 1 and 3
    // recompute, and the second click of a double click does not.
    if (event.getClickCount() != 2)
    {
        updateSelection();
    }
    }


    
	/**
	 * Releases pass the same selectability check and left-button redirection as presses, but they
	 * are not filtered by ALT, CTRL or SHIFT, and they do no background handling and no highlight
	 * update.
	 */
	public void onMouseReleased(MouseEvent event)
    {
		if (!isSelectable(event))
			return;
	    try
	    {
			if(((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) && !(event.isPopupTrigger()))
				super.onMouseReleased(event);
			else
			{
                        // pass the release on as a plain left-button event
			    	MouseEvent eventRedirected = new MouseEvent(
										    event.getComponent(),
										    event.getID(),
										    event.getWhen(),
										    InputEvent.BUTTON1_MASK,
										    event.getX(),
										    event.getY(),
										    event.getClickCount(),
										    false); 
				super.onMouseReleased(eventRedirected);
			}
	    }
	    catch (TSGroupException e)
	    {
	    	// group management errors are logged and not propagated
 			fTypeViewer.getModuleFeedbackChannel().debug(Messages.getString("SelectionTool.MouseEventErrorPrefix") + e.getOriginalException(), e.getOriginalException()); //$NON-NLS-1$
	    }
	}
	
	/**
	 * Updates the highlighted state: clears it on all objects, then highlights
	 * the selected connectors and edges with their end nodes, and applies the
	 * called backends rule to the selected edges and nodes.
	 */
	public void updateSelection(){

        //clear highlighting on all objects
                Iterator objectIter = this.getSwingCanvas().getGraphManager().buildAllObjects().iterator();
                 
                 // Every object first loses Highlighted, so the flags reflect only the current
                 // selection; each object from buildAllObjects is cast to
                 // TSConcreteAttributedObject.
                 while(objectIter.hasNext()){
                     TSEObject obj = (TSEObject)objectIter.next();
                     ((TSConcreteAttributedObject)obj).setAttribute("Highlighted", false);
                 }
      
        // For a selected connector only its first incident edge is used, so a selected connector
        // must have at least one incident edge or get(0) throws. That edge, its source node, and
        // its target connector together with the connector's owner are highlighted.
        Iterator iter = this.getSwingCanvas().getGraphManager().selectedConnectors().iterator();
        while(iter.hasNext()){
            TSEConnector conn = (TSEConnector) iter.next();
            List edgesIncidentToThisConn = conn.incidentEdges();
            TSEEdge incidentEdge = (TSEEdge)edgesIncidentToThisConn.get(0);
            incidentEdge.setAttribute("Highlighted",true);
            ((TSENode)incidentEdge.getSourceNode()).setAttribute("Highlighted",true);
            TSEConnector conn2 = (TSEConnector)incidentEdge.getTargetConnector();
            if(conn2 != null){
                conn2.setAttribute("Highlighted",true);
                //highlights the node to which the connector belong
                conn2.getOwner().setAttribute("Highlighted",true);
            }
        }

		// Each selected edge highlights itself, both end nodes, and its target connector with that
		// connector's owner, then applies the called-backends rule from its ends.
		List selEdges = this.getSwingCanvas().getGraphManager().selectedEdges(true);
		iter = selEdges.iterator();
		while(iter.hasNext()){
			TSEEdge edge = (TSEEdge)iter.next();
            edge.setAttribute("Highlighted",true);
            ((TSENode)edge.getSourceNode()).setAttribute("Highlighted",true);
            ((TSENode)edge.getTargetNode()).setAttribute("Highlighted",true);
            TSEConnector conn2 = (TSEConnector)edge.getTargetConnector();
            //highlights the connectors on the target node
            if(conn2 != null) {
                conn2.setAttribute("Highlighted",true);
                //highlights the node to which the connector belong
                conn2.getOwner().setAttribute("Highlighted",true);
            }
            applyCalledBackendsRule(edge);
		}		

		// Selected nodes are not highlighted by this step; applyCalledBackendsRule decides, so in
		// the application map a selected node that is not a backend stays unhighlighted unless an
		// edge rule above reached it.
		List selNodes = this.getSwingCanvas().getGraphManager().selectedNodes();
		iter = selNodes.iterator();
		while(iter.hasNext()){
			TSENode node = (TSENode)iter.next();
			applyCalledBackendsRule(node);
		}
		this.getSwingCanvas().drawGraph();
		this.getSwingCanvas().fastRepaint();
	}

    /**
     * In the application map the node's user object is cast to ABlamePointVertex, so nodes there
     * must carry such objects or null. A backend-family or backend-client node is highlighted,
     * together with every edge from buildInOutEdges(1) and both ends of each edge; other vertices
     * are left alone.
     */
    private void applyCalledBackendsRule(TSENode node){
        if	(fTypeViewer instanceof AMapTypeViewer){
            ABlamePointVertex vert = (ABlamePointVertex) node.getUserObject();
            //
            // node is a backend: highlight it together with its incoming
            // edges and their end nodes.
            //
            if(vert instanceof IBackendFamilyVertex || vert instanceof BackendClientVertex){
                //do the highlighting here.
                node.setAttribute("Highlighted", true);
               
                List connectingEdges = node.buildInOutEdges(1);
                Iterator edgeIter = connectingEdges.iterator();
                while(edgeIter.hasNext()){
                    TSEEdge edge = (TSEEdge)edgeIter.next();
                    edge.setAttribute("Highlighted",true);
                    ((TSENode)edge.getSourceNode()).setAttribute("Highlighted",true);
                    ((TSENode)edge.getTargetNode()).setAttribute("Highlighted",true);
                }
            
            }
        }else if (fTypeViewer instanceof LocMapMapPanel){
            node.setAttribute("Highlighted",true);
            // In a LocMapMapPanel the node is always highlighted. Its edge and source are
            // highlighted only when the collected intergraph edge list has exactly one edge and
            // the node is that edge's target. Example: one incoming edge from P highlights the
            // edge and P; two edges, or a single outgoing edge, highlight only the node.
            List inconnectingEdges = node.buildIncidentIntergraphEdgeList(true,
                    false,
                    true,
                    true,
                    true);

            		// with exactly one edge, highlight it and the parent it comes from
            		if (inconnectingEdges.size() == 1)
            		{
            			TSEEdge edge = (TSEEdge)inconnectingEdges.get(0);
            			if (edge.getTargetNode().equals(node))
            			{
            				edge.setAttribute("Highlighted",true);
            				TSENode parent = (TSENode)edge.getSourceNode();
            				parent.setAttribute("Highlighted",true);
            			}
            		}
        }
    }
    
    
    /**
     * Applies the node rule to the ends of a selected edge. In the application map only backend
     * ends are passed on, target first. In a LocMapTypeViewer both ends are passed on, and the
     * node rule then acts only if the controller is also a LocMapMapPanel or an AMapTypeViewer.
     */
    private void applyCalledBackendsRule(TSEEdge edge){
      //for all selected edges, check if node on one side is backend...
      TSENode targetNode = (TSENode)edge.getTargetNode();
      
      if	(fTypeViewer instanceof AMapTypeViewer){
          // The same ABlamePointVertex cast applies to both end nodes here.
          ABlamePointVertex vert = (ABlamePointVertex) targetNode.getUserObject();
          if(vert instanceof IBackendFamilyVertex || vert instanceof BackendClientVertex)
            applyCalledBackendsRule(targetNode);
                
          //now again get the nodes connected to source
          TSENode sourceNode = (TSENode)edge.getSourceNode(); 
          vert = (ABlamePointVertex) sourceNode.getUserObject();
          if(vert instanceof IBackendFamilyVertex || vert instanceof BackendClientVertex)
            applyCalledBackendsRule(sourceNode);
      }else if (fTypeViewer instanceof LocMapTypeViewer){
          TSENode sourceNode = (TSENode)edge.getSourceNode();
          applyCalledBackendsRule(sourceNode);
          applyCalledBackendsRule(targetNode);
      }
    }

	/**
	 * Keeps the macro center tracking the pointer after the base tool has handled the move.
	 */
	public void onMouseMoved(MouseEvent event)
	{
		super.onMouseMoved(event);
        fTypeViewer.setMacroCenter(event);
    }

	/**
	 * Objects with IsInteractionEnabled set to false show the not-permitted message instead of the
	 * base tool's tooltip; everything else, including the background, keeps the base tooltip.
	 */
	public String getTooltipText(MouseEvent event)
	{
		boolean permitted = isPermitted(event);
		if (permitted)
			return super.getTooltipText(event);
		else
			return Messages.getString("SelectionTool.NotPermittedMessage");
	}
	
	/*
	 * Returns true if interaction is allowed.
	 */
	private boolean isSelectable(java.awt.event.MouseEvent e)
	{
		// Dispatches on the controller type; a controller that is neither an AMapTypeViewer nor an
		// ILocMapMapPane makes every press and release be ignored.
		if ((fTypeViewer instanceof AMapTypeViewer))
			return isSelectableInTriageMap(e);
		else if (fTypeViewer instanceof ILocMapMapPane)
			return isSelectableInLocationMap(e);
		else 
			return false;
	}

	/**
	 * In the location map a hit on nothing is selectable, nodes follow the IsBackendGroup rule,
	 * edges are always accepted, and any other hit object, such as a connector, stays
	 * unselectable; no permission check is applied here.
	 */
	private boolean isSelectableInLocationMap(MouseEvent e)
	{
	    boolean isSelectable=false;
	    TSEObject graphObj = null;
	    graphObj = getGraphObject(e);
	    
        // a hit on no object is always selectable
	    if (graphObj == null)
	    {
	        isSelectable=true;
	        
	    }else if (graphObj instanceof TSENode){
	        isSelectable=isSelectable((TSENode)graphObj);
	    }else if (graphObj instanceof TSEEdge){
	        isSelectable=isSelectable((TSEEdge)graphObj);
	    }
	    
        	return isSelectable;
	}


	private boolean isSelectableInTriageMap(MouseEvent e)
	{
	    boolean isSelectable=false;
	    TSEObject graphObj = null;
	    TSEGraph parentGraph = null;
	    
        graphObj = getGraphObject(e);
        parentGraph = getGraph(e);
	    
	    // the background of a graph is selectable; nodes, edges and
	    // connectors only when they offer interaction
	    if (graphObj != null)
	    {
	        // Application, business-transaction, backend-family and backend-client nodes are
	        // selectable unless IsPlaceHolder is true; databases are selectable only with a
	        // CatalystStatus other than null or the None constant; any other node is not.
	        if (graphObj instanceof TSENode)
	        {
	            Object obj = graphObj.getUserObject();
	            if (obj instanceof ApplicationVertex || 
	                    obj instanceof BusinessTransactionVertex || 
	                    obj instanceof IBackendFamilyVertex ||
	                    (obj instanceof BackendClientVertex))
	            {
	                Boolean tmpIsPlaceHolder = (Boolean) ((TSENode)graphObj).getAttributeValue("IsPlaceHolder");
	                if (tmpIsPlaceHolder == null || (!tmpIsPlaceHolder.booleanValue()))
	                    isSelectable=true;
	            
	            }
	            
	            if(obj instanceof DatabaseVertex){
                    Integer status = (Integer)((TSENode)graphObj).getAttributeValue("CatalystStatus"); 
                    if (status == null || status.equals(KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None))
                       //do nothing
                        ;
                    else
                        isSelectable =  true;
                }
	            
	        }
	        else if (graphObj instanceof TSEEdge)
	        {
                // An edge qualifies if it ends on a connector or has a non-empty tooltip, which
                // collapse copies onto incident edges when the collapsed node has one.
                TSEEdge edge = (TSEEdge)graphObj;
                TSConnector conn = edge.getTargetConnector();
                if(conn != null)
                    isSelectable = true;
	            
                if(edge.getTooltipText() != null && (!edge.getTooltipText().equals("")))
                    isSelectable = true;
                
                
	        }
            else if (graphObj instanceof TSEConnector)
            {
                isSelectable=true;
            }
	        
	        // objects with interaction disabled are never selectable
	        isSelectable &= isPermitted(e);
	    }
	    else
	    {
	        // With no object hit, only a point inside some graph counts as selectable; a point
	        // outside all graphs is not.
	        if (parentGraph != null)
	        {
	            // background of a graph
	            isSelectable=true;
	        }
	    }
	    
            return isSelectable;
	}

	/*
	 * Return true if the mouse down occurs on the background.
	 */
	private boolean isBackgroundHit(MouseEvent e)
    {
	    boolean isBackgroundHit = false;
	    TSEObject graphObj = null;
	    TSEGraph parentGraph = null;
	    
         graphObj = getGraphObject(e);
        parentGraph = getGraph(e);
	    
	    // no object hit, but inside a graph
	    if (graphObj == null)
	    {
	        if (parentGraph != null)
	        {
	        	isBackgroundHit=true;
	        }
	    }
	    return isBackgroundHit;
    }

	/*
	 * Returns false only if the hit object has interaction disabled.
	 */
	private boolean isPermitted(MouseEvent e)
	{
		// Starts as permitted, so a hit on nothing and an object without an IsInteractionEnabled
		// attribute both pass; the hit object is cast to TSAttributedObject to read the attribute.
		boolean permitted = true;
	    TSEObject graphObj = null;
	    graphObj = getGraphObject(e);
	    if (graphObj != null)
	    {
	    	Boolean b = (Boolean) ((TSAttributedObject)graphObj).getAttributeValue("IsInteractionEnabled");
	    	if (b != null && !b.booleanValue())
	    		permitted = false;
	    }
			
		return permitted;
	}
	
	private TSEObject getGraphObject(MouseEvent e)
	{
	    // Hit-tests the non-aligned world point against the tool's graph, descending into nested
	    // graphs only when the tool preferences enable nested-graph interaction; null means
	    // nothing was hit.
	    TSConstPoint p = getNonalignedWorldPoint(e);
	    TSEHitTesting hitTesting = getHitTesting();
	    TSToolPreferenceTailor tailor = new TSToolPreferenceTailor( 
												getSwingCanvas().getPreferenceData() );
	    boolean considerNestedGraph = tailor.isNestedGraphInteractionEnabled();
	    TSEObject graphObj = hitTesting.getGraphObjectAt(p,
	    											  getGraph(), 
	    											  considerNestedGraph);
	    
		return graphObj;
	}

	
	private TSEGraph getGraph(MouseEvent e)
	{
	    // Returns the graph under the point, or null outside every graph; isBackgroundHit and
	    // isSelectableInTriageMap combine it with a null object hit to detect background presses.
	    TSConstPoint p = getNonalignedWorldPoint(e);
	    TSEHitTesting hitTesting = getHitTesting();
	    TSToolPreferenceTailor tailor = new TSToolPreferenceTailor( 
												getSwingCanvas().getPreferenceData() );
	    TSEGraph parentGraph = hitTesting.getGraphAt(p,
	    											  getGraph() 
	    											  );
	    
	    return parentGraph;
	}
	
	public void finalizeTool()
	{
		// After the base cleanup, the wheel-zoom working values are dropped; fNewCenterRect stays
		// null until resetTool runs again, and a wheel step needs that rectangle.
		super.finalizeTool();
		fStartPointDevice = null;
		fStartPointWorld = null;
		fOriginalCenter = null;
		fNewCenterRect = null;
	}
}
