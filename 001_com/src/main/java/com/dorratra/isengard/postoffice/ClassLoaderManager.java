package com.dorratra.isengard.postoffice;

import com.dorratra.util.adt.DefaultedMap;
import com.dorratra.util.io.IKeyedClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores which class loaders are registered under which names, and provides a keyed class
 * loader that uses this registration (and any added keyed class loaders) for
 * (de)serialization.
 */
public final class ClassLoaderManager {
	public final static String kDefaultClassLoaderName = "";
	private final Map<ClassLoader, String> fRegisteredClassLoaders;
	private final Map<String, ClassLoader> fRegisteredClassLoadersByClassName;
	private final ClassLoader fDefaultClassLoader;
	// Note: the above two maps are conceptually related, but any roundtripping between them
	// destroys any nulls they contain (since there's a null key in the first map).

	private final IKeyedClassLoader fKeyedClassLoader;

	private IKeyedClassLoader[] fKeyedClassLoaders = new IKeyedClassLoader[0];

	public ClassLoaderManager(ClassLoader defaultClassLoader) {
		fKeyedClassLoader = new KeyedClassLoader();
		fRegisteredClassLoaders = Collections.synchronizedMap(DefaultedMap.decorate(new HashMap<ClassLoader, String>(),
		  kDefaultClassLoaderName));
		fRegisteredClassLoadersByClassName = Collections.synchronizedMap(new HashMap<String, ClassLoader>());
		fDefaultClassLoader = defaultClassLoader;
		registerDefaultClassLoader(fDefaultClassLoader);
		registerBootstrapClassLoader();
	}

	public ClassLoader getDefaultClassLoader() {
		return fDefaultClassLoader;
	}

	public Map<ClassLoader, String> getRegisteredClassLoaders() {
		// Caller should not try to use any externally obtained maps (or sets or lists)
		// for mutation. Mutation should only come through the provided methods in this class.
		return Collections.unmodifiableMap(fRegisteredClassLoaders);
	}

	public Map<String, ClassLoader> getRegisteredClassLoadersByClassName() {
		// Caller should not try to use any externally obtained maps (or sets or lists)
		// for mutation. Mutation should only come through the provided methods in this class.
		return Collections.unmodifiableMap(fRegisteredClassLoadersByClassName);
	}

	/**
	 * Returns the keyed class loader of this manager.
	 */
	public IKeyedClassLoader getKeyedClassLoader() {
		return fKeyedClassLoader;
	}

	/**
	 * Adds a map for (de)serialization. When an IKeyedClassLoader is added this way, it is given
	 * first chance to provide a class loader for use of both serialization and deserialization
	 * key-lookup. If none of them answers, the manager falls back to its own class loader
	 * registration.
	 */
	public void addKeyedClassLoader(IKeyedClassLoader clMap) {
		ArrayList<IKeyedClassLoader> newList = new ArrayList<IKeyedClassLoader>(Arrays.asList(fKeyedClassLoaders));
		newList.add(clMap);
		fKeyedClassLoaders = newList.toArray(new IKeyedClassLoader[0]);
	}

	public void removeKeyedClassLoader(IKeyedClassLoader clMap) {
		ArrayList<IKeyedClassLoader> newList = new ArrayList<IKeyedClassLoader>(Arrays.asList(fKeyedClassLoaders));
		newList.remove(clMap);
		fKeyedClassLoaders = newList.toArray(new IKeyedClassLoader[0]);
	}

	/**
	 * Registers a class loader under the given name. Neither the default classloader nor the
	 * bootstrap classloader can be registered this way, and the default name is reserved.
	 */
	public void registerClassLoader(ClassLoader loader, String loaderName) {
		if (kDefaultClassLoaderName.equals(loaderName)) {
			throw new IllegalArgumentException("The classloader name: " + kDefaultClassLoaderName
			  + " is reserved for the default classloader.");
		}
		if ((fDefaultClassLoader != null) && (fDefaultClassLoader.equals(loader))) {
			throw new IllegalArgumentException("The default classloader cannot be registered externally.");
		}
		if (loader == null) {
			throw new IllegalArgumentException("The bootstrap classloader cannot be registered externally.");
		}
		doUncheckedRegisterClassLoader(loader, loaderName);
	}

	/**
	 * This method cannot be used to unregister the default classloader or the bootstrap
	 * classloader.
	 */
	public void unregisterClassLoader(ClassLoader loader, String loaderName) {
		if (loader == null) {
			throw new IllegalArgumentException("The bootstrap classloader cannot be unregistered externally.");
		}
		if (loader.equals(fDefaultClassLoader) || kDefaultClassLoaderName.equals(loaderName)) {
			throw new IllegalArgumentException("The default classloader cannot be unregistered externally.");
		}
		fRegisteredClassLoaders.remove(loader);
		fRegisteredClassLoadersByClassName.remove(loaderName);
	}

	private void registerDefaultClassLoader(ClassLoader loader) {
		doUncheckedRegisterClassLoader(loader, kDefaultClassLoaderName);
	}

	private void registerBootstrapClassLoader() {
		fRegisteredClassLoaders.put(null, kDefaultClassLoaderName);
	}

	private void doUncheckedRegisterClassLoader(ClassLoader loader, String loaderName) {
		fRegisteredClassLoaders.put(loader, loaderName);
		fRegisteredClassLoadersByClassName.put(loaderName, loader);
	}

	private class KeyedClassLoader implements IKeyedClassLoader {

		private ConcurrentHashMap<Class<?>, String> fClassCache = new ConcurrentHashMap<Class<?>, String>();

		public KeyedClassLoader() {
		}

		/**
		 * Get the classLoaderKey for the given class.
		 * 
		 * @param clazz the class for which to get the classLoaderKey
		 * @return the classLoaderKey
		 */
		public String getClassLoaderKey(Class clazz) {
			String key = fClassCache.get(clazz);
			if (key != null) {
				return key;
			}
			IKeyedClassLoader[] maps = getClassLoaderMaps();
			for (IKeyedClassLoader map : maps) {
				key = map.getClassLoaderKey(clazz);
				if (key != null) {
					fClassCache.put(clazz, key);
					return key;
				}
			}
			ClassLoader cl = clazz.getClassLoader();
			key = fRegisteredClassLoaders.get(cl);
			fClassCache.put(clazz, key);
			return key;
			// The ClassLoaderKey will ALWAYS return a valid name, since
			// the DefaultClassLoader is always registered, and if the
			// bootstrap class loader is used, it will default to the key of "".
		}

		private IKeyedClassLoader[] getClassLoaderMaps() {
			return fKeyedClassLoaders;
		}

		@SuppressWarnings("unchecked")
		public Class forName(String classLoaderKey, String className) throws ClassNotFoundException {
			IKeyedClassLoader[] maps = getClassLoaderMaps();
			for (IKeyedClassLoader map : maps) {
				Class clazz = map.forName(classLoaderKey, className);
				if (clazz != null) {
					return clazz;
				}
			}
			ClassLoader cl = fRegisteredClassLoadersByClassName.get(classLoaderKey);
			if (cl == null) {
				return Class.forName(className, true, fDefaultClassLoader);
			}
			return Class.forName(className, true, cl);
		}
	}
}
