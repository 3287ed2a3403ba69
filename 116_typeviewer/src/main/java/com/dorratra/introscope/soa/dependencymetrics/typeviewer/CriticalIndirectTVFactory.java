/*
 * Creates CriticalIndirectTypeViewer instances for the console's type-viewer framework and tells
 * the framework which viewer name it serves. getTypeViewer first tags the widget properties with
 * webservices=Y, which the viewer's isSupported treats as accepting every item. It then hands that
 * map and the services to the new viewer. A name matches only when it equals the viewer's fully
 * qualified class name exactly.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

/**
 * TypeViewerFactory for MostCritical Type Viewer.
 */
public class CriticalIndirectTVFactory extends ATypeViewerFactory
{

   /**
    * Default constructor.
    */
   public CriticalIndirectTVFactory()
   {
      super();
   }

   /**
    * Constructor which takes UserInterfaceServices.
    * @param services UserInterfaceServices.
    */
   public CriticalIndirectTVFactory(IUserInterfaceServices services)
   {
      super(services);
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory#getTypeViewer(com.dorratra.ui.IGenericServices,
    *      java.util.Map)
    */
   public ITypeViewer getTypeViewer(IGenericServices genericServices, Map props)
   {
      try
      {
         // If the caller's map rejects writes, it is passed on untagged, and the viewer then falls
         // back to its enable setting and node check.
         props.put("webservices", "Y");
      }
      catch (UnsupportedOperationException ex)
      {
         // read-only property maps are passed on unchanged
      }
      return new CriticalIndirectTypeViewer(getUserInterfaceServices(), genericServices, props);
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory#isFactoryForTypeViewer(java.lang.String)
    */
   public boolean isFactoryForTypeViewer(String typeViewerName)
   {
      return CriticalIndirectTypeViewer.class.getName().equals(typeViewerName);
   }
}
