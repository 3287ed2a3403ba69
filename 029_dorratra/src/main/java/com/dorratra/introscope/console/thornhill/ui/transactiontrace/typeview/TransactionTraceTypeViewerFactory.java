/*
 * Matches the TransactionTraceTypeViewer class name and builds that viewer. getTypeViewer wires
 * each new viewer to the shared Thornhill user interface and the supplied generic services.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

/**
 * Factory that make Normal SnapShot TypeViewers
 */
public class TransactionTraceTypeViewerFactory extends ATypeViewerFactory {

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#getTypeViewer(com.dorratra.ui.IGenericServices, java.util.Map)
    */
   public ITypeViewer getTypeViewer(IGenericServices genericServices, Map props) {
      // The props map is not read; each call returns a separate viewer instance.
      return new TransactionTraceTypeViewer(getUserInterfaceServices().getThornhillUserInterface(), genericServices);
   }

   /**
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#isFactoryForTypeViewer(java.lang.String)
    */
   public boolean isFactoryForTypeViewer(String typeViewerClassName) {
      // Compares the exact fully qualified class name; null gives false.
      return TransactionTraceTypeViewer.class.getName().equals(typeViewerClassName);
   }
}
