/*
 * Pairs a type-viewer class name with a way to build that viewer. A caller first asks whether this
 * factory matches a given class name, then calls getTypeViewer to get a fresh ErrorTypeViewer
 * bound to the shared Thornhill user interface.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

/**
 * Factory that make Error SnapShot TypeViewers
 */
public class ErrorTypeViewerFactory extends ATypeViewerFactory {

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#
    *      isFactoryForTypeViewer(java.lang.String)
    */
   public boolean isFactoryForTypeViewer(String typeViewerClassName) {
      // Matches the fully qualified class name exactly and case-sensitively; a null argument
      // yields false.
      return ErrorTypeViewer.class.getName().equals(typeViewerClassName);
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#
    *      getTypeViewer(com.dorratra.ui.IGenericServices, java.util.Map)
    */
   public ITypeViewer getTypeViewer(
         IGenericServices genericServices, Map props) {
      return new ErrorTypeViewer(getUserInterfaceServices().getThornhillUserInterface(), genericServices);
   }
}
