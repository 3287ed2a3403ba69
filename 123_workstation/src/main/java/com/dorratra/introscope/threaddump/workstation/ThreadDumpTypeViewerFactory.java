/*
 * Supplies thread dump type viewers to the console's type viewer framework and reports which
 * viewer class name it serves. Each getTypeViewer call builds a new ThreadDumpTypeViewer and
 * initializes it with the same services before returning it.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

public class ThreadDumpTypeViewerFactory extends ATypeViewerFactory
{
  private IUserInterfaceServices fuserInterfaces;

  public ThreadDumpTypeViewerFactory()
  {
    super();
  }

  public ThreadDumpTypeViewerFactory(IUserInterfaceServices services)
  {
    super(services);
  }

  public ITypeViewer getTypeViewer(IGenericServices genericServices, Map widgetProperties)
  {        
    ThreadDumpTypeViewer typeviewer = new ThreadDumpTypeViewer(getUserInterfaceServices(), genericServices);        
    typeviewer.initialize(getUserInterfaceServices(), genericServices);
    return typeviewer;
  }

  public boolean isFactoryForTypeViewer(String typeViewerClassName)
  {    
    // Needs the exact fully qualified class name; a simple name does not match.
    return ThreadDumpTypeViewer.class.getName().equals(typeViewerClassName);
  }


  
}
