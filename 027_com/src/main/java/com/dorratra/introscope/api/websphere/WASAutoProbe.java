package com.dorratra.introscope.api.websphere;

import com.ibm.websphere.classloader.ClassLoaderPlugin;
import com.dorratra.introscope.agent.AgentShim;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The WAS probebuilder entry point serves 2 purposes.  First, it initializes
 * the agent shim so that agent services are available.  Second, it delegates
 * class pre/defining to the plugins that were registered during 
 * construction.
 */

public final class WASAutoProbe implements WASPreprocessor, ClassLoaderPlugin {
	/**
	 * Read once from com.dorratra.introscope.probebuilder.websphere.enable; a missing property means
	 * enabled, and any value other than "true" in any case disables the agent transform.
	 */
	private final boolean fEnabled = calculateEnabled();  
	private final ClassLoaderPlugin[] fClassLoaderPlugins;  
	private final WASPreprocessor[] fWASPreprocessorPlugins;
	
	/**
	 * Instantiates the class loader plugins and WAS preprocessor plugins
	 * named (comma separated) in the
	 * <code>com.dorratra.introscope.api.websphere.classloaderPlugins</code> and
	 * <code>com.dorratra.introscope.api.websphere.waspreprocessorPlugins</code>
	 * system properties, then initializes the agent shim.
	 */
	public WASAutoProbe() {
		// Each comma separated name is loaded with Class.forName and built with its no-arg
		// constructor. A name that fails to load, build or cast is reported and skipped, so the
		// array holds only the plugins that were built, in property order.
		String plugins = System.getProperty("com.dorratra.introscope.api.websphere.classloaderPlugins");
		
		ArrayList al = new ArrayList();
		if(plugins != null) {
			StringTokenizer st = new StringTokenizer(plugins, ",");
			while(st.hasMoreElements()) {
				try {
					al.add((ClassLoaderPlugin) Class.forName(st.nextToken()).newInstance());	
				} catch (final Throwable t) {
					// Report the error
					try {
						// A failure inside handleError is swallowed so one bad plugin cannot stop
						// construction.
						AgentShim.handleError("A problem occurred while constructing class loader plugin: " + t.toString(), t);
					} catch (Throwable e) {}
				} 	
			}
		}
		fClassLoaderPlugins = (ClassLoaderPlugin[])al.toArray(new ClassLoaderPlugin[al.size()]);
		
		plugins = System.getProperty("com.dorratra.introscope.api.websphere.waspreprocessorPlugins");
		
		al = new ArrayList();
		if(plugins != null) {
			StringTokenizer st = new StringTokenizer(plugins, ",");
			while(st.hasMoreElements()) {
				try {
					al.add((WASPreprocessor) Class.forName(st.nextToken()).newInstance());	
				} catch (final Throwable t) {
					// Report the error
					try {
						AgentShim.handleError("A problem occurred while constructing WAS preprocessor plugin: " + t.toString(), t);
					} catch (Throwable e) {}
				} 	
			}
		}
		fWASPreprocessorPlugins = (WASPreprocessor[])al.toArray(new WASPreprocessor[al.size()]);
		
		// The shim is initialized only after both plugin arrays are built.
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	/**
	 * Check to see if we are enabled, via the system property
	 * 
	 * @return calculated enablement
	 */
	private boolean calculateEnabled() {
		String value = System.getProperty("com.dorratra.introscope.probebuilder.websphere.enable", Boolean.TRUE.toString());
		return Boolean.valueOf(value).booleanValue();
	}
	
	/**
	 * Are we enabled (previously calculated)?
	 * 
	 * @return enabled-ness
	 */
	
	private boolean isEnabled() {
		return fEnabled;
	}
	
	/**
	 * Perform the agent transformation; the input bytes are
	 * returned unchanged if nothing was transformed.
	 * 
	 * @param className class name
	 * @param iniBytes input bytes
	 * @return transformed bytes
	 */
	private byte[] internalPreprocess(String className, byte[] iniBytes) {
		if (isEnabled()) {		
			try {
			    // No class loader is known here, so false and null are passed.
			    byte[] retvalBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, null, iniBytes);
		    	if(retvalBytes == null) {
			    	return iniBytes;
			    } else {
			    	return retvalBytes;
			    }
			} catch (final ThreadDeath td) {
				throw td;
			} catch (final Throwable t) {
				// nothing
			} 
		}
		return iniBytes;
	}
	
	
	/**
	 * Forwarding to the WAS preprocessor plugins.
	 * 
	 * @param keys - A map of environmental keys to values.
	 */
    @Override
    public final void initialize(Hashtable keys) {
    	// Plugins are initialized in array order; a failure in one is reported and the rest still
    	// run.
    	for(int index = 0; fWASPreprocessorPlugins.length > index; index++) {
    		try {
    			fWASPreprocessorPlugins[index].initialize(keys);
    		} catch (final Throwable t) {
				// Report the error
				try {
					AgentShim.handleError("A problem occurred in WAS preprocessor plugin initialize: " + t.toString(), t);
				} catch (Throwable e) {}
			} 
    	}
    }

