/*
 * Detects a JBoss Modules runtime. When org/jboss/modules/Module is redefined or retransformed, it
 * patches that class's system package fields through JBossModuleSystemPackagePropertyFix instead
 * of changing bytecode.
 */
package com.dorratra.introscope.api.instrument.attach.transformers;

import com.dorratra.introscope.api.instrument.JavaAgent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class JBossTransformer implements ClassFileTransformer {

    /**
     * True when the jboss.modules.system.pkgs property is set, or when JBOSS_HOME names a
     * directory holding jboss-modules.jar.
     */
    public static boolean isJBoss() {
        if (System.getProperty("jboss.modules.system.pkgs") != null) {
            return true;
        }
        String jbossHome = System.getenv("JBOSS_HOME");
        if (jbossHome != null && new File(jbossHome + File.separator + "jboss-modules.jar").exists()) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        String targetClassName = "org/jboss/modules/Module";
        // A non-null classBeingRedefined means the class is already loaded, so its static fields
        // can be patched. The latch counts down only when the patch succeeds.
        if (className.equals(targetClassName) && classBeingRedefined != null) {
            if (JBossModuleSystemPackagePropertyFix.fixJBossModule(classBeingRedefined, null)) {
                JavaAgent.bootstrapRetransformLatch.countDown();
            }
        }
        return null;
    }

}
