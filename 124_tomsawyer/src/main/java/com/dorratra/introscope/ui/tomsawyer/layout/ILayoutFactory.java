package com.dorratra.introscope.ui.tomsawyer.layout;

/**
 * Implementations decide how a name maps to a layout. LayoutFactory returns null for names it does
 * not know.
 */
public interface ILayoutFactory {
    /**
     * Returns an ADataDrivenLayout object for the given layout name.
     * How the name is interpreted is up to the LayoutFactory implementation.
     *
     * @param name the name of the layout to create
     * @return a {@link com.dorratra.introscope.ui.tomsawyer.layout.ADataDrivenLayout} object.
     */
    public ADataDrivenLayout createDataDrivenLayout(String name);
}
