/*
 * Builds search type viewers and recognizes them by class name, so the factory manager can match a
 * live viewer or stored widget properties to this factory. getTypeViewer makes a new
 * SearchTypeViewer on each call, and isFactoryForTypeViewer compares names.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

/**
 * This class represents the Factory for creating the search Type Viewer
 */
public class SearchTypeViewerFactory extends ATypeViewerFactory {

	/**
	 * Constructor
	 */
	public SearchTypeViewerFactory() {
		super();
	}

	
	/**
	 * Constructor
	 * @param uiServices IUserInterfaceServices Object
	 */
	public SearchTypeViewerFactory(IUserInterfaceServices uiServices) {
		super(uiServices);
	}


	/*
	 *  
	 * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory#getTypeViewer(com.dorratra.ui.IGenericServices, java.util.Map)
	 */
	public ITypeViewer getTypeViewer(final IGenericServices genericServices, final Map attributes) {
		// Uses the UI services from the constructor or setUserInterfaceServices; the attributes
		// map is not read.
		final SearchTypeViewer searchTV = new SearchTypeViewer(this.getUserInterfaceServices(), genericServices);
		
		return searchTV;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#isFactoryForTypeViewer(java.lang.String)
	 */
	public boolean isFactoryForTypeViewer(final String typeViewerClassName) {
		// Exact match on the fully qualified name, so a subclass name or a null name yields false.
		return SearchTypeViewer.class.getName().equals(typeViewerClassName);
	}
	
}
