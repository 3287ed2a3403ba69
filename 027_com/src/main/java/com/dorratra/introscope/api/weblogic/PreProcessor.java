package com.dorratra.introscope.api.weblogic;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * Class preprocessing hook for WebLogic and JRockit that passes each class through the agent
 * shim's transform.
 */
public class PreProcessor implements ClassPreProcessor, COM.jrockit.config.ClassPreProcessor {
	
	/**
	 * Read once per instance; a missing property means enabled, and any value other than "true" in
	 * any case disables the transform.
	 */
	private final boolean fEnabled = calculateEnabled();
	
	public PreProcessor() {
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	
	private boolean calculateEnabled() {
		String value = System.getProperty("com.dorratra.introscope.probebuilder.weblogic.enable", Boolean.TRUE.toString());
		return Boolean.valueOf(value).booleanValue();
	}
	private boolean isEnabled() {
		return fEnabled;
	}
	
	@Override
	public void initialize(Hashtable parameters) {
		// do nothing for the moment.
	}

	/**
     * Preprocesses the supplied bytecode.
     *
     * @param name  The name of the class
     * @param bytes Class bytes containing the byte code to pre-process
     */
	@Override
	public byte[] preProcess(String name, byte[] bytes) {
		// No class loader is known on this path, so it is passed as unavailable.
		return preProcess(false, null, name, bytes);
    }

	/**
     * Same as the preProcess(String, byte[]) method except that this
     * also gives you the ClassLoader.
     *
     * @param loaderIsAvailable whether the class loader is known
     * @param loader ClassLoader
     * @param name  The name of the class
     * @param bytes Class bytes containing the byte code to pre-process
     */
    public byte[] preProcess(boolean loaderIsAvailable, ClassLoader loader, String name, byte[] bytes) {
		
		if (isEnabled()) {		
			try {
			    byte[] retvalBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(loaderIsAvailable, loader, name, null, null, bytes);
			    // A null from the transform means no change, so the original bytes are returned.
			    if(retvalBytes == null) {
			    	return bytes;
			    } else {
			    	return retvalBytes;
			    }
			} catch (final ThreadDeath td) {
				throw td;
			} catch (final Throwable t) {
				// nothing
			} 
		}
		return bytes;
	}
}
