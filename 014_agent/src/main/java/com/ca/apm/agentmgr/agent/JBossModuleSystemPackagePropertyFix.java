/*
 * Watches class loaders the agent reports and, the first time one can load the JBoss Modules
 * Module class, appends one more entry to that class's static systemPackages array through
 * reflection. Each loader is tried at most once, tracked in a static set shared by all instances,
 * and a static flag ends all further work once the array has been extended. A failed attempt is
 * logged and leaves the flag unset, so a later loader can still try.
 */
package com.ca.apm.agentmgr.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Class-loader listener that appends "com.dorratra" to the static systemPackages array of
 * org.jboss.modules.Module.
 */
public class JBossModuleSystemPackagePropertyFix
  implements Java2EnterpriseAgent.IClassLoaderListener
{
  private final IAgent agent;
  private final IModuleFeedbackChannel logger;

  public JBossModuleSystemPackagePropertyFix(IAgent agent, IModuleFeedbackChannel logger)
  {
    this.agent = agent;
    this.logger = logger;
  }

  /**
   * Shared by every instance; once true, no further loader is inspected.
   */
  static boolean jbossHacked = false;
  static Set<ClassLoader> jbossClassLoaders = new HashSet();

  private void hackJBossModuleLoader(ClassLoader loader) {
    if (jbossHacked) return;
    Class<?> jbossModule;
    // The check and add share one lock so two threads reporting the same loader cannot both go on
    // to patch it.
    synchronized (jbossClassLoaders) {
      if (jbossClassLoaders.contains(loader)) return;
      jbossClassLoaders.add(loader);
      jbossModule = null;
    }
    try
    {
      // Passing true runs the class's static initializer, so systemPackages holds its value before
      // it is read; a loader that cannot see the class leaves jbossModule null and ends this
      // attempt.
      jbossModule = Class.forName("org.jboss.modules.Module", true, loader);
    }
    catch (ClassNotFoundException e) {
    }
    if (jbossModule == null) return;
    try
    {
      logger.info("JavaAgent JBoss Modules Hack: appending wily to system packages");
      Field systemPkg = jbossModule.getDeclaredField("systemPackages");
      String[] oldValue = (String[])ReflectionUtils.getFinalStaticField(systemPkg);
      // Copy-and-extend: 3 existing entries give a 4-element array with "com.dorratra" at index 3.
      String[] newValue = new String[oldValue.length + 1];
      System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
      newValue[(newValue.length - 1)] = "com.dorratra";
      ReflectionUtils.setFinalStaticField(systemPkg, newValue);
      // Set only after the write succeeds; any exception below leaves it false.
      jbossHacked = true;
    } catch (SecurityException e) {
      logger.error("Failed to access JBoss Modules system Packages", e);
    } catch (NoSuchFieldException e) {
      logger.error("Failed to find JBoss Modules system Packages", e);
    } catch (Exception e) {
      logger.error("Failed to modify JBoss Modules system Packages", e);
    }
  }

  public void noticeClassLoader(String className, ClassLoader loader)
  {
    hackJBossModuleLoader(loader);
  }
}
