package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentShim;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * The transformer the Java agent registers with the JVM. It hands each class to the agent through
 * the agent shim. When instrumentation is deferred at attach time, classes that are loaded are not
 * transformed while they load: they are queued, and the continuous retransformer retransforms
 * them later.
 */
public class ClassFileTransformerImpl implements ClassFileTransformer
{
    /**
     * Set when the agent was attached with deferred instrumentation.
     */
    public static volatile boolean agentMain = false;

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer)
    {
        if (agentMain && classBeingRedefined == null)
        {
            // The class gets its instrumentation when it is retransformed.
            if (className != null)
            {
                ContinuousRetransformer.addClass(className.replace('/', '.'), loader);
            }
            return null;
        }
        // true: the loader argument is known, null standing for the bootstrap loader
        return AgentShim.ProbeBuilderEntryPoint_transformClass(true, loader, className, classBeingRedefined, protectionDomain,
                classfileBuffer);
    }
}
