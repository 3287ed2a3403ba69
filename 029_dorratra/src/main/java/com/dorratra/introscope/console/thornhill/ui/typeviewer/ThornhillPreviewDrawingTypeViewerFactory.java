/*
 * Builds a new ThornhillPreviewDrawingTypeViewer for the Thornhill user interface, and recognizes
 * requests for that viewer by its fully qualified class name.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.ui.IGenericServices;

import java.util.Map;

public class ThornhillPreviewDrawingTypeViewerFactory extends ATypeViewerFactory
{
    @Override
    @SuppressWarnings("unchecked")
	public ITypeViewer getTypeViewer( IGenericServices genericServices, Map widgetProperties )
    {
        // widgetProperties is ignored, and every call returns a fresh viewer.
        return new ThornhillPreviewDrawingTypeViewer( genericServices, 
                getUserInterfaceServices().getThornhillUserInterface() );
    }

    @Override
    public boolean isFactoryForTypeViewer(String typeViewerClassName)
    {
        return ThornhillPreviewDrawingTypeViewer.class.getName().equals(typeViewerClassName);
    }
}