	/**
     * WAS call to the preprocessor; runs the WAS preprocessor
     * plugins and then the agent transformation.
     * 
     * @param name the binary class name
     * @param bytes class bytes
     * @return byte code from instrumentation
     * 
     */
	@Override
	public final byte[] preprocess(String name, byte[] bytes) {
       // Each plugin receives the previous plugin's output. A plugin that throws is skipped, and
       // the bytes it was given go on to the next. The agent transform always runs last on the
       // chained result.
       byte retBytes[] = bytes; 
       for(int index = 0; fWASPreprocessorPlugins.length > index; index++) {
    		try {
    			retBytes = fWASPreprocessorPlugins[index].preprocess(name, retBytes);
    		} catch (final Throwable t) {
				// Report the error
				try {
					AgentShim.handleError("A problem occurred in WAS preprocessor plugin preprocess: " + t.toString(), t);
				} catch (Throwable e) {}
			} 
    	}
		return internalPreprocess(name, retBytes);
    }

    /**
     * Application class loader hook for a chain of preprocessors.
     * 
     * @param className the binary class name
     * @param classBytes class bytes
     * @return byte code from instrumentation
     */
	@Override
	public final byte[] preDefineApplicationClass(String className, byte[] classBytes) {
		// Same chaining as preprocess, through each class loader plugin's
		// preDefineApplicationClass, with the agent transform last.
		byte retBytes[] = classBytes; 
		for(int index = 0; fClassLoaderPlugins.length > index; index++) {
			try {
		  		retBytes = fClassLoaderPlugins[index].preDefineApplicationClass(className, retBytes);
		  	} catch (final Throwable t) {
		  		// Report the error
				try {
					AgentShim.handleError("A problem occurred in class loader plugin preDefineApplicationClass: " + t.toString(), t);
				} catch (Throwable e) {}
		  	} 
		}
		return internalPreprocess(className, retBytes);
	}

	/**
     * RunTime class loader hook for a chain of preprocessors.
     *
     * @param className the binary class name
     * @param classBytes class bytes
     * @return byte code from instrumentation
     */
	 @Override
	 public final byte[] preDefineRuntimeClass(String className, byte[] classBytes) {
		 // Same chaining as preDefineApplicationClass, through preDefineRuntimeClass.
		 byte retBytes[] = classBytes; 
		for(int index = 0; fClassLoaderPlugins.length > index; index++) {
			try {
				retBytes = fClassLoaderPlugins[index].preDefineRuntimeClass(className, retBytes);
		  	} catch (final Throwable t) {
		  		// Report the error
				try {
					AgentShim.handleError("A problem occurred in class loader plugin preDefineRuntimeClass: " + t.toString(), t);
				} catch (Throwable e) {}
		  	} 
		}
		return internalPreprocess(className, retBytes);
	 }		
}
