package com.dorratra.util.extension;

import com.dorratra.util.adt.AttributesStringDictionaryReader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * An <code>IExtension</code> implementation that loads an extension from a jar file.
 */
public class JarExtension extends AExtension {

	private final IModuleFeedbackChannel fFeedback;
	private final ExtendedFile fTargetFile;
	private final JarURLPhysicalModule fJarModule;
	private final Attributes fMainAttributes;
	private final IStringDictionaryReader fAttributesReader;
	private ClassLoader fClassLoader;
	private final String fName;
	private String fClassloaderKey;
	private String fType;
	private final List<String> fDependencies;
	private final int fVersion;
	private MultipleResourceBundleStringLocalizer fExtensionLocalizer;
	private final List<IPlugin> fPluginList;
	private int fSortRank;
	
	private static final String kAspectJarDefaultName = "aspect" + File.separatorChar + "WilyPerstAspects.jar";

	/**
	 * Standard class loader signature
	 */
	private static final Class[] kClassLoaderParameterTypes = new Class[] { URL[].class, ClassLoader.class };

	/**
	 * Create an extension for the specified jar, dependencies and target.
	 * 
	 * @param name the name of the extension
	 * @param dependencies the extensions that must be brought up before this one
	 * @param feedback the channel for emiting feedback
	 * @param target the target file for this extension
	 * @throws InvalidExtensionException in case the extension is invalid
	 */
	public JarExtension(String name, String[] dependencies, IModuleFeedbackChannel feedback, ExtendedFile target)
			throws InvalidExtensionException {
		// The target must be non-null, because the jar module, the location attribute and the
		// source path all come from it.
		Assertion.wilyAssert(target != null);
		fFeedback = feedback;
		fTargetFile = target;
		fName = name;
		fDependencies = Arrays.asList(dependencies);
		try {
			fJarModule = new JarURLPhysicalModule(fTargetFile.toURL(), fFeedback);
		} catch (IOException e) {
			throw new InvalidExtensionException(new FormattedLocalizableMessage(
					"Extension_Invalid_Jar_File_Message", new String[] { fTargetFile.getAbsolutePath() })); //$NON-NLS-1$
		}
		fMainAttributes = fJarModule.getManifest().getMainAttributes();
		try {
			// Added before initialize so the location is visible there; if the canonical path
			// cannot be resolved, the attribute is simply left unset.
			fMainAttributes.putValue("com-wily-Extension-Location", target.getCanonicalPath());
		}catch (IOException e) {
			//ignore
		}
		super.initialize(fTargetFile.getAbsolutePath(), fMainAttributes);
		
		fAttributesReader = new AttributesStringDictionaryReader(fMainAttributes);
		fClassloaderKey = getMainAttributeValue("com-wily-Extension-Classloader-Key"); //$NON-NLS-1$
		try {
			fType = getMainAttributeValueOrThrow("com-wily-Extension-Type"); //$NON-NLS-1$
		} catch (InvalidExtensionException e) {
			// A jar without an extension type is accepted only if it carries an Eclipse bundle
			// header; otherwise the missing-attribute failure is rethrown.
			boolean eclipsePlugin = getMainAttributeValue("Bundle-SymbolicName") != null || getMainAttributeValue("Bundle-Name") != null; //$NON-NLS-1$ //$NON-NLS-2$
			if(!eclipsePlugin)
				throw e;
			fType = "Eclipse-Plugin"; //$NON-NLS-1$
			// Eclipse plugins without an explicit key use their own name, rather than sharing the
			// empty key set below.
			if (fClassloaderKey == null) {
				fClassloaderKey = fName;
			}
		}
		// Eclipse plugins skip version validation and get no plugins; every other type must
		// declare a plugin list.
		if ("Eclipse-Plugin".equals(fType)) { //$NON-NLS-1$
			fVersion = 1;
			fPluginList = Collections.emptyList();
		}else {
			fVersion = getValidatedVersion();
			fPluginList = buildPluginList(this,getMainAttributeValueOrThrow("com-wily-Extension-Plugins-List")); //$NON-NLS-1$
		}
		// Never null after construction, and extensions without a key share the empty key.
		if (fClassloaderKey == null) {
			fClassloaderKey = ""; //$NON-NLS-1$
		}
		getFeedback().debug(
				new StringBuilder("candidate jar file ").append(fTargetFile.getAbsolutePath()).append(" is an extension").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private ClassLoader createWeavingClassLoader(ClassLoader parentClassLoader)
			throws InvalidExtensionException {
		String aspectJarLoc = fMainAttributes.getValue("com-wily-Extension-AspectJar");
		File aspectJar = null;
		// An empty value, "default", or a path that does not exist under the extension's directory
		// all fall back to the default aspect jar, whose existence is not checked.
		if(aspectJarLoc != null && !aspectJarLoc.equals("") && !aspectJarLoc.equals("default")) {
			aspectJar = new File(fTargetFile.getParentFile(), aspectJarLoc);
			if(!aspectJar.exists()) {
				aspectJar = null;
			}
		}
		if(aspectJar == null) {
			aspectJar = new File(fTargetFile.getParentFile(), kAspectJarDefaultName);
		}
		URL[] classpath = null;
		// The aspect jar comes before the extension jar on the class path.
		try {
			classpath = new URL[] 
            { aspectJar.toURI().toURL(), fTargetFile.toURL() };
		}
		catch (IOException e) {
			throw new InvalidExtensionException(
				new FormattedLocalizableMessage(
					"Extension_Invalid_Jar_File_Message", //$NON-NLS-1$
					new String[] { fTargetFile.getAbsolutePath()}));
		}
		try {
			// Resolved by name through this class's own loader, so that class must be visible
			// there; any failure, including a missing class or constructor, is logged and reported
			// as an invalid jar.
			Class<?> clsLoader = Class.forName("com.dorratra.persistence.perst.DelegatingNamedClassLoader");
			Constructor<?> constructor = clsLoader.getConstructor(new Class[] {String.class, URL[].class, ClassLoader.class});
			return (ClassLoader)constructor.newInstance(new Object[] {fName, classpath, parentClassLoader });
		}catch(Exception e) {
			fFeedback.error("Failed creating weaving classloader!", e);
			throw new InvalidExtensionException(
				new FormattedLocalizableMessage(
					"Extension_Invalid_Jar_File_Message", //$NON-NLS-1$
					new String[] { fTargetFile.getAbsolutePath()}));
		}
	}

	/**
	 * A custom loader, when one can be built, replaces the default all-permissions loader.
	 */
	private ClassLoader createClassLoader(URL[] classpath, ClassLoader parentClassLoader) {
		ClassLoader result = createCustomClassLoader(classpath, parentClassLoader);
		if (result == null) {
			result = new AllPermissionsClassLoader(classpath, parentClassLoader);
		}
		return result;
	}
	
	private ClassLoader createChildFirstClassLoader(URL[] classpath, ClassLoader parentClassLoader) {
		return new AllPermissionsClassLoaderChildFirst(classpath, parentClassLoader);
	}
	
	private ClassLoader createEagerClassLoader(URL[] classpath, ClassLoader parentClassLoader) {
		// With the static switch off, "Eager" behaves like the default loader and nothing is
		// preloaded.
		if (EagerAllPermissionsClassLoader.sIsEagerClassLoaderEnabled){
			EagerAllPermissionsClassLoader el = new EagerAllPermissionsClassLoader(classpath, parentClassLoader, fTargetFile, fFeedback);
			el.preLoadClasses();
			return el;
		}else{
			return new AllPermissionsClassLoader(classpath, parentClassLoader);
		}
	}
	
	/**
	 * URL class loader that grants AllPermission to every class it defines and can resolve some
	 * names from outside its own class path.
	 */
	public static class AllPermissionsClassLoader extends URLClassLoader {
	
		public volatile Class hackClass;
		public volatile Class hackClassServlet;
		public volatile Class hackClassServletConfig;
		public volatile Class hackClassServletContext;
		public volatile Class hackHttpSession;
		
	    //fallback classloader registered through setHelperClassLoader
	    private volatile WeakReference helperClassLoaderRef = null;
	    
	    
	    
		/**
		 * Lookup order is the five servlet types pinned in the public fields, then this loader's
		 * own URLs, then the platform loader for names starting with "java", then the helper for
		 * all other names.
		 */
		protected Class findClass(String name) throws ClassNotFoundException 
	    {
	        if (name.equals("javax.servlet.http.HttpServletRequest") && hackClass != null) {
	            return hackClass;
	        }
	        if (name.equals("javax.servlet.Servlet") && hackClassServlet != null) {
	            return hackClassServlet;
	        }
	        if (name.equals("javax.servlet.ServletConfig") && hackClassServletConfig != null) {
	            return hackClassServletConfig;
	        }
	        if (name.equals("javax.servlet.ServletContext") && hackClassServletContext != null) {
	            return hackClassServletContext;
	        }
	        if (name.equals("javax.servlet.http.HttpSession") && hackHttpSession != null) {
	            return hackHttpSession;
	        }
	        
	        Class clazz = null;
	        try
	        {
	        		// URLClassLoader.findClass searches this loader's own URLs, not the parent.
	        		clazz = findUsingParent(name);
	        }
	        catch( ClassNotFoundException e )
	        {
	        		//ignore
	        }
	        if(clazz != null)
	        {
	            return clazz;	        	
	        }
	        // The prefix test also matches "javax" names, so those go to the platform loader and
	        // never to the helper.
	        boolean startsWithJava = name.startsWith("java");
	        if(startsWithJava)
	        {
		        //the following is to handle java 9 module loading.
		        clazz = loadUsingPlatformLoader(name);
		        if(clazz != null)
		        {
		            return clazz;	        	
		        }
	        }
	        
	        //fall back to the helper classloader, if one is registered
            if ( helperClassLoaderRef != null && !startsWithJava )
            {
                ClassLoader helper =  (ClassLoader)helperClassLoaderRef.get();	
                if(helper != null)
                {
                		// A ClassNotFoundException from the helper propagates directly to the
                		// caller.
                		clazz = helper.loadClass(name);
                		if(clazz != null)
                		{
                			return clazz;
                		}
                }
            }

	        throw new ClassNotFoundException(name);
	    }
		
		/**
		 * Reflection lets this run where getPlatformClassLoader does not exist; the lookup then
		 * fails, the error is swallowed and null is returned, as for any other failure.
		 */
		private static Class loadUsingPlatformLoader(String name)
		{
			Class clazz = null;
	        try
	        {
		        Method getPlatformClassLoader = ClassLoader.class.getMethod("getPlatformClassLoader");
		        if(getPlatformClassLoader != null)
		        {
		        		Object invoke = getPlatformClassLoader.invoke(null);
				        Method loadClass = ClassLoader.class.getMethod("loadClass", String.class);
				        if(loadClass != null)
				        {
				        		clazz = (Class)loadClass.invoke(invoke, name);
				        }
		        }
	        }
	        catch( Throwable e)
	        {
	        		//ignore and continue
	        }
	        return clazz;
		}
		
	    protected Class findUsingParent(String name) throws ClassNotFoundException
	    {
	        return super.findClass(name);
	    }
	    
	    /**
	     * Held weakly so registering a helper does not keep it alive; once it is collected,
	     * lookups skip it.
	     */
	    public void setHelperClassLoader( ClassLoader helperCL )
	    {
	    		helperClassLoaderRef = new WeakReference(helperCL);
	    }
	    
		public void closeInternal() throws IOException {
			
			 // Closes the jar behind each class path URL; the first IOException ends the loop and
			 // leaves the remaining jars open.
			 for (URL url : getURLs()) {
				 JarURLConnection conn = (JarURLConnection) url.openConnection();
				 conn.connect();
				 JarFile jarFile = conn.getJarFile();
				 jarFile.close();
			 }
		}

	    /**
	     * One collection is shared by every instance and every code source.
	     */
	    private static final Permissions permissions;
	    static
	    {
	        permissions = new Permissions();
	        permissions.add( new AllPermission() );
	    }
	    public AllPermissionsClassLoader(URL[] classpath, ClassLoader parentClassLoader) {
	        super(classpath, parentClassLoader);
	    }	    
	    @Override
	    protected PermissionCollection getPermissions(CodeSource codesource) {
	        return permissions;
	    }
	}
	
	/**
	 * Variant that searches its own class path before the parent, for both resources and classes.
	 */
	public static class AllPermissionsClassLoaderChildFirst extends AllPermissionsClassLoader {
		
		
		public AllPermissionsClassLoaderChildFirst(URL[] classpath, ClassLoader parentClassLoader) {
			super(classpath, parentClassLoader);
		}

		/**
		 * @see java.lang.ClassLoader#getResource(java.lang.String)
		 */
		public URL getResource(String name) {
			// The parent is consulted only when this loader's own URLs hold nothing under that
			// name.
			URL url = findResource(name);
			if (url == null) {
				// This is safe because the call to findResource did not find anything.
				url = super.getResource(name);
			}
			return url;
		}

		/**
		 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
		 */
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
	        // Check if class is in the loaded classes cache
			Class<?> loadedClass = findLoadedClass(name);
	        // The local lookup goes through findClass, so the servlet overrides, platform loader
	        // and helper are all tried before the parent-first fallback.
	        if (loadedClass == null)
	        {
	            try
	            {
	                // Try to find the class in this class loader
	                loadedClass = findClass(name);
	            }
	            catch (ClassNotFoundException e)
	            {
	                // Fall back to the parent-first lookup
	                loadedClass = super.loadClass(name, resolve);
	            }
	        }
	        if (resolve)
	        {
	            resolveClass(loadedClass);
	        }
	        return loadedClass;
		}
	}	
	
	
	/**
	 * @param classpath
	 *            the classpath
	 * @param parentClassLoader
	 *            the parent classloader
	 */
	private ClassLoader createCustomClassLoader(URL[] classpath,
			ClassLoader parentClassLoader) {
		// do we have a custom extension classloader to take into account
		String loaderPath = System.getProperty("com.dorratra.extension.classloader", getMainAttributeValue("com-wily-Extension-ClassLoader"));
		ClassLoader loader = null;
		// The system property overrides the manifest attribute for every extension that reaches
		// here; the same attribute also carries the "Eager" and "ChildFirst" keywords, which are
		// handled before this is called.
		if (loaderPath != null) {
			// The class is loaded and initialized through the parent and needs a public (URL[],
			// ClassLoader) constructor; any failure, including one thrown by that constructor, is
			// logged verbosely and yields null so the default loader is used.
			try {
				// Load the custom classloader through the parent classloader
				Class loaderClass = Class.forName(loaderPath, true, parentClassLoader);
				Constructor constructor = loaderClass.getConstructor(kClassLoaderParameterTypes);
				Object[] arguments = new Object[] { classpath, parentClassLoader };
				loader = (ClassLoader) constructor.newInstance(arguments);
				getFeedback().info("Created loader"); //$NON-NLS-1$
			} catch (InvocationTargetException ite) {
				Throwable t = ite.getTargetException();
				getFeedback().verbose(t);
			} catch (Throwable t) {
				getFeedback().verbose(t);
			}
		}
		return loader;
	}

	
	private IJarFile getJarFile() {
		return new IJarFile() {

			public InputStream getInputStream(String entryName) throws IOException {
				// Each call opens a new connection to the module URL; a missing entry raises
				// IOException rather than returning null.
				JarURLConnection connection = (JarURLConnection) fJarModule.getURL().openConnection();
				ZipEntry jarEntry = connection.getJarFile().getEntry(entryName);
				if(jarEntry == null) {
					throw new IOException("Unable to find entry " + entryName);
				}
				return connection.getJarFile().getInputStream(jarEntry);
			}

			public Attributes getMainAttributes() {
				return fJarModule.getManifest().getMainAttributes();
			}
			
		};
	} 

	
	/*
	 * @see IExtension#setParentClassLoader(ClassLoader)
	 */
	public void IExtension_setParentClassLoader(ClassLoader parentClassLoader) throws InvalidExtensionException {
		// The parent is replaced by the bundle class loaders first, so every loader built below
		// delegates to that result.
		parentClassLoader = JarURLPhysicalModule.getBundleClassLoaders(fFeedback, parentClassLoader, getJarFile());		
		URL[] classpathArray = null;
		// Presence of the aspect attribute, even with an empty value, selects the weaving loader
		// and bypasses both the recursive class path and the ClassLoader attribute.
		if (fMainAttributes.containsKey(new Attributes.Name("com-wily-Extension-AspectJar"))) {
			fClassLoader = createWeavingClassLoader(parentClassLoader);
		}else {
			try {
				classpathArray = getRecursiveUniqueClassPath(fJarModule.getURL());
			}catch (IOException e) {
				throw new InvalidExtensionException(
						new FormattedLocalizableMessage(
							"Extension_Invalid_Jar_File_Message", //$NON-NLS-1$
							new String[] { fTargetFile.getAbsolutePath()}));
			}
			String classLoaderString = getMainAttributeValue("com-wily-Extension-ClassLoader");
			// The keywords are case-insensitive; any other value is treated as a class name by
			// createCustomClassLoader.
			if(classLoaderString != null && classLoaderString.equalsIgnoreCase("Eager")) { //$NON-NLS-1$
				fClassLoader = createEagerClassLoader(classpathArray, parentClassLoader);
			}else if(classLoaderString != null && classLoaderString.equalsIgnoreCase("ChildFirst")){
				fClassLoader = createChildFirstClassLoader(classpathArray, parentClassLoader);
			}else {
				fClassLoader = createClassLoader(classpathArray, parentClassLoader);
			}
		}
		// Built after the loader because the resource bundles are looked up through it.
		fExtensionLocalizer = buildStringLocalizer(fFeedback, fClassLoader, getMainAttributeValue("com-wily-Extension-Localized-Resource-List")); //$NON-NLS-1$
	}

	/*
	 * @see IExtension#getClassLoader()
	 */
	public ClassLoader IExtension_getClassLoader() {
		return getExtensionClassLoader();
	}

	/*
	 * @see IExtension#getFilteredPluginList(String)
	 */
	public IPlugin[] IExtension_getFilteredPluginList(String pluginFilter) {
		return getFilteredPluginList(fPluginList, pluginFilter);
	}

	/*
	 * @see IExtension#getName()
	 */
	public String IExtension_getName() {
		return fName;
	}
	
	/*
	 * @see IExtension#getClassloaderKey()
	 */
	public String IExtension_getClassloaderKey() {
		return fClassloaderKey;
	}
	
	/*
	 * @see IExtension#getVersion()
	 */
	public int IExtension_getVersion() {
		return fVersion;
	}
	
	/*
	 * @see IExtension#getSource()
	 */
	public String IExtension_getSource() {
		return fTargetFile.safeGetCanonicalPath();
	}
	
	/*
	 * @see IExtension#getStringLocalizer(IStringLocalizer)
	 */
	public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback) {
		return new ExtensionStringLocalizer(fExtensionLocalizer, fallback);
	}


