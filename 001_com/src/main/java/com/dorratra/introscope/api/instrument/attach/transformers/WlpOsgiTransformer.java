/*
 * Detects a server by the wlp.server.name system property. When
 * org/eclipse/osgi/internal/framework/EquinoxContainer passes through, it releases the JavaAgent
 * bootstrap latch and returns whatever bytes the AgentShim probe builder entry point produces.
 */
package com.dorratra.introscope.api.instrument.attach.transformers;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.api.instrument.JavaAgent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class WlpOsgiTransformer implements ClassFileTransformer {

    public static boolean isEquinoxOsgi() {
        if (System.getProperty("wlp.server.name") != null) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        String targetClassName = "org/eclipse/osgi/internal/framework/EquinoxContainer";
        // Every other class returns null, which leaves its bytes unchanged.
        if (!className.equals(targetClassName)) {
            return null;
        }
        // The latch is counted down before the probe builder runs, whether or not that call
        // succeeds, and again on each pass of this class.
        JavaAgent.bootstrapRetransformLatch.countDown();
        // call into the IntroscopeAgent ProbeBuilder entry point
        return AgentShim.ProbeBuilderEntryPoint_transformClass(true, // instrument boot* packages
                loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }

}
