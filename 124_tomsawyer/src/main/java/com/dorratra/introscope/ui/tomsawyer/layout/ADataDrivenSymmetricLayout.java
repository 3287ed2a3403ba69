/*
 * Fills service input data with symmetric layout settings. A TSSymmetricLayoutInputTailor over the
 * caller's inputData binds the graph, marks symmetric as the current style and applies shared
 * parameters. It then applies optional NodeSpacing and Quality values, and the same inputData is
 * returned.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSSymmetricLayoutInputTailor;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public abstract class ADataDrivenSymmetricLayout extends ADataDrivenLayout {

    /**
     * <p>ADataDrivenSymmetricLayout constructor.</p>
     *
     * @param name a {@link java.lang.String} object.
     */
    public ADataDrivenSymmetricLayout(String name) {
        super("SymmetricLayout", name);
    }

    /** {@inheritDoc} */
    @Override
    public TSServiceInputData populateLayoutStyleInputData(TSDGraphManager graphManager, TSDGraph graph, TSServiceInputData inputData, Map<String, Object> inDataParameterMap) {
        TSSymmetricLayoutInputTailor inputDataTailor =
                new TSSymmetricLayoutInputTailor(inputData);
        inputDataTailor.setGraph(graph);
        inputDataTailor.setAsCurrentLayoutStyle();

        // A null map leaves only the graph and the style recorded.
        if (inDataParameterMap != null) {
            populatedGenericLayoutStyleInputData(inputDataTailor, inDataParameterMap);
            Double nsParam = TSUtils.getDouble(inDataParameterMap.get("NodeSpacing"));
            if (nsParam != null) {
                inputDataTailor.setNodeSpacing(nsParam);
            }
            // Quality is read as an integer. If it is absent or converts to null, it keeps its
            // current value, whatever NodeSpacing does.
            Integer qualityParam = TSUtils.getInteger(inDataParameterMap.get("Quality"));
            if (qualityParam != null) {
                inputDataTailor.setQuality(qualityParam);
            }
        }

        return inputData;
    }
}
