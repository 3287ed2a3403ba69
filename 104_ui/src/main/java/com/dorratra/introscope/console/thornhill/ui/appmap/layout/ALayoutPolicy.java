package com.dorratra.introscope.console.thornhill.ui.appmap.layout;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceException;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.layout.TSLayoutInputTailor;
import com.tomsawyer.service.layout.client.TSApplyLayoutResults;
import com.tomsawyer.service.layout.client.TSLayoutProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the layout policies.
 */
public abstract class ALayoutPolicy
{
    /**
     * The layout proxy.
     */
    private TSLayoutProxy fLayoutProxy = new TSLayoutProxy();


    /**
     * Applies the policy on the nodes in the canvas or on all the nodes in the graph manager if nodes are empty.
     *
     * @param  alignmentNodes  the nodes on which the policy is applied.
     * @param  canvas          the canvas that displays the graph owned by the graph manager.
     * @param  fitInView       currently unused.
     */
    public void applyPolicy( List<TSENode> alignmentNodes, TSSwingCanvas canvas, boolean fitInView )
    {
        // The graph manager displayed in all the canvas.
        final TSEGraphManager graphManager = canvas.getGraphManager();

        // Save the state of the graph manager event manager.
        boolean isEventsFired = graphManager.getEventManager().isFiringEvents();

        // Turn off the event firing on the graph manager.
        graphManager.getEventManager().setFireEvents( false );

        // Create a new layout service input data.
        final TSEAllOptionsServiceInputData layoutInputData = new TSEAllOptionsServiceInputData( graphManager );

        // Get the input adapter for layout data.
        TSLayoutInputTailor inputtailor = new TSLayoutInputTailor( layoutInputData );

        // Set the graph manager whose data is used as the input for this service.
        inputtailor.setGraphManager( graphManager );

        // Apply the layout style
        applyLayoutStyle( graphManager, layoutInputData );

        // Apply the layout options.
        applyLayoutOptions( graphManager, layoutInputData );

        // Apply the layout constraints.
        applyLayoutConstraints( alignmentNodes, graphManager, layoutInputData );

        // The hooks run in a fixed order (style, options, constraints, routing, labeling), and all
        // write into the same layoutInputData, so a later hook can rely on what the earlier ones
        // set.
        applyRoutingOptions( graphManager, layoutInputData );

        applyLabelingOptions( graphManager, layoutInputData );
        // The emptiness check comes after every hook has run, so the hooks are called even for an
        // empty graph; this early return still restores the saved event state before redrawing.
        if ( graphManager.getMainDisplayGraph().nodes().size() == 0  && canvas != null )
        {
            // there is nothing to layout
            graphManager.getEventManager().setFireEvents( isEventsFired );
            canvas.drawGraph();
            canvas.repaint();
            return;
        }

        // Enlarge the nodes temporarily so the layout leaves extra space around them.
        List<TSENode> nodes = graphManager.getMainDisplayGraph().nodes();

        // Each node grows by 8.0 in width and height before the run; for example, a 100 x 40 node
        // is laid out as 108 x 48, so its neighbours are placed as if it were that large.
        for ( TSENode node : nodes )
        {
            node.setWidth( node.getWidth() + 8.0 );
            node.setHeight( node.getHeight() + 8.0 );
        }
        try
        {
            // run the layout on the graph manager's data using the service
            // parameters specified.
            TSServiceOutputData outputServiceData = new TSServiceOutputData();
            // The computed layout lands in outputServiceData; the apply step below carries it over
            // to the layout data.
            fLayoutProxy.run( layoutInputData, outputServiceData );

            // Create a new instance of TSApplyLayoutResults.  This object
            // is passed to the 'apply' method of the layout service to
            // define how the results are applied to the layout data.
            TSApplyLayoutResults applyLayoutResults = new TSApplyLayoutResults();
            applyLayoutResults.apply( layoutInputData, outputServiceData );

            // Connector centers are captured after the layout but before the nodes shrink, and are
            // set back afterwards, so the connectors keep the positions computed for the enlarged
            // nodes instead of following the resize.
            List<TSEConnector> connectors = graphManager.getMainDisplayGraph().buildConnectors( 16 );
            Map<TSEConnector, TSConstPoint> connectorCenterMap = new HashMap<TSEConnector, TSConstPoint>();

            // Remember the connector positions, restore the node sizes and then put the connectors back.
            for ( TSEConnector connector : connectors )
            {
                connectorCenterMap.put( connector, connector.getCenter() );
            }

            // Subtracts exactly the 8.0 added before the run, using the same nodes list, so after
            // a successful layout every node is back to its original size.
            for ( TSENode node : nodes )
            {
                node.setWidth( node.getWidth() - 8.0 );
                node.setHeight( node.getHeight() - 8.0 );
            }
            for ( TSEConnector connector : connectors )
            {
                connector.setCenter( connectorCenterMap.get( connector ) );
            }
            // Restores the saved state rather than turning events on, so a caller that had event
            // firing off keeps it off.
            graphManager.getEventManager().setFireEvents( isEventsFired );
            if ( canvas != null )
            {
                // Use fitInCanvas method to scroll graph to the top left corner of the canvas
                // and resize canvas bounds to be as big as the graph.
                canvas.fitInCanvas( false );
                canvas.drawGraph();
                canvas.repaint();
            }
        }
        catch ( TSServiceException e )
        {
            // some error has occurred
            for ( TSENode node : nodes )
            {
                node.setWidth( node.getWidth() - 8.0 );
                node.setHeight( node.getHeight() - 8.0 );
            }
            graphManager.getEventManager().setFireEvents( isEventsFired );
            // A failed layout only logs the error code; the canvas is neither redrawn nor
            // repainted.
            System.err.println( "Layout failed. Error code: " + e.getErrorCode() );
        }
    }


    /**
     * Applies the layout style to the graph. Override this method to customize the behaviour of the policy.
     *
     * @param  graphManager the graph manager.
     * @param  layoutInputData - an object adapter used to define the input parameters
     *             for this service.
     */
    public abstract void applyLayoutStyle( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData );

    /**
     * Applies the layout options to the graph. Override this method to customize the behaviour of the policy.
     *
     * @param  graphManager the graph manager.
     * @param  layoutInputData - an object adapter used to define the input parameters
     *             for this service.
     */
    public abstract void applyLayoutOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData );

    /**
     * Applies the layout constraints to the graph. Override this method to customize the behaviour of the policy.
     *
     * @param  alignmentNodes nodes on which the alignment constraints are applied.
     * @param  graphManager the graph manager.
     * @param  layoutInputData - an object adapter used to define the input parameters
     *             for this service.
     */
    public abstract void applyLayoutConstraints( List<TSENode> alignmentNodes, TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData );

    /**
     * Applies the routing options to the graph. Override this method to customize the behaviour of the policy.
     *
     * @param  graphManager the graph manager.
     * @param  layoutInputData - an object adapter used to define the input parameters
     *             for this service.
     */
    public abstract void applyRoutingOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData );

    /**
     * Applies the labeling options to the graph. Override this method to customize the behaviour of the policy.
     *
     * @param  graphManager the graph manager.
     * @param  layoutInputData - an object adapter used to define the input parameters
     *             for this service.
     */
    public abstract void applyLabelingOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData );


    /**
     * Provides the logical name of the layout policy.
     * @return the logical name of the layout policy.
     */
    abstract public String getPolicyName();

}
