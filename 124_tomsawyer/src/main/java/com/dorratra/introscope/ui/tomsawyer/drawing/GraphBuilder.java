/*
 * A graph builder that leaves geometry untouched and copies margin and nested-view spacing values
 * from the attribute map onto the graph's tailor. Each value is read as a Double, and a combined
 * key takes precedence over its four per-side keys.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.TSGraphTailor;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graphicaldrawing.TSEGraph;

import java.util.Map;

public class GraphBuilder extends AGraphBuilder {

    public GraphBuilder() {
        super("DefaultGraph");
    }

    /**
     * Returns the graph unchanged, whatever the attributes hold.
     */
    @Override
    public TSGraph assignGeometricAttributes( TSGraph graph, Map<String, Object> attributes ) {
        //no default values for geometric attributes of a graph.   
        return graph;
    }

    @Override
    public TSGraph assingGraphicalAttributes( TSGraph graph, Map<String, Object> attributes ) {
        // Only a TSEGraph supplies a tailor here; any other graph, or a null map, is returned
        // untouched.
        if(graph instanceof TSEGraph && attributes != null ){
            TSEGraph eGraph = (TSEGraph)graph;
            TSGraphTailor tailor = eGraph.getTailor();
            //getting tailor properties as double type
            Double var = (Double)attributes.get("Margin");
            // Margin wins over the side keys: with Margin=10.0 and LeftMargin=3.0 only
            // setMargin(10.0) runs, and LeftMargin is never read.
            if(var != null) tailor.setMargin(var);
            else {
                var = (Double)attributes.get("BottomMargin");
                if(var != null) tailor.setBottomMargin(var);
                var = (Double)attributes.get("TopMargin");
                if(var != null) tailor.setTopMargin(var);
                var = (Double)attributes.get("LeftMargin");
                if(var != null) tailor.setLeftMargin(var);
                var = (Double)attributes.get("RightMargin");
                if(var != null) tailor.setRightMargin(var);
            }
            // Same precedence applies to spacing: when NestedViewSpacing is present, the four
            // per-side spacing keys are not read.
            var = (Double)attributes.get("NestedViewSpacing");
            if(var != null) tailor.setNestedViewSpacing(var);
            else {
                var = (Double)attributes.get("BottomNVSpacing");
                if(var != null) tailor.setBottomNestedViewSpacing(var);
                // The key for top spacing is TobNVSpacing exactly as spelled here.
                var = (Double)attributes.get("TobNVSpacing");
                if(var != null) tailor.setTopNestedViewSpacing(var);
                var = (Double)attributes.get("LeftNVSpacing");
                if(var != null) tailor.setLeftNestedViewSpacing(var);
                var = (Double)attributes.get("RightNVSpacing");
                if(var != null) tailor.setRightNestedViewSpacing(var);
            }
        }
        return graph;
    }
}
