/*
 * Serves as both the WebSphere class preprocessor and class loader plugin, running any extra
 * plugins named in system properties before the agent's probe-builder transform. The constructor
 * instantiates the comma-separated plugin class names, fixes the enable flag and initializes the
 * agent shim last. Each callback threads the byte array through its plugin list in order, each
 * plugin receiving the previous one's output, and then through the transform. A plugin that throws
 * is reported through AgentShim and skipped, keeping the bytes from before it.
 */
package com.dorratra.introscope.api.websphere;

import com.ibm.websphere.classloader.ClassLoaderPlugin;
import com.dorratra.introscope.agent.AgentShim;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Implementation of WASPreprocessor and ClassLoaderPlugin that is used
 * by WAS auto probing.
 *
 */
public final class WASAutoProbe implements WASPreprocessor,ClassLoaderPlugin {

    private final boolean fEnabled;
    /**
     * Built once in the constructor; empty when the property is unset or every listed class failed
     * to load, in which case the callbacks go straight to the transform.
     */
    private final ClassLoaderPlugin[] fClassLoaderPlugins;
    /**
     * Built the same way as the class loader plugins, but consulted only by initialize and
     * preprocess.
     */
    private final WASPreprocessor[] fWASPreprocessorPlugins;

    public WASAutoProbe(){
        fEnabled = calculateEnabled();
        // load any ClassLoaderPlugins
        String plugins = System.getProperty("com.dorratra.introscope.api.websphere.classloaderPlugins");
        ArrayList al = new ArrayList();
        if(plugins != null) {
            // Each comma-separated token is a class name loaded with Class.forName and created
            // through its no-argument constructor; the cast requires it to implement
            // ClassLoaderPlugin.
            StringTokenizer st = new StringTokenizer(plugins, ",");
            while(st.hasMoreElements()){
                // A failure for one name, including a failed cast, is reported and that name
                // dropped, so the remaining plugins still load.
                try {
                    al.add((ClassLoaderPlugin)Class.forName(st.nextToken()).newInstance());
                } catch(Throwable t) {
                    try {
                        AgentShim.handleError("A problem occurred while constructing class loader plugin: "+t.toString(),t);
                    } catch(Throwable e) {
                        // Should log this error but can't
                    }
                }
            }
        }
        fClassLoaderPlugins = (ClassLoaderPlugin[])al.toArray(new ClassLoaderPlugin[al.size()]);
        // load any PreprocessorPlugins
        plugins = System.getProperty("com.dorratra.introscope.api.websphere.waspreprocessorPlugins");
        al = new ArrayList();
        if(plugins != null) {
            StringTokenizer st = new StringTokenizer(plugins, ",");
            while(st.hasMoreElements()){
                try {
                    al.add((WASPreprocessor)Class.forName(st.nextToken()).newInstance());
                } catch(Throwable t) {
                    try {
                        AgentShim.handleError("A problem occurred while constructing WAS preprocessor plugin: "+t.toString(),t);
                    } catch(Throwable e) {
                        // Should log this error but can't
                    }
                }
            }
        }
        fWASPreprocessorPlugins = (WASPreprocessor[])al.toArray(new WASPreprocessor[al.size()]);
        // bootstrap the agent
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }

    private boolean calculateEnabled(){
        String value = System.getProperty("com.dorratra.introscope.probebuilder.websphere.enable", Boolean.TRUE.toString());
        return Boolean.valueOf(value).booleanValue();
    }

    private boolean isEnabled(){
        return fEnabled;
    }

    /**
     * Shared final step of all three byte callbacks. It returns the input if probing is disabled,
     * the transform returns null, or the transform throws anything other than ThreadDeath, which
     * is rethrown so thread termination still proceeds.
     */
    private byte[] internalPreprocess(String className, byte[] bytes) {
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

    public final void initialize(Hashtable properties) {
        // Only preprocessor plugins are initialized; the class loader plugins receive no
        // properties, and one plugin failing does not stop the rest.
        for(int index=0;fWASPreprocessorPlugins.length > index;index++){
            try {
                fWASPreprocessorPlugins[index].initialize(properties);
            } catch(Throwable t) {
                try {
                    AgentShim.handleError("A problem occurred in WAS preprocessor plugin initialize: "+t.toString(),t);
                } catch(Throwable e) {
                    // Should log this error but can't
                }
            }
        }
    }

    public final byte[] preprocess(String className, byte[] bytes) {
        byte[] retBytes = bytes;
        for(int index=0;fWASPreprocessorPlugins.length > index;index++){
            try {
                // Example: with plugins A and B, B receives A's output; if A throws, B receives
                // the original bytes.
                retBytes = fWASPreprocessorPlugins[index].preprocess(className,retBytes);
            } catch(Throwable t) {
                try {
                    AgentShim.handleError("A problem occurred in WAS preprocessor plugin preprocess: "+t.toString(),t);
                } catch(Throwable e) {
                    // Should log this error but can't
                }
            }
        }
        // The enable flag gates only the agent transform here; configured plugins run even when
        // probing is disabled.
        return internalPreprocess(className,retBytes);
    }

    /**
     * Application and runtime class definitions go through the same class loader plugin chain,
     * differing only in which plugin method is called.
     */
    public final byte[] preDefineApplicationClass(String className, byte[] bytes) {
        byte[] retBytes = bytes;
        for(int index=0;fClassLoaderPlugins.length > index;index++){
            try {
                retBytes = fClassLoaderPlugins[index].preDefineApplicationClass(className,retBytes);
            } catch(Throwable t) {
                try {
                    AgentShim.handleError("A problem occurred in class loader plugin preDefineApplicationClass: "+t.toString(),t);
                } catch(Throwable e) {
                    // Should log this error but can't
                }
            }
        }
        return internalPreprocess(className,retBytes);
    }

    public final byte[] preDefineRuntimeClass(String className, byte[] bytes) {
        byte[] retBytes = bytes;
        for(int index=0;fClassLoaderPlugins.length > index;index++){
            try {
                retBytes = fClassLoaderPlugins[index].preDefineRuntimeClass(className,retBytes);
            } catch(Throwable t) {
                try {
                    AgentShim.handleError("A problem occurred in class loader plugin preDefineRuntimeClass: "+t.toString(),t);
                } catch(Throwable e) {
                    // Should log this error but can't
                }
            }
        }
        return internalPreprocess(className,retBytes);
    }
}
