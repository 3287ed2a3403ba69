package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.introscope.appmap.common.graph.ApplicationGraph;
import com.dorratra.introscope.appmap.common.graph.BusinessProcessGraph;
import com.dorratra.introscope.console.thornhill.ui.appmap.internal.AppMapActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * <p>
 * The graph factory class.     
 * </p>
 *
 */
public class GraphFactory {
	private static GraphFactory fInstance;

	private GraphUserInterface fUserInterface;

	/**
	 * Gets the instance of this graph factory.
	 * 
	 * @return This graph factory instance.
	 */
	public static synchronized GraphFactory getInstance() {
		// Lazy singleton. Synchronization ensures concurrent first calls create only one instance.
		if (fInstance == null) {
			fInstance = new GraphFactory();
		}
		
		return fInstance;
	}

	/**
	 * For use only by this graph factory.
	 */
	private GraphFactory() {
		BundleContext bundleContext = AppMapActivator.getDefault().getBundleContext();

		// The user interface service is looked up once, when the singleton is built, and every
		// graph shares it.
		ServiceReference serviceReference = bundleContext.getServiceReference(GraphUserInterface.class.getName());
		 
		fUserInterface = (GraphUserInterface) bundleContext.getService(serviceReference);
	}
	
	
	/**
	 * Gets an application graph running off the graph user interface.
	 * 
	 * @return The application graph.
	 */
	public ApplicationGraph getApplicationGraph() {
		// Each call builds a new graph with its own helper caches.
		ApplicationGraph graph = new CutomizableApplicationGraph(fUserInterface);
		
		//initialize is not called here
		return graph;
	}
	
	
	/**
	 * Gets a business process graph running off the graph user interface.
	 * 
	 * @return The business process graph.
	 */
	public BusinessProcessGraph getBusinessProcessGraph() {
		// Each call builds a new graph with its own helper caches.
		BusinessProcessGraph graph = new CustomizableBusinessProcessGraph(fUserInterface);
		
		//initialize is not called here
		return graph;
	}
	
	
}
