package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceException;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.layout.TSGeneralLayoutInputTailor;
import com.tomsawyer.service.layout.TSLabelingOutputTailor;
import com.tomsawyer.service.layout.TSLayoutInputTailor;
import com.tomsawyer.service.layout.TSLayoutOutputTailor;
import com.tomsawyer.service.layout.client.TSApplyLayoutResults;
import com.tomsawyer.service.layout.client.TSLayoutProxy;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

/**
 * 
 * A wrapper around the layout service and its settings. The different parts of the layout input are configured by
 * separate populate...InputData() methods from a map of data properties, so that clients work with those properties
 * instead of the TSServiceInputData directly. Subclasses supply the layout style specific parts.
 * 
 */

public abstract class ADataDrivenLayout {

    /**
     * Type of this Layout
     */
    private String fType;
    /**
     * Name of this Layout
     */
    private String fName;

    /**
     * One proxy per layout instance, created in the constructor and reused for every run.
     */
    private TSLayoutProxy layoutProxy;

    public ADataDrivenLayout(String type, String name) {
        this.fType = type;
        this.fName = name;
        layoutProxy = new TSLayoutProxy();
    }

    /**
     * Runs the layout service on the given input data and returns its output.
     * 
     * @param tsInputData
     */
    public TSServiceOutputData layout(TSServiceInputData tsInputData) {
        // Service exceptions are only printed. Callers always get an output object, never null,
        // which is empty if the run failed.
        TSServiceOutputData tsOutData = new TSServiceOutputData();
        try {
            layoutProxy.run(tsInputData, tsOutData);
        } catch (TSServiceException e) {
            System.out.println(e);
        }
        return tsOutData;
    }

    /**
     * Runs the layout service and applies its results to the graph.
     * 
     * @param tsInputData
     */
    public TSServiceOutputData layoutAndApplyResults(TSServiceInputData tsInputData) {
        // Results are applied even after a failed run, using whatever output data exists.
        TSServiceOutputData tsOutputData = layout(tsInputData);
        applyResults(tsInputData, tsOutputData);
        return tsOutputData;
    }

    /**
     * Once the Results from the Layout Service have been obtained, they need to be applied to the graph, since the
     * service only generated the output data.
     * 
     * @param inputData
     * @param outputData
     */
    public void applyResults(TSServiceInputData inputData, TSServiceOutputData outputData) {
        // A new applier is made per call; it holds no state between calls.
        TSApplyLayoutResults applyLayoutResults = new TSApplyLayoutResults();
        applyLayoutResults.apply(inputData, outputData);
    }

    /**
     * Should be appropriately implemented by type of concrete object.
     */
    public abstract TSServiceInputData populateInputData(String traversalHint,
            TSDGraphManager graphManager, TSDGraph tsGraph, TSServiceInputData tsInputData,
            Map<String, Object> dataProperties);

    /**
     * Each populate method attaches its tailor to the shared tsInputData passed in.
     */
    public abstract TSServiceInputData populateLayoutStyleInputData(TSDGraphManager graphManager,
            TSDGraph tsGraph, TSServiceInputData tsInputData, Map<String, Object> dataProperties);

    public abstract TSServiceInputData populateLabelingInputData(TSDGraphManager graphManager,
            TSServiceInputData tsInputData, Map<String, Object> dataProperties);

    public abstract TSServiceInputData populateEdgeRoutingInputData(TSDGraphManager graphManager,
            TSServiceInputData tsInputData, Map<String, Object> dataProperties);

    /**
     * Reads five optional keys; with a null map nothing changes. The "DiconnectedNode" keys must
     * be spelled as written here.
     */
    public void populatedGenericLayoutStyleInputData(
            TSGeneralLayoutInputTailor generalLayoutInputTailor, Map<String, Object> dataProperties) {
        if (dataProperties != null) {
            Double aspectRatio = TSUtils.getDouble(dataProperties
                    .get("ComponentAspectRatio"));
            if (aspectRatio != null)
                generalLayoutInputTailor.setComponentAspectRatio(aspectRatio.doubleValue());

            Double constantSpacing = TSUtils.getDouble(dataProperties
                    .get("ComponentConstantSpacing"));
            if (constantSpacing != null)
                generalLayoutInputTailor.setComponentConstantSpacing(constantSpacing.doubleValue());

            Double propotionalSpacing = TSUtils.getDouble(dataProperties
                    .get("ComponentProportionalSpacing"));
            if (propotionalSpacing != null)
                generalLayoutInputTailor.setComponentProportionalSpacing(propotionalSpacing.doubleValue());

            Double disNodeConstSpacing = TSUtils.getDouble(dataProperties
                    .get("DiconnectedNodeConstantSpacing"));
            if (disNodeConstSpacing != null)
                generalLayoutInputTailor.setDisconnectedNodeConstantSpacing(disNodeConstSpacing
                        .doubleValue());

            Double disNodeProportionalSpacing = TSUtils.getDouble(dataProperties
                    .get("DiconnectedNodePropSpacing"));
            if (disNodeProportionalSpacing != null)
                generalLayoutInputTailor.setDisconnectedNodeProportionalSpacing(disNodeProportionalSpacing
                        .doubleValue());

        }
    }

    /**
     * Attaches InputTailor to TSServiceInputData which tailors data to be consumed by Layout Operation that is used by
     * the Layout Service
     * 
     */
    public TSServiceInputData populateLayoutInputData(TSDGraphManager graphManager,
            TSServiceInputData tsInputData, Map<String, Object> dataProperties) {
        TSLayoutInputTailor layoutInputTailor = new TSLayoutInputTailor(tsInputData);
        layoutInputTailor.setGraphManager(graphManager);
        // Graph manager and operation are set even when dataProperties is null.
        layoutInputTailor.setAsCurrentOperation();
        if (dataProperties != null) {
            // Absent keys leave the tailor's own defaults in place.
            Boolean performLabeling = TSUtils.getBoolean(dataProperties
                    .get("PerformLabeling"));
            if (performLabeling != null)
                layoutInputTailor.setPerformLabeling(performLabeling.booleanValue());

            Boolean incrementalLayout = TSUtils.getBoolean(dataProperties
                    .get("IncrementalLayout"));
            if (incrementalLayout != null)
                layoutInputTailor.setIncrementalLayout(incrementalLayout.booleanValue());

            new TSGeneralLayoutInputTailor(tsInputData);
        }
        return tsInputData;
    }

    /**
     * Returns fresh, empty input data for the populate methods to fill.
     */
    public TSServiceInputData createInputData() {
        return new TSServiceInputData();
    }

    /*
     * Returns the TSLayoutOutputTailor for accessing the properties of tsOutputData in a structured format.
     */
    public TSLayoutOutputTailor getLayoutOutputTailor(TSServiceOutputData serviceOutputData) {
        // A new tailor is made over the output data on every call.
        return new TSLayoutOutputTailor(serviceOutputData);
    }
    
    /*
     * Returns the TSLabelingOutputTailor for accessing the properties of tsOutputData in a structured format.
     */
    public TSLabelingOutputTailor getLabelingOutputTailor(TSServiceOutputData serviceOutputData) {
        return new TSLabelingOutputTailor(serviceOutputData);
    }
    
    public String getType() {
        return this.fType;
    }

    public void setType(String type) {
        this.fType = type;
    }

    public String getName() {
        return this.fName;
    }

    public void setName(String name) {
        this.fName = name;
    }
}