	/*
	 * @see IExtension#getType()
	 */
	public String IExtension_getType() {
		return fType;
	}
	
	/*
	 * @see IExtension#getDependencies()
	 */
	public String[] IExtension_getDependencies() {
		return fDependencies.toArray(new String[0]);
	}
	
	/*
	 * @see IExtension#getAttributes()
	 */
	public IStringDictionaryReader IExtension_getAttributes() {
		return fAttributesReader;
	}

	
	private IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	Map getMainAttributes() {
		return fMainAttributes;
	}

	private ClassLoader getExtensionClassLoader() {
		// Valid only between setParentClassLoader and unload, since unload resets the loader to
		// null.
		Assertion.wilyAssert(fClassLoader != null);
		return fClassLoader;
	}

	/**
	 * Return all jar files referenced in this jar and all referenced jar files recursively
	 * This might end up taking a lot of time if some more-or-less related jar files are referenced.
	 * The list is built recursively as follows:
	 * - first create a new list (result)
	 * - push this jar on the stack
	 * - loop until the stack is empty:
	 *     - pop top of stack
	 *     - if the jar exists, analyze it and get its main manifest class-path
	 *        - add top of stack to the result list
	 *        - copy all unvisited entries from the main manifest class-path and push them on the stack
	 * Before pushing on the stack, it is verified that the url is not already in the list.
	 * This algorithm properly detects loops in linked jars.
	 *  
	 * @param selfURL the url of the jarfile
	 * @return a list of all jarfiles, including itself
	 * @exception IOException if anything goes wrong
	 */
	private final URL[] getRecursiveUniqueClassPath(URL selfURL) throws IOException {
		// Depth-first, with the extension jar itself first. For example, A listing B and C, with B
		// listing C, yields A, C, B: C is pushed last and popped first, and B's push of C is
		// skipped because C is already in the result.
		List<URL> deepResultList = new ArrayList<URL>();
		Deque<URL> stack = new ArrayDeque<URL>();

		stack.push(selfURL);
		while (!stack.isEmpty()) {
			URL jarFile = stack.pop();
			// A URL can be pushed twice before its first pop, because pushes check only the result
			// list, so repeats are dropped here.
			if (deepResultList.contains(jarFile)) {
				fFeedback.warn(new StringBuilder("Cannot locate manifest class path entry ").append(jarFile.getFile()).append(" for extension located at ")
						.append(fTargetFile.getAbsolutePath()).toString());
				continue;		// if already seen for some reason, we need to ignore
			}
			// now query the manifest
			boolean fileExists = true;
			URL[] cp = null;
			JarURLPhysicalModule module = null;
			// ZipException and FileNotFoundException are IOException subclasses, so they must be
			// caught before the general case.
			try {
				module = new JarURLPhysicalModule(jarFile, fFeedback);
				cp = module.getClassPath();
			} catch (ZipException e) {
				// file exists but this is not a jar file, ignore it
				fileExists = false;
			} catch (FileNotFoundException e) {
				fileExists = false;
			} catch (IOException e) {
				// keep the jar but ignore its class path references
				cp = new URL[0];
			} finally {
				// Modules opened only to read a class path are closed; the one for selfURL,
				// matched by reference, is left open.
				if (module != null && jarFile != selfURL) {
					module.close();
				}
			}
			// add it to the result list only if the file exists
			if (fileExists) {
				// Jars that are missing or not zip files are dropped along with their class path
				// references.
				deepResultList.add(jarFile);
				// push every unvisited element of the classPath on the stack
				for (URL url: cp) {
					if (!deepResultList.contains(url))
						stack.push(url);
				}		
			}	
		}
		return deepResultList.toArray(new URL[0]);
	}

