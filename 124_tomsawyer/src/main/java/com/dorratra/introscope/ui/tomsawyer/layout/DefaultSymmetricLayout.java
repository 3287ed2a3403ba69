/*
 * Default symmetric layout, created by LayoutFactory for the name DefaultSymmetricLayout.
 * populateInputData makes input data if needed and runs the single operation step matching
 * serviceName. It always ends with the symmetric style step that sets node spacing and quality,
 * and its edge-routing and labeling steps pass the data through.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;

import java.util.Map;

public class DefaultSymmetricLayout extends ADataDrivenSymmetricLayout {

    /**
     * <p>Constructor for DefaultSymmetricLayout.</p>
     */
    public DefaultSymmetricLayout() {
        super("DefaultSymmetricLayout");
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateInputData(String serviceName,
                                                TSDGraphManager tsDgm,
                                                TSDGraph tsDg,
                                                TSServiceInputData inputData,
                                                Map<String, Object> dataParameterMap) {
        // Creating the data here lets the later steps assume inputData is not null.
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

        // Example: LabelingOperation with Quality 2 leaves the data unchanged in the labeling
        // step, and the style step then records quality 2. Any unmatched serviceName gives the
        // same result.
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
