package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.ScopedDataViewerServices;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.ICloseable;

/**
 * Overrides the base user interface services with its own generic services
 * and scoped data viewer services, delegating everything else.
 */
public class OverriddenUserInterfaceServices extends DelegatingUserInterfaceServices implements ICloseable {

	private final IGenericServices fGenericServices;
	private final ScopedDataViewerServices fDataViewerServices;

	public OverriddenUserInterfaceServices(final IGenericServices genericServices, final IUserInterfaceServices uiServices) {
		super(uiServices);
		
		fGenericServices = genericServices;
		// Wraps the delegate's data viewer services. Only this wrapper is torn down or reset here.
		fDataViewerServices = new ScopedDataViewerServices(genericServices, uiServices.getDataViewerServices());
	}
	
	@Override
	public IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	/**
	 * Provide our own scoped DataViewerServices (our version)
	 */
	@Override
	public IDataViewerServices getDataViewerServices() {
		return fDataViewerServices;
	}
	
	public void teardown() {
		fDataViewerServices.teardown();
	}

	/**
	 * implementation of ICloseable interface.
	 */
	public void close() {
		fDataViewerServices.teardown();
	}

    public void reset() {
        // Resets only the scoped data viewer services; the delegate is not touched.
        fDataViewerServices.reset();
    } 
	
}