	/*
	 * @see ITopologicalSortNode#getId()
	 */
	public String ITopologicalSortNode_getId() {
		// Ids and dependencies are both extension names, so the sort works on names.
		return IExtension_getName();
	}

	/*
	 * @see ITopologicalSort#getDependencies()
	 */
	public String[] ITopologicalSort_getDependencies() {
		return IExtension_getDependencies();
	}

	/*
	 * @see ITopologicalSort#getRank()
	 */
	public int ITopologicalSort_getRank() {
		return fSortRank;
	}

	/*
	 * @see ITopologicalSort#setRank(int)
	 */
	public void ITopologicalSort_setRank(int v) {
		// Assigned by the topological sort; this class only stores it.
		fSortRank = v;
	}

	/*
	 * @see IExtension#unload()
	 */
	public void IExtension_unload() {
		// Teardown reverses load: plugins first, then the base extension, then the jar module and
		// the loader.
		unloadPlugins(fPluginList);
		unload();
		try {
			fJarModule.close();
		}catch (IOException e1) {
			fFeedback.debug(e1);
		}
		if(fClassLoader instanceof Closeable) {	
			try {
				fFeedback.info(new StringBuilder("Closing class loader for extension: ").append(IExtension_getName()).toString());
				((Closeable)fClassLoader).close();				
			}catch (IOException e) {
				fFeedback.warn(new StringBuilder("Cannot close class loader for extension: ").append(IExtension_getName()).toString());
				fFeedback.debug(e);
			}
		}
		
		// AllPermissionsClassLoader is also Closeable through URLClassLoader, so such a loader
		// passes through both close paths.
		if(fClassLoader instanceof AllPermissionsClassLoader) {
			
			try {
				fFeedback.info(new StringBuilder("Closing AllPermission class loader for extension: ").append(IExtension_getName()).toString());
				((AllPermissionsClassLoader)fClassLoader).closeInternal();				
			}catch (IOException e) {
				fFeedback.warn(new StringBuilder("Cannot close AllPermission class loader for extension: ").append(IExtension_getName()).toString());
				fFeedback.debug(e);
			}			
		}
		
		// After this, getClassLoader fails its assertion until a parent loader is set again.
		fClassLoader = null;
		//request a garbage collection so the released class loader's classes can be collected
		System.gc();
	}

	/*
	 * @see IExtension#load()
	 */
	public void IExtension_load() {
		// The base extension is loaded before its plugins, the reverse of unload.
		load();
		loadPlugins(fPluginList);
	}
}
