/*
 * Makes agent and naming packages visible through JBoss Modules by appending entries to the static
 * systemPackages and systemPaths arrays of org.jboss.modules.Module. It reads and writes those
 * arrays through ReflectionUtils. As a class loader listener, it records each new loader once in a
 * shared set, uses that loader to load the Module class, and hands the class to fixJBossModule
 * when it is found. The static jbossHacked flag stops further attempts after one success.
 * fixJBossModule is static, so a transformer can call it directly with a null logger.
 */
package com.dorratra.introscope.api.instrument.attach.transformers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JBossModuleSystemPackagePropertyFix implements Java2EnterpriseAgent.IClassLoaderListener {
    private final IAgent agent;
    private final IModuleFeedbackChannel logger;

    public JBossModuleSystemPackagePropertyFix(IAgent agent, IModuleFeedbackChannel logger) {
        this.agent = agent;
        this.logger = logger;
    }

    // need to hack Module.systemPackages to add value to it.
    static boolean jbossHacked = false;
    /**
     * Holds the loaders already tried, shared by all instances; it is guarded by synchronizing on
     * the set itself.
     */
    static Set<ClassLoader> jbossClassLoaders = new HashSet<>();

    /**
     * Returns true only when both arrays were replaced. Any exception is logged and yields false;
     * with a null logger, only a fixed message without the exception detail goes to stdout.
     */
    public static boolean fixJBossModule(Class<?> clazz, IModuleFeedbackChannel logger) {
        boolean ret = false;
        try {
            Field systemPkg = clazz.getDeclaredField("systemPackages");
            String[] oldValue = (String[]) ReflectionUtils.getFinalStaticField(systemPkg);
            // If any element exactly equals "com.dorratra.", the method returns false and leaves
            // both fields untouched.
            if (Arrays.asList(oldValue).contains("com.dorratra.")) {
                return false;
            }
            // Three slots are added at the end: with two existing entries the new array has length
            // 5, and indices 2, 3 and 4 get the naming, agent and introscope prefixes.
            String[] newValue = new String[oldValue.length + 3];
            System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
            newValue[newValue.length - 1] = "com.dorratra.introscope.";
            newValue[newValue.length - 2] = "com.dorratra.agent.";
            newValue[newValue.length - 3] = "com.sun.naming.internal.";
            ReflectionUtils.setFinalStaticField(systemPkg, newValue);

            // systemPaths gets the same three entries in slash form. If this part throws,
            // systemPackages stays replaced, yet the method returns false.
            Field systemPath = clazz.getDeclaredField("systemPaths");
            oldValue = (String[]) ReflectionUtils.getFinalStaticField(systemPath);
            newValue = new String[oldValue.length + 3];
            System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
            newValue[newValue.length - 1] = "com/dorratra/introscope/";
            newValue[newValue.length - 2] = "com/dorratra/agent/";
            newValue[newValue.length - 3] = "com/sun/naming/internal/";
            ReflectionUtils.setFinalStaticField(systemPath, newValue);
            ret = true;
        } catch (SecurityException se) {
            if (logger != null)
                logger.warn("Failed to access JBoss Modules system Packages" + se.toString());
            else
                System.out.println("Failed to access JBoss Modules system Packages");
        } catch (NoSuchFieldException nse) {
            if (logger != null)
                logger.warn("Failed to find JBoss Modules system Packages" + nse.toString());
            else
                System.out.println("Failed to find JBoss Modules system Packages");
        } catch (Exception e) {
            if (logger != null)
                logger.warn("Failed to modify JBoss Modules system Packages" + e.toString());
            else
                System.out.println("Failed to modify JBoss Modules system Packages");
        }
        return ret;
    }

    private void hackJBossModuleLoader(ClassLoader loader) {
        if (jbossHacked)
            return;
        Class<?> jbossModule = null;
        // The loader joins the set before the lookup, so a loader whose lookup fails is not tried
        // again.
        synchronized (jbossClassLoaders) {
            if (jbossClassLoaders.contains(loader))
                return;
            jbossClassLoaders.add(loader);
            jbossModule = null;
        }
        try {
            // Passing true initializes the class in the given loader.
            jbossModule = Class.forName("org.jboss.modules.Module", true, loader);
        } catch (ClassNotFoundException cfe) {
            jbossModule = null;
        }
        if (jbossModule != null) {
            logger.info("JavaAgent JBoss Modules Hack: appending wily to system packages");
            jbossHacked = fixJBossModule(jbossModule, logger);
            if (!jbossHacked) {
                logger.info("JavaAgent JBoss Modules Hack: failed to set the field");
            }
        }
    }

    @Override
    public void noticeClassLoader(String className, ClassLoader loader) {
        hackJBossModuleLoader(loader);
    }
}
