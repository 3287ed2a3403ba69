/*
 * Base for circular layouts: fills a circular layout input tailor on the service input data from
 * an options map, after the shared component and disconnected-node settings.
 */
package com.dorratra.introscope.ui.tomsawyer.layout;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSCircularLayoutInputTailor;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public abstract class ADataDrivenCircularLayout extends ADataDrivenLayout {

    public ADataDrivenCircularLayout(String name) {
        // The layout type is fixed here; subclasses supply only the name.
        super("CicularLayout", name);
    }

    public TSServiceInputData populateLayoutStyleInputData(TSDGraphManager graphManager,
            TSDGraph tsGraph, TSServiceInputData tsInputData, Map<String, Object> options) {

        TSCircularLayoutInputTailor layoutStyleInputTailor = new TSCircularLayoutInputTailor(
                tsInputData);

        // Binding the graph and marking circular as the current layout style happen even with null
        // options, which leaves every other setting at the tailor's defaults.
        layoutStyleInputTailor.setGraph(tsGraph);
        layoutStyleInputTailor.setAsCurrentLayoutStyle();
        if (options != null) {
            populatedGenericLayoutStyleInputData(layoutStyleInputTailor, options);
            // Each key below is applied only when TSUtils yields a non-null value. The key names,
            // such as MinimumNumberOfClustors, must match the option maps exactly as spelled.
            Integer minClusters = TSUtils.getInteger(options
                    .get("MinimumNumberOfClustors"));
            if (minClusters != null)
                layoutStyleInputTailor.setMinNumberOfClusters(minClusters.intValue());

            Integer maxClusters = TSUtils.getInteger(options
                    .get("MaximumNumberOfClustors"));
            if (maxClusters != null)
                layoutStyleInputTailor.setMaxNumberOfClusters(maxClusters.intValue());

            Double sizeFactor = TSUtils.getDouble(options
                    .get("ClusterSizeFactor"));
            if (sizeFactor != null)
                layoutStyleInputTailor.setClusterSizeFactor(sizeFactor.doubleValue());

            Double balance = TSUtils.getDouble(options.get("Balance"));

            if (balance != null)
                layoutStyleInputTailor.setBalance(balance.doubleValue());

            // ClusterLayoutStyle, like Quality below, is an int passed to the tailor without any
            // range check.
            Integer clusterLayoutStyle = TSUtils.getInteger(options
                    .get("ClusterLayoutStyle"));
            if (clusterLayoutStyle != null)
                layoutStyleInputTailor.setClusterLayoutStyle(clusterLayoutStyle.intValue());

            Double nodeSpacing = TSUtils.getDouble(options.get("NodeSpacing"));

            if (nodeSpacing != null)
                layoutStyleInputTailor.setNodeSpacing(nodeSpacing.doubleValue());

            Double clusterSpacing = TSUtils.getDouble(options
                    .get("ClusterSpacing"));

            if (clusterSpacing != null)
                layoutStyleInputTailor.setClusterSpacing(clusterSpacing.doubleValue());

            Integer quality = TSUtils.getInteger(options.get("Quality"));

            if (quality != null)
                layoutStyleInputTailor.setQuality(quality.intValue());

        }

        return null;
    }
}
