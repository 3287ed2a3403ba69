/*
 * Keeps named canvas builders in three maps, one each for Swing, image and printer canvases.
 * injectBuilder files a builder into one map by its getType string, keyed by getName. Each create
 * method looks the name up in its own map, hands the graph manager and parameters to that
 * builder's buildCanvas, and returns null when no builder has that name. The maps start empty, so
 * a builder must be injected before a create call can return a canvas.
 */
package com.dorratra.introscope.ui.tomsawyer.output;

import com.tomsawyer.canvas.TSCanvas;
import com.tomsawyer.canvas.image.TSImageCanvas;
import com.tomsawyer.canvas.printer.TSPrinterCanvas;
import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.dorratra.introscope.ui.tomsawyer.KTSFactoryConstants;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class OutputFactory implements IOutputFactory, KTSFactoryConstants {

    private HashMap<String, AOutputCanvasBuilder<? extends TSImageCanvas>> imageCanvasBuilders;
    private HashMap<String, AOutputCanvasBuilder<? extends TSBaseSwingCanvas>> swingCanvasBuilders;
    private HashMap<String, AOutputCanvasBuilder<? extends TSPrinterCanvas>> printerCanvasBuilders;

    public OutputFactory() {
        initBuilders();
    }

    /**
     * This is public and can be called again: a second call replaces all three maps and drops
     * every injected builder.
     */
    public void initBuilders() {
        swingCanvasBuilders = new HashMap<String, AOutputCanvasBuilder<? extends TSBaseSwingCanvas>>();
        imageCanvasBuilders = new HashMap<String, AOutputCanvasBuilder<? extends TSImageCanvas>>();
        printerCanvasBuilders = new HashMap<String, AOutputCanvasBuilder<? extends TSPrinterCanvas>>();
    }

    public TSImageCanvas createImageCanvas(String name, TSEGraphManager tsEgm, OutputStream ostream, Map<String, Object> parameters) {
        AOutputCanvasBuilder<? extends TSImageCanvas> builder = imageCanvasBuilders.get(name);
        if (builder != null) {
            return builder.buildCanvas(tsEgm, parameters);
        }
        return null;
    }

    public TSPrinterCanvas createPrinterCanvas(String name, TSEGraphManager tsEgm, Map<String, Object> parameters) {
        AOutputCanvasBuilder<? extends TSPrinterCanvas> builder = printerCanvasBuilders.get(name);
        if (builder != null) {
            return builder.buildCanvas(tsEgm, parameters);
        }
        return null;
    }

    public TSBaseSwingCanvas createSwingCanvas(String name, TSEGraphManager tsEgm, Map<String, Object> parameters) {
        // For example, after a DefaultSwingCanvasBuilder is injected, the name SwingCanvas finds
        // it here, while any other name returns null.
        AOutputCanvasBuilder<? extends TSBaseSwingCanvas> builder = swingCanvasBuilders.get(name);
        if (builder != null) {
            return builder.buildCanvas(tsEgm, parameters);
        }
        return null;
    }

    /**
     * Type and name are read once here, so a later setType or setName does not move the builder. A
     * builder with an unmatched type is ignored, and a repeated name in the same map replaces the
     * earlier builder.
     */
    @SuppressWarnings("unchecked")
    public void injectBuilder(AOutputCanvasBuilder<? extends TSCanvas> builder) {
        if (builder.getType().equals("SwingCanvas")) {
            swingCanvasBuilders.put(builder.getName(), (AOutputCanvasBuilder<? extends TSBaseSwingCanvas>) builder);
        } else if (builder.getType().equals("ImageCanvas")) {
            imageCanvasBuilders.put(builder.getName(), (AOutputCanvasBuilder<? extends TSImageCanvas>) builder);
        } else if (builder.getType().equals("PrinterCanvas")) {
            printerCanvasBuilders.put(builder.getName(), (AOutputCanvasBuilder<? extends TSPrinterCanvas>) builder);
        }
    }
}
