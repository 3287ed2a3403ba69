/*
 * Starts the bundle by tracking ThornhillUserInterface services and creating a
 * DataDrivenTypeViewerService for each one that appears. The customizer, every created service and
 * the tracker itself are passed to addCloseable, so they close with the bundle's other closeables.
 * A static reference to the running activator is kept from start to stop for getDefault.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.internal;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.DataDrivenTypeViewerService;
import com.dorratra.introscope.osgi.ABundleActivator;
import com.dorratra.introscope.osgi.AServiceTrackerCustomizer;
import com.dorratra.util.ICloseable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends ABundleActivator {
	
	private static Activator sActivator;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		sActivator = this;
		// The customizer is registered as a closeable before the tracker opens, so it is already
		// tracked when the first service arrives.
		ServiceTracker tracker = new ServiceTracker(context, ThornhillUserInterface.class.getName(),(ServiceTrackerCustomizer) addCloseable(new ThornhillServiceTracker()));
		tracker.open();
		
		// Close the tracker together with the other closeables
		addCloseable(new ICloseable(){

			public void close() {
				tracker.close();	
			}});
	}

	
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		
		// Cleared after super.stop, so getDefault returns null once the bundle has stopped.
		sActivator = null;
	}

	
	public static Activator getDefault() {
		return sActivator;
	}
	
	/**
	 * Returns the same instance as getDefault, typed as the base activator.
	 */
	public static ABundleActivator getDefault_2() {
		return getDefault();
	}
	
	public class ThornhillServiceTracker extends AServiceTrackerCustomizer<ThornhillUserInterface> {
		public ThornhillServiceTracker() {
			super(Activator.this.getBundleContext());
		}
		@Override
		protected void addingServiceInternal(ServiceReference serviceReference, ThornhillUserInterface ui) {
			// If a service fails to build, its message is logged as an error and the full
			// exception at verbose level, and tracking goes on.
			try { 
				addCloseable(new DataDrivenTypeViewerService(ui));
			}
			catch (Exception e) { 
				getModuleFeedback().error(e.getMessage());
				getModuleFeedback().verbose(e);
			}
		}
	}
}
