package com.dorratra.introscope.ui.tomsawyer.output;

import com.tomsawyer.canvas.TSCanvas;
import com.tomsawyer.canvas.image.TSImageCanvas;
import com.tomsawyer.canvas.printer.TSPrinterCanvas;
import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

import java.io.OutputStream;
import java.util.Map;

/**
 * Creates Swing, image and printer canvases through builders registered with injectBuilder. The
 * name given to a create method selects a builder of that canvas kind. A builder's type decides
 * which kind it serves, and in OutputFactory an unregistered name yields null.
 */
public interface IOutputFactory {

    /**
     * <p>createSwingCanvas.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param tsEgm a {@link com.tomsawyer.graphicaldrawing.TSEGraphManager} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a {@link com.tomsawyer.canvas.swing.TSBaseSwingCanvas} object.
     */
    public TSBaseSwingCanvas createSwingCanvas(String name, TSEGraphManager tsEgm, Map<String, Object> parameters);

    /**
     * <p>createImageCanvas.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param tsEgm a {@link com.tomsawyer.graphicaldrawing.TSEGraphManager} object.
     * @param ostream a {@link java.io.OutputStream} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a {@link com.tomsawyer.canvas.image.TSImageCanvas} object.
     */
    public TSImageCanvas createImageCanvas(String name, TSEGraphManager tsEgm, OutputStream ostream, Map<String, Object> parameters);

    /**
     * <p>createPrinterCanvas.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param tsEgm a {@link com.tomsawyer.graphicaldrawing.TSEGraphManager} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a {@link com.tomsawyer.canvas.printer.TSPrinterCanvas} object.
     */
    public TSPrinterCanvas createPrinterCanvas(String name, TSEGraphManager tsEgm, Map<String, Object> parameters);

    /**
     * <p>injectBuilder.</p>
     *
     * @param builder a {@link com.dorratra.introscope.ui.tomsawyer.output.AOutputCanvasBuilder} object.
     */
    public void injectBuilder(AOutputCanvasBuilder<? extends TSCanvas> builder);
}
