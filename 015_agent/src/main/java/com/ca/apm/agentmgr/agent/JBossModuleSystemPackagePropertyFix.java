/*
 * Watches class loaders and, the first time one can load org.jboss.modules.Module, replaces that
 * class's static systemPackages string array with a longer copy. Every instance shares a static
 * set of loaders already tried, so each loader is tried at most once. A static flag stops all work
 * once the array has been replaced, and failures are only logged, so a later loader can still
 * succeed.
 */
package com.ca.apm.agentmgr.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Appends "com.dorratra" to the static systemPackages array of org.jboss.modules.Module, found through
 * whichever noticed class loader can load it.
 */
public class JBossModuleSystemPackagePropertyFix implements Java2EnterpriseAgent.IClassLoaderListener {

	private final IAgent agent;
	private final IModuleFeedbackChannel logger;

	public JBossModuleSystemPackagePropertyFix(IAgent agent, IModuleFeedbackChannel logger) {
		this.agent = agent;
		this.logger = logger;
	}

	// Clears the final modifier so the static field can be reassigned.
	private void hackFinalStatic(Field field) throws Exception {
		field.setAccessible(true);
		Field modifiersField = Field.class.getDeclaredField("modifiers");
		modifiersField.setAccessible(true);
		modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
	}

	static boolean jbossHacked    = false;
	static Set<ClassLoader> jbossClassLoaders = new HashSet<ClassLoader>();

	private void hackJBossModuleLoader(ClassLoader loader) {
		if (jbossHacked)
			return;
		Class<?> jbossModule;
		// The check and the add happen under the set's lock, so a loader noticed on two threads at
		// once is handled by only one of them.
		synchronized (jbossClassLoaders) {
			if (jbossClassLoaders.contains(loader))
				return;
			jbossClassLoaders.add(loader);
			jbossModule = null;
		}
		try {
			// Passing true initializes the class, so systemPackages holds its value before it is
			// read. If the loader cannot find the class, jbossModule stays null and the loader is
			// skipped.
			jbossModule = Class.forName("org.jboss.modules.Module", true, loader);
		} catch (ClassNotFoundException e) {
		}
		if (jbossModule != null) {
			try {
				logger.info("JavaAgent JBoss Modules Hack: appending wily to system packages");
				Field systemPkg = jbossModule.getDeclaredField("systemPackages");
				hackFinalStatic(systemPkg);
				String[] oldValue = (String[]) systemPkg.get(null);
				// For example, 3 entries become 4, with "com.dorratra" at index 3.
				String[] newValue = new String[oldValue.length + 1];
				System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
				newValue[newValue.length - 1] = "com.dorratra";
				systemPkg.set(null, newValue);
				// This is set only after the new array is stored, so if any step throws, later
				// loaders still retry.
				jbossHacked = true;
			} catch (SecurityException e) {
				logger.error("Failed to access JBoss Modules system Packages", e);
			} catch (NoSuchFieldException e) {
				logger.error("Failed to find JBoss Modules system Packages", e);
			} catch (Exception e) {
				logger.error("Failed to modify JBoss Modules system Packages", e);
			}
		}
	}

	public void noticeClassLoader(String className, ClassLoader loader) {
		hackJBossModuleLoader(loader);
	}
}
