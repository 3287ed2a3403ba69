/*
 * Base for hierarchical layouts: fills a hierarchical layout input tailor on the service input
 * data from an options map, and wraps the service output in a hierarchical output tailor. The
 * input step binds the graph, selects the hierarchical style, and applies the shared generic
 * settings followed by the hierarchical ones. It returns the same input data object it was given.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.layout.TSHierarchicalLayoutInputTailor;
import com.tomsawyer.service.layout.TSHierarchicalLayoutOutputTailor;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public abstract class ADataDrivenHierarchicalLayout extends ADataDrivenLayout {

    /**
     * Package-private, so only classes in this package can subclass it; the layout type is fixed
     * and only the name varies.
     */
    ADataDrivenHierarchicalLayout(String name) {
        super("HierarchicalLayout", name);
    }

    /**
     * Attaches InputTailor to TSServiceInputData which tailors data to be consumed by Layout Style that is used by the
     * Layout Service
     * 
     */
    public TSServiceInputData populateLayoutStyleInputData(TSDGraphManager graphManager,
            TSDGraph tsGraph, TSServiceInputData tsInputData, Map<String, Object> options) {
        TSHierarchicalLayoutInputTailor hlInputTailor = new TSHierarchicalLayoutInputTailor(
                tsInputData);
        // Graph binding and style selection happen even with null options, in which case the input
        // data is returned with only those two set.
        hlInputTailor.setGraph(tsGraph);

        hlInputTailor.setAsCurrentLayoutStyle();
        if (options != null) {
            // Generic settings run first. ComponentAspectRatio is read by both steps from the same
            // map, so the value set below is the one that stays, and it equals the generic one.
            populatedGenericLayoutStyleInputData(hlInputTailor, options);

            Double componentAspectRatio = TSUtils.getDouble(options
                    .get("ComponentAspectRatio"));
            if (componentAspectRatio != null)
                hlInputTailor.setComponentAspectRatio(componentAspectRatio.doubleValue());

            // The option keys abbreviate to Const and Prop while the setters spell out constant
            // and proportional, so a renamed key must keep the short form used by the option maps.
            Double constantHorizontalSpacingBetweenNodes = TSUtils.getDouble(options
                    .get("ConstHorizontalSpacingBetweenNodes"));
            if (constantHorizontalSpacingBetweenNodes != null)
                hlInputTailor.setConstantHorizontalSpacingBetweenNodes(constantHorizontalSpacingBetweenNodes
                        .doubleValue());

            Double constantVerticalSpacingBetweenNodes = TSUtils.getDouble(options
                    .get("ConstVerticalSpacingBetweenNodes"));
            if (constantVerticalSpacingBetweenNodes != null)
                hlInputTailor.setConstantVerticalSpacingBetweenNodes(constantVerticalSpacingBetweenNodes
                        .doubleValue());

            Double proportionalVerticalSpacingBetweenNodes = TSUtils.getDouble(options
                    .get("PropVerticalSpacingBetweenNodes"));
            if (proportionalVerticalSpacingBetweenNodes != null)
                hlInputTailor.setProportionalVerticalSpacingBetweenNodes(proportionalVerticalSpacingBetweenNodes
                        .doubleValue());

            Double proportionalHorizontalSpacingBetweenNodes = TSUtils.getDouble(options
                    .get("PropHorizontalSpacingBetweenNodes"));
            if (proportionalHorizontalSpacingBetweenNodes != null)
                hlInputTailor.setProportionalHorizontalSpacingBetweenNodes(proportionalHorizontalSpacingBetweenNodes
                        .doubleValue());

            // LevelDirection and LevelAlignment are ints passed through to the tailor unchecked.
            Integer levelDirection = TSUtils.getInteger(options
                    .get("LevelDirection"));
            if (levelDirection != null)
                hlInputTailor.setLevelDirection(levelDirection.intValue());

            Integer levelAlignment = TSUtils.getInteger(options
                    .get("LevelAlignment"));
            if (levelAlignment != null)
                hlInputTailor.setLevelAlignment(levelAlignment.intValue());

            // Boolean options change the tailor only when present, so an absent key keeps the
            // tailor's default rather than forcing false.
            Boolean variableLevelSpacing = TSUtils.getBoolean(options
                    .get("VariableLevelSpacing"));

            if (variableLevelSpacing != null)
                hlInputTailor.setVariableLevelSpacing(variableLevelSpacing.booleanValue());

            Integer quality = TSUtils.getInteger(options.get("Quality"));

            if (quality != null)
                hlInputTailor.setQuality(quality.intValue());

            // HorizontalSpacingBetweenEdges, VerticalSpacingBetweenEdges and EdgeSpacing are three
            // separate keys; each is set independently, and none overrides another here.
            Double horizontalSpacingBetweenEdges = TSUtils.getDouble(options
                    .get("HorizontalSpacingBetweenEdges"));

            if (horizontalSpacingBetweenEdges != null)
                hlInputTailor.setHorizontalSpacingBetweenEdges(horizontalSpacingBetweenEdges
                        .doubleValue());

            Double verticalSpacingBetweenEdges = TSUtils.getDouble(options
                    .get("VerticalSpacingBetweenEdges"));

            if (verticalSpacingBetweenEdges != null)
                hlInputTailor.setVerticalSpacingBetweenEdges(verticalSpacingBetweenEdges
                        .doubleValue());

            Double edgeSpacing = TSUtils.getDouble(options.get("EdgeSpacing"));

            if (edgeSpacing != null)
                hlInputTailor.setEdgeSpacing(edgeSpacing.doubleValue());

            Boolean keepNodeSizes = TSUtils.getBoolean(options
                    .get("KeepNodeSizes"));

            if (keepNodeSizes != null)
                hlInputTailor.setKeepNodeSizes(keepNodeSizes.booleanValue());

            Boolean orthogonalRouting = TSUtils.getBoolean(options
                    .get("OrthogonalEdgeRouting"));

            if (orthogonalRouting != null)
                hlInputTailor.setOrthogonalRouting(orthogonalRouting.booleanValue());

            // BackwardEdgeMode is the last setting applied; like every option here, it is skipped
            // when TSUtils yields null.
            Integer backwardEdgeMode = TSUtils.getInteger(options
                    .get("BackwardEdgeMode"));

            if (backwardEdgeMode != null)
                hlInputTailor.setBackwardEdgeMode(backwardEdgeMode.intValue());
        }
        // Returns the same object that was passed in, now carrying the hierarchical tailor's
        // settings.
        return tsInputData;
    }

    /*
     * Tailors the TSServiceOutputData to facilitate mapping of Layout Output Data to the TSDGraph
     */
    public TSHierarchicalLayoutOutputTailor getHierarchicalLayoutOutputTailor(
            TSServiceOutputData serviceOutputData) {
        // Creates a new tailor on each call over the given output data, for reading hierarchical
        // results.
        return new TSHierarchicalLayoutOutputTailor(serviceOutputData);
    }
}
