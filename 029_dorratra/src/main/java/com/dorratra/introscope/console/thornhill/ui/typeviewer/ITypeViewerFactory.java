package com.dorratra.introscope.console.thornhill.ui.typeviewer;

/**
 * This interface should be implemented by factories which generate the TypeViewers used for displaying information
 * about ItemTypes. The ThornhillUserInterface can be asked to return a TypeViewer for a given item type using
 * {@link com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface#getTypeViewer(com.dorratra.introscope.console.thornhill.manager.ItemType)}.
 * The TypeViewer returned from this method should not be shared across ItemTypes, so that instances can be unique to
 * the instance of the ItemType and stored there.
 * 
 * See {@link com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer} for more on TypeViewers.
 */
public interface ITypeViewerFactory {
	/**
	 * Create a new instance of a TypeViewer that will handle rendering data for the appropriate item type. Each new
	 * TypeViewer instance should handle a different item tyoe -- don't share TypeViewers between item types.
	 * @return a TypeViewer for the ItemType supported by this factory
     * @deprecated
     * An ITypeViewerFactory implementation must implement create a TypeViewerFigure from a Figure
	 */
	@Deprecated
	ITypeViewer getTypeViewer();
	
	
	/**
	 * This method receives a class name that represents the type of a Type Viewer. If the receiver
	 * is a factory for that type it must return true, otherwise false.
	 * 
	 * Factories must return true only for specific Type Viewer implementations that
	 * it can handled properly.
	 * 
	 * ITypeViewerFactories that returns false for any type name may be considered as
	 * Top Level Factories. The basic example are factories that can generate different 
	 * Type Viewers based on the State properties of a Type Viewer.
	 * Another example is a factory that bases its decisions on run time 
	 * type of objects to be represented (this is great for TypeViewers that uses Strategy Pattern or MetamodelViews).
	 * 
	 * @param typeViewerClassName an implementation class of ITypeViewer.
	 * @return true if this a factory that can handle that type of Type Viewer.
	 */
	public boolean isFactoryForTypeViewer(final String typeViewerClassName);
	
	
}
