package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;

/**
 * This class will be used to install your TypeViewer UI into the workspace.  It is special subclass
 * of the IConsoleServicePlugin, which provides access to the System User Interface instance.  This
 * ensures that your type Viewer is available on startup.
 */
@Deprecated
public abstract class ATypeViewerPlugin implements IConsoleServicePlugin {
	
	private ThornhillUserInterface fThornhillUserInterface;
	
	private ITypeViewerFactory fTypeViewerFactory;
	
	public ATypeViewerPlugin() {
	}
	
	/**
	 * Retrieve the ITypeViewerFactory for generating the TypeViewer that you are providing. 
	 * @param services
	 * @return
	 */
	protected abstract ITypeViewerFactory getTypeViewerFactory(final IUserInterfaceServices services);
	
	

	/**
	 * Must run before stop(), which uses the UI and factory stored here. The factory is requested
	 * with the UI passed in as its services.
	 */
	public final void start(final ThornhillUserInterface thornhillUI) {
		
		fThornhillUserInterface = thornhillUI;

		// get the factory
		fTypeViewerFactory = getTypeViewerFactory(thornhillUI);

		//install this TypeViewer.
		thornhillUI.addTypeViewerFactory(fTypeViewerFactory);
	}
	
	
	/**
	 * Removes the same factory instance that start() added; calling this without a prior start()
	 * fails on the null UI field.
	 */
	public final void stop() {
		
		//remove this TypeViewer
		fThornhillUserInterface.removeTypeViewerFactory(fTypeViewerFactory);
	}
}
