/*
 * An OSGi bundle activator that, on start, tracks ThornhillUserInterface services and wraps each
 * one that arrives in a GraphUserInterface. It registers the wrappers, the customizer and the
 * tracker's shutdown with the base activator as closeables. A static field holds the most recently
 * constructed instance for getDefault, and teardown clears it and unregisters the stored service
 * registration when one is held.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.internal;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.GraphUserInterface;
import com.dorratra.introscope.osgi.ABundleActivator;
import com.dorratra.introscope.osgi.AServiceTrackerCustomizer;
import com.dorratra.util.ICloseable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The main plugin class to be used in the desktop.
 */
public class AppMapActivator extends ABundleActivator
{
	//The plug-in ID
	public static final String PLUGIN_ID = "com.dorratra.introscope.appmap.workstation"; //$NON-NLS-1$

	/**
	 * Each constructor call overwrites this field, and teardown sets it back to null.
	 */
	private static AppMapActivator fInstance; //The shared instance

    /**
     * The constructor.
     */
    public AppMapActivator() 
    {
    	super("AppMapWorkstation"); //$NON-NLS-1$
    	fInstance = this;
    }

    /**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static AppMapActivator getDefault()
	{
		return fInstance;
	}

	public static ABundleActivator getDefault_2()
	{
		return getDefault();
	}
	
	protected void teardown()
	{
	    fInstance = null;
	    
	    if(fUserInterfaceServicesRegistration != null)
	    {
	        fUserInterfaceServicesRegistration.unregister();
	    }
	}

    private ServiceRegistration fUserInterfaceServicesRegistration;

    public class ThornhillServiceTracker extends AServiceTrackerCustomizer<ThornhillUserInterface>
    {
        public ThornhillServiceTracker()
        {
            // The customizer uses the outer activator's bundle context, and start creates it after
            // super.start has run.
            super(getBundleContext());
        }

        @Override protected void addingServiceInternal(ServiceReference reference, ThornhillUserInterface ui)
        {
            try
            {
                // A failure while building the wrapper is caught and reported, with the message as
                // an error and the full exception as verbose output, so it does not propagate out
                // of the tracker callback.
                addCloseable(new GraphUserInterface(ui));
            }
            catch (Exception e)
            {
                getModuleFeedback().error(e.getMessage());
                getModuleFeedback().verbose(e);
            }
        }
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);

        // The customizer is registered as a closeable, and the value addCloseable returns is cast
        // and passed to the tracker as its customizer.
        ServiceTracker tracker = new ServiceTracker(context, ThornhillUserInterface.class.getName(), (ServiceTrackerCustomizer) addCloseable(new ThornhillServiceTracker()));
        // Opening the tracker reports services that are already registered, as well as later ones,
        // to the customizer.
        tracker.open();
        
        // Closing the activator's closeables closes the tracker, which ends tracking of the user
        // interface services.
        addCloseable(new ICloseable()
        {
            @Override public void close()
            {
                tracker.close();
            }
        });
    }    
}
