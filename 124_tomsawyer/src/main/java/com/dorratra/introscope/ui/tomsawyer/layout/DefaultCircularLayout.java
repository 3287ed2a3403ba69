/*
 * Default circular layout, registered under the name DefaultCircularLayout, the key LayoutFactory
 * uses to create it. populateInputData makes sure an input data object exists, runs at most one
 * operation-specific step chosen by serviceName, and then always adds layout-style data from the
 * circular base class. Its edge-routing and labeling steps return the data unchanged.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;

import java.util.Map;

/**
 * <p>DefaultCircularLayout class.</p>
 */
public class DefaultCircularLayout extends ADataDrivenCircularLayout {

    /**
     * <p>Constructor for DefaultCircularLayout.</p>
     */
    public DefaultCircularLayout() {
        super("DefaultCircularLayout");
    }

    /**
     * <p>populateInputData.</p>
     *
     * @param serviceName a {@link java.lang.String} object.
     * @param tsDgm a {@link com.tomsawyer.drawing.TSDGraphManager} object.
     * @param tsDg a {@link com.tomsawyer.drawing.TSDGraph} object.
     * @param inputData a {@link com.tomsawyer.service.TSServiceInputData} object.
     * @param dataParameterMap a {@link java.util.Map} object.
     * @return a {@link com.tomsawyer.service.TSServiceInputData} object.
     */
    @Override
    public TSServiceInputData populateInputData(String serviceName,
                                                TSDGraphManager tsDgm,
                                                TSDGraph tsDg,
                                                TSServiceInputData inputData,
                                                Map<String, Object> dataParameterMap) {
        // A null inputData is replaced by a fresh one, so a caller can pass null on the first call
        // and use the returned object afterward.
        if (inputData == null) {
            inputData = createInputData();
        }

        // Only exact, case-sensitive names pick a step. A null serviceName, or another one such as
        // LayoutOperations, skips straight to the style step.
        if (serviceName != null && serviceName.equals("LayoutOperation")) {
            inputData = populateLayoutInputData(tsDgm, inputData, dataParameterMap);
        } else if (serviceName != null && serviceName.equals("EdgeRoutingOperation")) {
            inputData = populateEdgeRoutingInputData(tsDgm, inputData, dataParameterMap);
        } else if (serviceName != null && serviceName.equals("LabelingOperation")) {
            inputData = populateLabelingInputData(tsDgm, inputData, dataParameterMap);
        }
        // This runs for every serviceName, so EdgeRoutingOperation and LabelingOperation calls,
        // whose own steps do nothing here, still receive the style settings.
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
