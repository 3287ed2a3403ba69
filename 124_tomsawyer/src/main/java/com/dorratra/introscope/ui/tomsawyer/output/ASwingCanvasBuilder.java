/*
 * Base for builders of Swing canvases, tagged with the type SwingCanvas so OutputFactory files
 * them in its Swing map under their name. setPreferences shows the canvas and resets its work
 * bounds and scroll bars. When a parameter map is given, it then applies each option from the map,
 * or a fixed default when the key is missing or converts to null. Fit, centering, border, size and
 * opacity are set on the canvas itself, while tooltip, zoom and scroll-bar options go through a
 * preference tailor over the canvas's preference data.
 */
package com.dorratra.introscope.ui.tomsawyer.output;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.interactive.swing.TSSwingCanvasPreferenceTailor;
import com.dorratra.introscope.ui.tomsawyer.TSAttributeValues;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.awt.Dimension;
import java.util.Map;

public abstract class ASwingCanvasBuilder extends AOutputCanvasBuilder<TSBaseSwingCanvas> {


    public ASwingCanvasBuilder(String name) {
        super("SwingCanvas", name);
    }


    /** {@inheritDoc} */
    @Override
    public TSBaseSwingCanvas setPreferences(TSBaseSwingCanvas canvas, Map<String, Object> parameters) {
        canvas.setVisible(true);
        canvas.resetWorkBounds();
        canvas.updateScrollBarValues();

        // With a null map only the three steps above run, so size, opacity, zoom limits and the
        // other defaults below are not applied.
        if (parameters != null) {
            Boolean fitInCanvasParameter = TSUtils.getBoolean(parameters.get("FitInCanvas"));
            if (fitInCanvasParameter != null) {
                canvas.fitInCanvas(fitInCanvasParameter);
            } else {
                canvas.fitInCanvas(true);
            }
            canvas.growWorkBounds();

            Boolean centerGraphParameter = TSUtils.getBoolean(parameters.get("CenterGraph"));
            if (centerGraphParameter != null) {
                canvas.centerGraph(centerGraphParameter);
            } else {
                canvas.centerGraph(true);
            }

            // The border is set on every call that has a map, using whatever TSUtils.getBorder
            // gives for a missing key.
            canvas.setBorder(TSUtils.getBorder(parameters.get("Border")));

            Integer widthParam = TSUtils.getInteger(parameters.get("Width"));
            Integer heightParam = TSUtils.getInteger(parameters.get("Height"));
            // Both sizes are required: Width 800 without Height falls back to the default width
            // and height together.
            if (widthParam != null && heightParam != null) {
                canvas.setSize(new Dimension(widthParam, heightParam));
            } else {
                canvas.setSize(TSAttributeValues.kDefaultSwingCanvasWidth, TSAttributeValues.kDefaultSwingCanvasHeight);
            }

            Boolean opaqueParam = TSUtils.getBoolean(parameters.get("Opaque"));
            if (opaqueParam != null) {
                canvas.setOpaque(opaqueParam);
            } else {
                canvas.setOpaque(true);
            }

            // The options set through this tailor are written into the canvas's own preference
            // data.
            TSSwingCanvasPreferenceTailor prefTailor =
                    new TSSwingCanvasPreferenceTailor(canvas.getPreferenceData());

            Boolean tooltipsParam = TSUtils.getBoolean(parameters.get("ToolTipsEnabled"));
            if (tooltipsParam != null) {
                prefTailor.setTooltipsEnabled(tooltipsParam);
            } else {
                prefTailor.setTooltipsEnabled(true);
            }

            Double minZoomParam = TSUtils.getDouble(parameters.get("MinimumZoomLevel"));
            if (minZoomParam != null) {
                prefTailor.setMinimumZoomLevel(minZoomParam);
            } else {
                prefTailor.setMinimumZoomLevel(TSAttributeValues.kDefaultSwingCanvasMinZoomLevel);
            }

            Double maxZoomParam = TSUtils.getDouble(parameters.get("MaximumZoomLevel"));
            if (maxZoomParam != null) {
                prefTailor.setMaximumZoomLevel(maxZoomParam);
            } else {
                prefTailor.setMaximumZoomLevel(TSAttributeValues.kDefaultSwingCanvasMaxZoomLevel);
            }

            Boolean autoHideParam = TSUtils.getBoolean(parameters.get("AutoHideScrollBars"));
            if (autoHideParam != null) {
                prefTailor.setAutoHideScrollBars(autoHideParam);
            } else {
                // Unlike the other flags, auto-hiding scroll bars defaults to false.
                prefTailor.setAutoHideScrollBars(false);
            }
        }
        // The canvas passed in is returned, not a copy.
        return canvas;
    }

}
