/*
 * Creates a TSSwingCanvas over the given graph manager and applies the base class preferences. Its
 * name, SwingCanvas, is the key OutputFactory uses to find it among the Swing builders.
 */
package com.dorratra.introscope.ui.tomsawyer.output;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.util.Map;

public class DefaultSwingCanvasBuilder extends ASwingCanvasBuilder {


    /**
     * <p>Constructor for DefaultSwingCanvasBuilder.</p>
     */
    public DefaultSwingCanvasBuilder() {
        super("SwingCanvas");
    }

    /** {@inheritDoc} */
    @Override
    public TSBaseSwingCanvas buildCanvas(TSEGraphManager tsEgm, Map<String, Object> parameters) {
        TSSwingCanvas canvas = new TSSwingCanvas(tsEgm);
        // setPreferences returns the same canvas, so its result is not kept.
        setPreferences(canvas, parameters);
        return canvas;
    }

}
