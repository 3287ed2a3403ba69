package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import java.util.Map;

/**
 * Interface for a manager for ITypeViewerFactories.  Typeviewers may be registered
 * with this service object.  These TypeViewerFactories will generate the TypeViewers
 * that can view information on Items of a given type.  The instance of the TypeViewer
 * will be retrieved from the factory and set on the ItemType.  The ThornhillUserInterface
 * service object should be used as the central location for managing TypeViewers,
 * as it provides the other information which should be used for TypeViewer management.
 */
public interface ITypeViewerFactoryManager {
    
    /**
     * Returns the ATypeViewerFactory that create Figures for Type Viewer of
     * the given class. The widget properties must represents a valid Type Viewer
     * and, also, that factory must create it.
     * 
     * @param widgetTypeViewerProperties a Map with properties for a given Type Viewer
     * @return the factory for representing this Type Viewer, null if not found.
     */
	public ATypeViewerFactory getTypeViewerFactory(final Map widgetTypeViewerProperties);   
    

	/**
	 * Receives a Type Viewer and returns the ATypeViewerFactory that can create 
	 * Type Viewer Figures for the it.
	 * The widget properties must represents a valid Type Viewer
     * and, also, that factory must create it.
	 * 
	 * @param typeViewer Type Viewer for which we want to represent as a Figure.
	 * @return the ATypeViewerFactory that can create Figures for this Type Viewer
	 */
	public ATypeViewerFactory getTypeViewerFactory(final ITypeViewer typeViewer);
}
