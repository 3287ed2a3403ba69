/*
 * Activator for the workstation bundle that keeps the most recently constructed instance in a
 * static field and publishes the console and user interface objects it is handed as OSGi services.
 * The two setters register directly through the bundle context, so they need that context to be
 * available when they are called. Teardown clears the static reference and unregisters whichever
 * services were registered.
 */
package com.dorratra.introscope.workstation.internal;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUIConsole;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.osgi.ABundleActivator;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class WorkstationPlugin extends ABundleActivator {
    public static final String PLUGIN_ID = "com.dorratra.introscope.workstation"; //$NON-NLS-1$

    // The shared instance
    private static WorkstationPlugin plugin;

    private ServiceRegistration fUserInterfaceServicesRegistration;

    private ThornhillUIConsole fThornhillConsole;

    private ServiceRegistration fThornhillConsoleRegistration;

    /**
     * The constructor
     */
    public WorkstationPlugin() {
        super("Workstation"); //$NON-NLS-1$
        // Publishing the instance here lets getDefault and getDefaultBundleActivator return it as
        // soon as the framework constructs the activator.
        plugin = this;
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static WorkstationPlugin getDefault(){
        return plugin;
    }

    @Override
    protected void teardown() {
        plugin = null;

        // A registration is null when its setter was never called, so each unregister is guarded.
        if(fThornhillConsoleRegistration != null){
            fThornhillConsoleRegistration.unregister();
        }

        if(fUserInterfaceServicesRegistration != null){
            fUserInterfaceServicesRegistration.unregister();
        }
    }

    public void setThornhillConsole(ThornhillUIConsole console){
        fThornhillConsole = console;
        // The console is published under the ThornhillConsole name with an empty property table.
        fThornhillConsoleRegistration = getBundleContext().registerService(ThornhillConsole.class.getName(), console, new Hashtable<String, Object>());
    }

    public void setThornhillUserInterface(ThornhillUserInterface ui){
        fUserInterfaceServicesRegistration = getBundleContext().registerService(IUserInterfaceServices.class.getName(), ui, new Hashtable<String, Object>());
    }
    
    /**
     * Returns the same instance as getDefault, typed as the base activator class.
     */
    public static ABundleActivator getDefaultBundleActivator() {
    	return getDefault();
    }
}
