package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.FileBasedResource;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide buffered feedback channel whose logging configuration can be read from a watched file.
 */
public class ApplicationFeedback extends ABufferedApplicationFeedbackChannel {

    /**
     * Holds the listener from the most recent setConfiguration call; each call replaces it.
     */
    IConfigurationListener listener;
    
    /**
     * Creates a new {@link ApplicationFeedback}
     *
     * @param applicationName Name of the application or module
     * @param moduleName Module portion of the hiearchy; if <code>null</code>, uses <code>applicationName</code>
     */
    public ApplicationFeedback(String applicationName, String moduleName) {
        super(applicationName, moduleName);
    }

    /**
     * Creates a new {@link ApplicationFeedback}.
     *
     * @param applicationName Name of the application or module
     */
    public ApplicationFeedback(String applicationName) {
        super(applicationName, null);
    }

    /**
     * Creates a new {@link ApplicationFeedback}.
     *
     * @param applicationName Name of the application or module
     * @param enableBuffering if <code>true</code> enables buffering of the logged messages
     */
    public ApplicationFeedback(String applicationName, boolean enableBuffering) {
        this(applicationName, null, enableBuffering);
    }

    /**
     * Creates a new {@link ApplicationFeedback}
     *
     * @param applicationName Name of the application or module
     * @param moduleName Module portion of the hiearchy; if <code>null</code>, uses <code>applicationName</code>
     * @param enableBuffering if <code>true</code> enables buffering of the logged messages
     */
    public ApplicationFeedback(String applicationName, String moduleName, boolean enableBuffering) {
        super(applicationName, moduleName);

        // Overrides the system-property choice made by the superclass constructor; false ends
        // buffering and flushes anything already buffered.
        setShouldBuffer(enableBuffering);
    }

    /**
     * Register an {@link ApplicationFeedback} configuration watcher for the given configuration file with the
     * given {@link IntervalHeartbeat}.
     * 
     * @param resource the configuration file
     * @param heartbeat the heartbeat
     */
    public final void setConfiguration(String resource, IntervalHeartbeat heartbeat) {
    	
    	Map<String, FileBasedResource> resources = new HashMap<String, FileBasedResource>(1);
    	// Both setConfiguration overloads register the file under the same "loggingConfigFile"
    	// key.
    	resources.put("loggingConfigFile", new FileBasedResource(resource));
       
    	
        // Each call creates a new watcher; watchers from earlier calls are not removed here.
        ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, resources, this);
        
        // Created without the resource, so the listener is not given the file location; the
        // overload taking true passes it.
        listener = fBackend.createConfigurationListener(null);
        
        watcher.addConfigurationListener(listener);
    }
    
	/**
     * Register an {@link ApplicationFeedback} configuration watcher for the given configuration file with the
     * given {@link IntervalHeartbeat}.
     * 
     * The configuration listener may also be given the resource location
     * 
     * @param resource the configuration file
     * @param heartbeat the heartbeat
     * @param referenceResourceLocation if <code>true</code>, the listener is created with the configuration resource
     */
    public final void setConfiguration(String resource, IntervalHeartbeat heartbeat, boolean referenceResourceLocation) {
    	
    	// False behaves exactly like the two-argument overload.
    	if(false == referenceResourceLocation) {
    	    setConfiguration(resource,heartbeat);
    	} else {
    	
    		// The same resource instance is shared by the watcher's map and the listener.
    		FileBasedResource configurationResource = new FileBasedResource(resource);
	    	Map<String, FileBasedResource> resources = new HashMap<String, FileBasedResource>(1);
	    	resources.put("loggingConfigFile", configurationResource);
	       
	    	
	        ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, resources, this);
	        
	        listener = fBackend.createConfigurationListener(configurationResource);
	        
	        watcher.addConfigurationListener(listener);
    	}
    }
}
