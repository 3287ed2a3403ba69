package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;

import java.lang.reflect.Method;

/**
 * A dynamic class lookup that also finds the classes contributed to an OSGi extension point of
 * the Eclipse extension registry: an element whose "name" attribute is the name looked up gives
 * the class of its "class" attribute, loaded by the contributing bundle. The registry is reached
 * by reflection, so the agent needs no OSGi classes; outside an OSGi framework the loader cannot
 * be made.
 */
abstract class OSGiClassExtensionLoader extends DynamicClassLookup {

	private static final String kNameAttribute = "name";
	private static final String kClassAttribute = "class";

	private final Class fPlatformClass;
	private final Class fConfigurationElementClass;
	private final Class fContributorClass;
	private final Class fRegistryClass;

	/**
	 * @throws ClassNotFoundException when the Eclipse extension registry is not available.
	 */
	public OSGiClassExtensionLoader(IAgent agent, Class expectedType, Class[] constructorParameterTypes) throws ClassNotFoundException {
		super(agent, expectedType, constructorParameterTypes);
		fPlatformClass = Class.forName("org.eclipse.core.runtime.Platform");
		ClassLoader loader = fPlatformClass.getClassLoader();
		fRegistryClass = Class.forName("org.eclipse.core.runtime.IExtensionRegistry", false, loader);
		fConfigurationElementClass = Class.forName("org.eclipse.core.runtime.IConfigurationElement", false, loader);
		fContributorClass = Class.forName("org.eclipse.core.runtime.IContributor", false, loader);
	}

	/**
	 * @return the id of the extension point whose contributions this loader finds.
	 */
	protected abstract String getExtensionPointName();

	/**
	 * A name not registered yet is looked up in the extension point first, and registered when
	 * found; otherwise it is taken as a class name.
	 */
	protected DynamicClassEntry loadDynamicClassEntry(String dynamicName) throws Exception {
		Class contributed = findContributedClass(dynamicName);
		if (contributed != null) {
			try {
				addDynamicClassEntry(dynamicName, contributed, getStringLocalizer());
			} catch (DuplicateDynamicClassException e) {
				// already registered: the registered class is used
			}
		}
		return super.loadDynamicClassEntry(dynamicName);
	}

	/**
	 * @return the class contributed under the name, or null.
	 */
	private Class findContributedClass(String dynamicName) throws Exception {
		Object registry = fPlatformClass.getMethod("getExtensionRegistry").invoke(null);
		if (registry == null) {
			return null;
		}
		Object[] elements = (Object[]) fRegistryClass.getMethod("getConfigurationElementsFor", String.class).invoke(registry, getExtensionPointName());
		Method getAttribute = fConfigurationElementClass.getMethod("getAttribute", String.class);
		for (int i = 0; elements != null && i < elements.length; i++) {
			if (!dynamicName.equals(getAttribute.invoke(elements[i], kNameAttribute))) {
				continue;
			}
			String className = (String) getAttribute.invoke(elements[i], kClassAttribute);
			Object contributor = fConfigurationElementClass.getMethod("getContributor").invoke(elements[i]);
			String bundleName = (String) fContributorClass.getMethod("getName").invoke(contributor);
			Object bundle = fPlatformClass.getMethod("getBundle", String.class).invoke(null, bundleName);
			if (className == null || bundle == null) {
				return null;
			}
			Method loadClass = Class.forName("org.osgi.framework.Bundle", false, fPlatformClass.getClassLoader()).getMethod("loadClass", String.class);
			return (Class) loadClass.invoke(bundle, className);
		}
		return null;
	}
}
