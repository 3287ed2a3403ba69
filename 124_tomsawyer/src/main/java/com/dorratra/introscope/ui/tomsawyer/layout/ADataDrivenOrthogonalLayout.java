/*
 * Fills Tom Sawyer service input data with orthogonal layout settings for one graph.
 * populateLayoutStyleInputData wraps the given inputData in a TSOrthogonalLayoutInputTailor, binds
 * the graph and marks orthogonal as the current style. It then copies shared parameters, optional
 * spacing values and a node-size flag from the map. The tailor writes into the caller's inputData,
 * and that same object is returned.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSOrthogonalLayoutInputTailor;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public abstract class ADataDrivenOrthogonalLayout extends ADataDrivenLayout {

    /**
     * <p>ADataDrivenOrthogonalLayout constructor.</p>
     *
     * @param name a {@link java.lang.String} object.
     */
    public ADataDrivenOrthogonalLayout(String name) {
        // Every subclass passes this same style string, so orthogonal layouts differ from one
        // another only by name.
        super("OrthogonalLayout", name);
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateLayoutStyleInputData(TSDGraphManager graphManager, TSDGraph graph, TSServiceInputData inputData, Map<String, Object> inDataParameterMap) {
        TSOrthogonalLayoutInputTailor inputDataTailor =
                new TSOrthogonalLayoutInputTailor(inputData);
        // The graph is bound before the style is marked and before any option is set, so the
        // values below are recorded for this graph.
        inputDataTailor.setGraph(graph);
        inputDataTailor.setAsCurrentLayoutStyle();
        // With a null map only the graph and the style are recorded, and no option is touched.
        if (inDataParameterMap != null) {
            populatedGenericLayoutStyleInputData(inputDataTailor, inDataParameterMap);

            // Each key is optional and independent: a missing key, or one that TSUtils.getDouble
            // returns null for, leaves that setting as it was. A map holding only
            // HorizontalSpacingBetweenEdges therefore changes just that one value.
            Double hseParam = TSUtils.getDouble(inDataParameterMap.get("HorizontalSpacingBetweenEdges"));
            if (hseParam != null) {
                inputDataTailor.setHorizontalSpacingBetweenEdges(hseParam);
            }
            Double vseParam = TSUtils.getDouble(inDataParameterMap.get("VerticalSpacingBetweenEdges"));
            if (vseParam != null) {
                inputDataTailor.setVerticalSpacingBetweenEdges(vseParam);
            }

            Double hsnParam = TSUtils.getDouble(inDataParameterMap.get("HorizontalSpacingBetweenNodes"));
            if (hsnParam != null) {
                inputDataTailor.setHorizontalSpacingBetweenNodes(hsnParam);
            }
            Double vsnParam = TSUtils.getDouble(inDataParameterMap.get("VerticalSpacingBetweenNodes"));
            if (vsnParam != null) {
                inputDataTailor.setVerticalSpacingBetweenNodes(vsnParam);
            }

            Boolean knsParam = TSUtils.getBoolean(inDataParameterMap.get("KeepNodeSizes"));
            if (knsParam != null) {
                inputDataTailor.setKeepNodeSizes(knsParam);
            }
        }
        return inputData;
    }
}
