package com.dorratra.introscope.ui.tomsawyer.output;

import com.tomsawyer.canvas.TSCanvas;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

import java.util.Map;

/**
 * Builds a canvas of type T. The type decides which OutputFactory registry holds the builder, and
 * the name is its key there. setPreferences is package-private, so a concrete subclass must live
 * in this package.
 */
public abstract class AOutputCanvasBuilder<T extends TSCanvas> {

    private String fType;
    private String fName;

    public AOutputCanvasBuilder(String type, String name) {
        fType = type;
        fName = name;
    }

    /**
     * <p>setPreferences.</p>
     *
     * @param canvas a TSCanvas object.
     * @param parameters a {@link java.util.Map} object.
     * @return a TSCanvas object.
     */
    abstract T setPreferences(T canvas, Map<String, Object> parameters);


    /**
     * <p>buildCanvas.</p>
     *
     * @param tsEgm a {@link com.tomsawyer.graphicaldrawing.TSEGraphManager} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a TSCanvas object.
     */
    public abstract T buildCanvas(TSEGraphManager tsEgm, Map<String, Object> parameters);

    /**
     * <p>Getter for the field <code>type</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getType() {
        return fType;
    }

    /**
     * <p>Setter for the field <code>type</code>.</p>
     *
     * @param t a {@link java.lang.String} object.
     */
    public void setType(String t) {
        // Changing the type or name after injection does not move the builder. The factory keeps
        // it under the key read at injection.
        fType = t;
    }

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return fName;
    }

    /**
     * <p>Setter for the field <code>name</code>.</p>
     *
     * @param n a {@link java.lang.String} object.
     */
    public void setName(String n) {
        fName = n;
    }
}
