package com.dorratra.introscope.ui.tomsawyer.layout;

public class LayoutFactory implements ILayoutFactory {


    /**
     * Factory method that returns an instance of the layout with the given name,
     * or null if the name is not known.
     *
     * @param name a {@link java.lang.String} object.
     * @return a {@link com.dorratra.introscope.ui.tomsawyer.layout.ADataDrivenLayout} object.
     */
    public ADataDrivenLayout createDataDrivenLayout(String name) {
        // The name must not be null, because calling equals on it throws NullPointerException.
        // Matching is exact and case-sensitive, and every call returns a new instance.
        if (name.equals("DefaultHierarchicalLayout")) {
            return new DefaultHierarchicalLayout();
        } else if (name.equals("DefaultCircularLayout")) {
            return new DefaultCircularLayout();
        } else if (name.equals("DefaultSymmetricLayout")) {
            return new DefaultSymmetricLayout();
        } else if (name.equals("DefaultOrthogonalLayout")) {
            return new DefaultOrthogonalLayout();
        } else {
            return null;
        }
    }
}
