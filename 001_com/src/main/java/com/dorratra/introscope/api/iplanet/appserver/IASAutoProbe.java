/*
 * Hands class bytes from the server's preprocessing hook to the agent's probe-builder transform.
 * It returns the transformed bytes, or the unchanged input when probing is disabled, the transform
 * yields null, or the transform throws. The enable flag is read once at construction, which also
 * initializes the agent shim before any class arrives.
 */
package com.dorratra.introscope.api.iplanet.appserver;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

/**
 * Implementation of IASPreprocessor that is used by IAS auto probing.
 *
 */
public final class IASAutoProbe implements IASPreprocessor {

    private final boolean fEnabled;

    public IASAutoProbe(){
        fEnabled = calculateEnabled();
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }

    private boolean calculateEnabled(){
        // A missing property means enabled; any value other than a case-insensitive "true"
        // disables probing.
        String value = System.getProperty("com.dorratra.introscope.probebuilder.iplanet.appserver.enable", Boolean.TRUE.toString());
        return Boolean.valueOf(value).booleanValue();
    }

    private boolean isEnabled(){
        return fEnabled;
    }

    public final void initialize(Hashtable properties) {
        // nothing to initialize
    }

    public final byte[] preprocess(String className, byte[] bytes) {
        if(isEnabled()){
            try {
                byte[] transformedClass = AgentShim.ProbeBuilderEntryPoint_transformClass(false,null, className, null, null, bytes);
                return transformedClass != null ? transformedClass : bytes;
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                // should log this error but can't
                return bytes;
            }
        }
        return bytes;
    }

}
