/*
 * Hooks the app server's class loading so each class's bytes can be passed to the agent shim for
 * transformation, unless a system property turns it off. The constructor initializes the shim, and
 * the on/off flag is fixed when the instance is built.
 */
package com.dorratra.introscope.api.sun.appserver;

import com.sun.appserv.BytecodePreprocessor;
import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

/**
 * 
 * AutoProbe hook for Sun ONE Application Server. 
 * 
 **/
public final class SunONEAutoProbe 
    implements BytecodePreprocessor{
    /**
     * The property is read once per instance, so changing it later has no effect.
     */
    private final boolean fEnabled = calculateEnabled();
    
    public SunONEAutoProbe(){
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }
    
    private boolean calculateEnabled(){
        String value = System.getProperty("com.dorratra.introscope.probebuilder.sun.appserver.enable", Boolean.TRUE.toString());
        // Any value other than "true" in any case, such as "yes", disables the hook.
        return Boolean.valueOf(value).booleanValue();
    }
	
    private boolean isEnabled(){
        return fEnabled;
    }

    /* (non-Javadoc)
     * @see com.sun.appserv.BytecodePreprocessor#initialize(java.util.Hashtable)
     */
    public final boolean initialize(Hashtable parameters){
        // Parameters are ignored and success is reported unconditionally.
        return true; 
    }
	
    /* (non-Javadoc)
     * @see com.sun.appserv.BytecodePreprocessor#preprocess(java.lang.String, byte[])
     */
    public final byte[] preprocess(final String className, final byte[] classBytes){
        if(isEnabled()){	
            try { // because it should never barf onto the classloader
                byte[] result = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, null, classBytes);
                // no transformation: hand back the original bytes
                if(result == null) result = classBytes;
                return result;
            }
            catch (ThreadDeath td){
                // Rethrown so that Thread.stop still ends the thread rather than being swallowed
                // by the Throwable catch below.
                throw td; 
            }
            catch (Throwable e){
                // On any other failure the class loads unchanged.
                return classBytes;
            }
        }
        return classBytes;
    }
}
