package com.dorratra.introscope.api.instrument.attach.transformers;

import com.dorratra.introscope.api.instrument.ContinuousRetransformer;
import com.dorratra.introscope.api.instrument.JavaAgent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * Changes no bytecode. The retransformation of java/lang/ClassLoader at attach time, with deferred
 * instrumentation, is the moment to give the continuous retransformer access to
 * ClassLoader.findLoadedClass, through which it finds the queued classes in their loaders.
 */
public class ClassLoaderTransformer implements ClassFileTransformer {

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {
        if ("java/lang/ClassLoader".equals(className) && classBeingRedefined != null) {
            try {
                Method findLoadedClass = classBeingRedefined.getDeclaredMethod("findLoadedClass", String.class);
                findLoadedClass.setAccessible(true);
                ContinuousRetransformer.findLoadedClass = findLoadedClass;
                JavaAgent.bootstrapRetransformLatch.countDown();
            } catch (Exception e) {
                System.out.println("Agent: cannot access ClassLoader.findLoadedClass: " + e);
            }
        }
        return null;
    }
}
