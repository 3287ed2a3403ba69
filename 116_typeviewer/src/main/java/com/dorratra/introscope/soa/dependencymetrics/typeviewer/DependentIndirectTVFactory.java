/*
 * Builds DependentIndirectTypeViewer instances. Before building one, it sets "webservices" to "Y"
 * in the given map, which the viewer's isSupported treats as supporting any item. A map that
 * rejects put throws UnsupportedOperationException, which is ignored, so the viewer is then built
 * without that flag.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

public class DependentIndirectTVFactory extends ATypeViewerFactory
{
	public DependentIndirectTVFactory(){
		//no op
	}
	
	public DependentIndirectTVFactory(IUserInterfaceServices aUserInterfaceServices)
	{
		super(aUserInterfaceServices);
	}

	public ITypeViewer getTypeViewer(IGenericServices a_genericServices, Map map )
	{
		try {
			map.put("webservices", "Y");
		} catch (UnsupportedOperationException e) { };
		
		return new DependentIndirectTypeViewer(getUserInterfaceServices(), a_genericServices,map);
	}

	public boolean isFactoryForTypeViewer(String a_className)
	{
		// Matches only the exact fully qualified class name of DependentIndirectTypeViewer.
		return DependentIndirectTypeViewer.class.getName().equals(a_className);
	}
}
