/*
 * Default hierarchical layout that builds service input data. populateInputData creates data when
 * given null and runs the layout step only for LayoutOperation. It passes edge-routing and
 * labeling through unchanged and always finishes with the hierarchical style step.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;

import java.util.Map;

public class DefaultHierarchicalLayout extends ADataDrivenHierarchicalLayout {

    /**
     * <p>Constructor for DefaultHierarchicalLayout.</p>
     */
    DefaultHierarchicalLayout() {
        // This constructor has no public modifier, so it is reachable only from this package.
        // Elsewhere an instance can be obtained through LayoutFactory with the name
        // DefaultHierarchicalLayout.
        super("DefaultHierarchicalLayout");
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateInputData(String serviceName,
                                                TSDGraphManager tsDgm,
                                                TSDGraph tsDg,
                                                TSServiceInputData inputData,
                                                Map<String, Object> dataParameterMap) {
        if (inputData == null) {
            inputData = createInputData();
        }

        if (serviceName != null && serviceName.equals("LayoutOperation")) {
            inputData = populateLayoutInputData(tsDgm, inputData, dataParameterMap);
        } else if (serviceName != null && serviceName.equals("EdgeRoutingOperation")) {
            inputData = populateEdgeRoutingInputData(tsDgm, inputData, dataParameterMap);
        } else if (serviceName != null && serviceName.equals("LabelingOperation")) {
            inputData = populateLabelingInputData(tsDgm, inputData, dataParameterMap);
        }

        // The style step runs after the operation step, so for LayoutOperation it works on data
        // already filled by populateLayoutInputData. For a null serviceName, it is the only step
        // besides creating the data.
        inputData = populateLayoutStyleInputData(tsDgm, tsDg, inputData, dataParameterMap);

        return inputData;
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateEdgeRoutingInputData(TSDGraphManager tsDgm, TSServiceInputData data, Map<String, Object> dataParameterMap) {
        return data;
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateLabelingInputData(TSDGraphManager tsDgm, TSServiceInputData data, Map<String, Object> dataParameterMap) {
        return data;
    }

}
