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
 * Hierarchical top to bottom layout policy.
 */
public class TopToBottomLayoutPolicy extends ALayoutPolicy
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
        // A null or empty list keeps the existing constraints; otherwise they are all removed, and
        // only the alignment and separation constraints below are added.
        if ( alignmentNodes == null || alignmentNodes.isEmpty() )
        {
            return;
        }
        TSLayoutInputTailor inputtailor = new TSLayoutInputTailor( layoutInputData );

        // Set the graph Manager whose data is used as the input for this service.

        inputtailor.setGraphManager( graphManager );

        // Remove all the Constraints
        inputtailor.removeAllConstraints();

        // Set the Alignment Constraints
        List<TSENode> SecondaryNodesList = graphManager.getMainDisplayGraph().buildNodes( 16 );
        // The secondary nodes are the main display graph's nodes minus the alignment nodes, with
        // removal by equals.
        SecondaryNodesList.removeAll( alignmentNodes );

        // Here we align the y coordinate for nodes in the node list
        inputtailor.addAlignmentConstraint( alignmentNodes, 1, 0, 1 );

        // Separate the nodes.
        inputtailor.addSeparationConstraint( alignmentNodes, // Constraint nodes
                                             SecondaryNodesList, // secondary nodes
                                             3, // separation orientation
                                             60.0, // minimum gap
                                             1 );
    }


    @Override
    public void applyLayoutOptions( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        // Every graph from buildGraphs gets the hierarchical style with this level direction,
        // which is the only value that differs from the left-to-right options.
        TSHierarchicalLayoutInputTailor inputtailor = new TSHierarchicalLayoutInputTailor( layoutInputData );
        List<TSEGraph> graphs = graphManager.buildGraphs( 16 );
        for ( TSEGraph Graph : graphs )
        {
            inputtailor.setGraph( Graph );
            inputtailor.setAsCurrentLayoutStyle();
            // top to bottom level direction
            inputtailor.setLevelDirection( 3 );

        }

        TSGeneralLayoutInputTailor tailor = new TSGeneralLayoutInputTailor( layoutInputData, graphManager.getMainDisplayGraph() );

        // Marks each connector of the main display graph movable so the layout may move it;
        // connectors of other graphs are left unchanged.
        Iterator itrConnector = graphManager.getMainDisplayGraph().buildConnectors( 16 ).iterator();
        while ( itrConnector.hasNext() )
        {
            TSEConnector connector = (TSEConnector) itrConnector.next();
            tailor.setMovable( connector, true );
        }
    }


    /**
     * Runs before applyLayoutOptions in applyPolicy; both set the hierarchical style on the main
     * display graph.
     */
    @Override
    public void applyLayoutStyle( TSEGraphManager graphManager, TSEAllOptionsServiceInputData layoutInputData )
    {
        TSHierarchicalLayoutInputTailor inputtailor = new TSHierarchicalLayoutInputTailor( layoutInputData );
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
        // This must equal the key this policy is registered under in LayoutPolicyManager.
        return LayoutPolicyManager.kTOP_TO_BOTTOM_LAYOUT_POLICY;
    }

}
