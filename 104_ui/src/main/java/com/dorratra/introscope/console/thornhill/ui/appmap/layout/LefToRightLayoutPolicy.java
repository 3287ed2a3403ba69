package com.dorratra.introscope.console.thornhill.ui.appmap.layout;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.service.layout.TSGeneralLayoutInputTailor;
import com.tomsawyer.service.layout.TSHierarchicalLayoutInputTailor;
import com.tomsawyer.service.layout.TSLayoutInputTailor;

import java.util.Iterator;
import java.util.List;

/**
 * Hierarchical left to right layout policy.
 */
public class LefToRightLayoutPolicy extends ALayoutPolicy
{

    @Override
    public void applyLabelingOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        /*
         * The labeling options are used in the case where one chooses the layout service
         * which handles labels. In this case, even had we wanted to modify the position
         * of the labels we couldn't because we don't know which connectors actually have
         * labels. So it is ok not to define this method.
         */
    }


    @Override
    public void applyLayoutConstraints( List<TSENode> alignmentNodes,
                                        TSEGraphManager graphManager,
                                        TSEAllOptionsServiceInputData layoutInputData )
    {
        // A null or empty list leaves any constraints already in the input data as they are;
        // otherwise all constraints are cleared first, so only the two added below apply.
        if ( alignmentNodes == null || alignmentNodes.isEmpty() )
        {
            return;
        }
        TSLayoutInputTailor inputtailor = new TSLayoutInputTailor( layoutInputData );

        // Set the graph manager whose data is used as the input for this service.

        inputtailor.setGraphManager( graphManager );


        // Remove all the constraints
        inputtailor.removeAllConstraints();

        // Set the alignment constraints
        List<TSENode> secondaryNodeList = graphManager.getMainDisplayGraph().buildNodes( 16 );
        // The secondary nodes are every node of the main display graph that is not in
        // alignmentNodes; removeAll matches by equals.
        secondaryNodeList.removeAll( alignmentNodes );

        // Here we align the x coordinate for nodes in the node list
        inputtailor.addAlignmentConstraint( alignmentNodes, 0, 0, 1 );

        // Separate the nodes.
        inputtailor.addSeparationConstraint( alignmentNodes, // Constraint nodes
                                             secondaryNodeList, // secondary nodes
                                             0, // separation orientation
                                             60.0, // minimum gap
                                             1 );
    }


    @Override
    public void applyLayoutOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        // The hierarchical style and level direction are set on every graph the manager builds,
        // not only on the main display graph chosen in applyLayoutStyle.
        TSHierarchicalLayoutInputTailor inputtailor = new TSHierarchicalLayoutInputTailor( layoutInputData );

        // Getting the list of all the graphs in the graph manager
        List<TSEGraph> graphs = graphManager.buildGraphs( 16 );
        for ( TSEGraph graph : graphs )
        {
            inputtailor.setGraph( graph );
            inputtailor.setAsCurrentLayoutStyle();
            // left to right level direction
            inputtailor.setLevelDirection( 0 );

        }
        TSGeneralLayoutInputTailor tailor = new TSGeneralLayoutInputTailor( layoutInputData,
            graphManager.getMainDisplayGraph() );
        // Only connectors of the main display graph are marked movable, which lets the layout
        // reposition them.
        Iterator itrConnector = graphManager.getMainDisplayGraph().buildConnectors( 16 ).iterator();
        while ( itrConnector.hasNext() )
        {

            TSEConnector connector = (TSEConnector) itrConnector.next();
            tailor.setMovable( connector, true );
        }

    }


    /**
     * applyPolicy calls this before applyLayoutOptions, and both select the hierarchical style for
     * the main display graph.
     */
    @Override
    public void applyLayoutStyle( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        TSHierarchicalLayoutInputTailor inputtailor = new TSHierarchicalLayoutInputTailor( layoutInputData );
        // Set the graph whose data is used as the input for this service.
        inputtailor.setGraph( graphManager.getMainDisplayGraph() );

        // Set the current layout style. This property is serialized in the
        // graph data so that the graph can be always laid out the
        // same way each time.
        inputtailor.setAsCurrentLayoutStyle();
    }


    @Override
    public void applyRoutingOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        /*
         * The routing options are used in the case where one chooses to
         * layout the graph in such a way that the all connector are drawn
         * orthogonally. There are no such choices in our plugin. So it is
         * ok not to define this method.
         */

    }


    @Override
    public String getPolicyName()
    {
        // This must match the key under which LayoutPolicyManager registers the policy; the same
        // instance is also registered under the default name but still reports this name.
        return LayoutPolicyManager.kLEFT_TO_RIGHT_LAYOUT_POLICY;
    }

}
