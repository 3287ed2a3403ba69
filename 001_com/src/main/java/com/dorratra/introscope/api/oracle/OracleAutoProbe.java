/*
 * Adapts Oracle's class preprocessor callback to the agent's probe-builder transform. Each call
 * validates its arguments, copies out the requested slice of the byte array and passes it to
 * AgentShim, unless probing is disabled or destroy has been called. Enablement is fixed at
 * construction, where the agent shim is also initialized. Shutdown is a volatile flag, so a
 * destroy on one thread is seen by loading threads.
 */
package com.dorratra.introscope.api.oracle;

import com.dorratra.introscope.agent.AgentShim;

import java.security.ProtectionDomain;

import oracle.dms.classes.ClassPreprocessor;

public final class OracleAutoProbe implements ClassPreprocessor {


public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.oracle.enable";
    private final boolean fEnabled;
    private volatile boolean fShutdown;


    public OracleAutoProbe(){
        // bootstrap the agent
        fEnabled = calculateEnabled();
        fShutdown = false;
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }


    private boolean calculateEnabled(){
        String value = System.getProperty(kKey_Enable, Boolean.TRUE.toString());
        return Boolean.valueOf(value).booleanValue();
    }

    private boolean isEnabled(){
        return fEnabled;
    }

    private boolean isShutdown(){
        return fShutdown;
    }

    public final byte[] processClass(String className, byte[] bytes, int offset, int length) {
        return processClass(className, bytes, offset, length, null);
    }

    public final byte[] processClass(String className, byte[] bytes, int offset, int length, ProtectionDomain protectionDomain) {

        // validate arguments
        if (className == null || bytes == null || offset < 0 || length < 0 || offset+length > bytes.length) {
            // Bad arguments, such as offset 5 and length 10 on a 12-byte array, return null
            // instead of throwing.
            return null;
        }

        // adjust the byte array
        byte[] adjustedBytes = bytes;
        try {
            // Only a partial range is copied; with offset 0 and length equal to the array length,
            // the caller's array is passed through as is.
            if (offset != 0 || length != bytes.length) {
                adjustedBytes = new byte[length];
                System.arraycopy(bytes, offset, adjustedBytes, 0, length);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch(Throwable e) {
            // should log this error but can't
            return null;
        }

        // Enable check
        if(!isEnabled() || isShutdown()){
            return bytes;
        }


        try {
            // The transform sees the trimmed copy along with the caller's protection domain, which
            // the four-argument overload leaves null.
            byte[] transformedClass = AgentShim.ProbeBuilderEntryPoint_transformClass(false,null, className, null, protectionDomain, adjustedBytes);
            return transformedClass != null ? transformedClass : bytes;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            // should log this error but can't
            return bytes;
        }

    }

    public final void destroy() {
        fShutdown = true;
    }

}
