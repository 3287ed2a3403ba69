package com.dorratra.introscope.workstation.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the workstation as its users do: an OSGi framework (Equinox) with the host bundles the console
 * needs (the runtime, the extension registry, preferences), the console's bundles, and then the console's
 * main with the command line it was given (-loginhost, -loginport, -username, -passwd, -loginimmediate ...).
 * <p>
 * The console's bundles are the jars of the installation's plugins folder: each is a manifest (its
 * activator) and a plugin.xml (its extension points). Their classes, and the libraries they use, are those
 * of the class path the launcher runs on: the launcher makes them one bundle, "the console's class path",
 * which the console's bundles require. Before those start, the framework's localization and module
 * feedback services are registered, which every activator looks up at start.
 * <p>
 * The installation directory (plugins/, config/IntroscopeWorkstation.properties) is the current
 * directory, or the one given with -installbase.
 */
public class WorkstationLauncher
{
	/** The bundle the launcher makes of its class path. */
	static final String kClassPathBundle = "com.dorratra.introscope.console.classpath";

	/** The host bundles, in the order they start; they and the framework are taken from the class path. */
	static final String[] kHostBundles = { "org.osgi.service.prefs", "org.eclipse.equinox.common", "org.eclipse.core.jobs",
		"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype",
		"org.eclipse.equinox.app", "org.eclipse.core.runtime" };

	/** Jars of the class path that are the framework's own or the hosts' APIs, not the console's. */
	static final String[] kFrameworkJarPrefixes = { "org.eclipse.", "osgi.", "org.osgi." };

	private WorkstationLauncher()
	{
	}

	public static void main(String[] args) throws Exception
	{
		Framework framework = startFramework(new File(getInstallBase(args)));
		Bundle classPath = getBundle(framework.getBundleContext(), kClassPathBundle);
		try
		{
			Class<?> console = classPath.loadClass("com.dorratra.introscope.console.thornhill.ui.ThornhillUIConsole");
			// libraries that load classes through the context class loader (JasperReports) find the
			// bundle's classes, not the launcher class path's second copies, on this and the event thread
			ClassLoader loader = console.getClassLoader();
			Thread.currentThread().setContextClassLoader(loader);
			java.awt.EventQueue.invokeAndWait(() -> Thread.currentThread().setContextClassLoader(loader));
			console.getMethod("main", String[].class).invoke(null, (Object)args);
		}
		catch (InvocationTargetException e)
		{
			throw (e.getCause() instanceof Exception) ? (Exception)e.getCause() : e;
		}
	}

	static String getInstallBase(String[] args)
	{
		List<String> arguments = Arrays.asList(args);
		for (String option : new String[] { "-installbase", "-i" })
		{
			int index = arguments.indexOf(option);
			if ((index >= 0) && (index + 1 < args.length))
			{
				return args[index + 1];
			}
		}
		return ".";
	}

	/**
	 * Starts the framework with the host bundles, the console's class path and the console's bundles
	 * (plugins/*.jar of the installation).
	 */
	public static Framework startFramework(File installBase) throws IOException, BundleException
	{
		File storage = Files.createTempDirectory("workstation-osgi").toFile();
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put(Constants.FRAMEWORK_STORAGE, new File(storage, "framework").getPath());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the Java runtime's packages come from the class loaders of the runtime
		configuration.put(Constants.FRAMEWORK_BOOTDELEGATION, "javax.*,sun.*,com.sun.*,jdk.*,org.w3c.*,org.xml.*,org.ietf.*,org.omg.*");
		configuration.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		configuration.put("osgi.install.area", installBase.getAbsoluteFile().toURI().toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		BundleContext context = framework.getBundleContext();

		List<File> consoleJars = new ArrayList<File>();
		Map<String, File> hostJars = new HashMap<String, File>();
		sortClassPath(hostJars, consoleJars);
		List<Bundle> hosts = new ArrayList<Bundle>();
		for (String name : kHostBundles)
		{
			File jar = hostJars.get(name);
			if (jar == null)
			{
				throw new BundleException("The host bundle " + name + " is not on the class path");
			}
			hosts.add(context.installBundle(jar.toURI().toString()));
		}
		for (Bundle host : hosts)
		{
			host.start();
		}

		Bundle classPath = context.installBundle("reference:" + makeClassPathBundle(new File(storage, "classpath"), consoleJars).toURI());
		List<Bundle> consoleBundles = new ArrayList<Bundle>();
		File[] plugins = new File(installBase, "plugins").listFiles();
		if (plugins == null)
		{
			throw new BundleException("No plugins folder in " + installBase.getAbsolutePath());
		}
		Arrays.sort(plugins);
		for (File plugin : plugins)
		{
			if (plugin.getName().endsWith(".jar"))
			{
				consoleBundles.add(context.installBundle(plugin.toURI().toString()));
			}
		}
		classPath.start();
		registerFrameworkServices(classPath);
		// the bundles the others require start first
		consoleBundles.sort((a, b) -> Integer.compare(requiredCount(a), requiredCount(b)));
		for (Bundle bundle : consoleBundles)
		{
			bundle.start();
		}
		return framework;
	}

	private static int requiredCount(Bundle bundle)
	{
		String required = bundle.getHeaders().get(Constants.REQUIRE_BUNDLE);
		return (required == null) ? 0 : required.split(",").length;
	}

	/**
	 * Registers the localization and module feedback services (of the console's class path, so the
	 * activators find them by their interfaces).
	 */
	static void registerFrameworkServices(Bundle classPath) throws BundleException
	{
		BundleContext context = classPath.getBundleContext();
		try
		{
			Object feedback = classPath.loadClass("com.dorratra.osgi.service.log.ModuleFeedbackService")
				.getConstructor(String.class).newInstance("Workstation");
			context.registerService(new String[] { "com.dorratra.osgi.service.log.IModuleFeedbackService",
				"com.dorratra.util.feedback.IModuleFeedbackChannel" }, feedback, null);
			Object localization = classPath.loadClass("com.dorratra.localizationservice.LocalizationService")
				.getConstructor().newInstance();
			context.registerService("com.dorratra.localizationservice.ILocalizationService", localization, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new BundleException("The framework services cannot be made", e);
		}
	}

	private static Bundle getBundle(BundleContext context, String symbolicName)
	{
		for (Bundle bundle : context.getBundles())
		{
			if (symbolicName.equals(bundle.getSymbolicName()))
			{
				return bundle;
			}
		}
		throw new IllegalStateException("No bundle " + symbolicName);
	}

	/**
	 * Sorts the jars and folders of the class path into the hosts' bundles (by symbolic name) and the
	 * console's class path (everything that is not the framework or a host).
	 */
	static void sortClassPath(Map<String, File> hostJars, List<File> consoleJars) throws IOException
	{
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			File file = new File(entry).getAbsoluteFile();
			if (file.isDirectory())
			{
				consoleJars.add(file);
				continue;
			}
			if (!file.isFile() || !entry.endsWith(".jar"))
			{
				continue;
			}
			String name = null;
			try (JarFile jar = new JarFile(file))
			{
				Manifest manifest = jar.getManifest();
				name = (manifest == null) ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			if (name != null)
			{
				name = name.split(";")[0].trim();
				if (Arrays.asList(kHostBundles).contains(name))
				{
					hostJars.put(name, file);
					continue;
				}
			}
			if (!isFrameworkJar(file.getName()) && ((name == null) || !isFrameworkJar(name)))
			{
				consoleJars.add(file);
			}
		}
	}

	private static boolean isFrameworkJar(String name)
	{
		for (String prefix : kFrameworkJarPrefixes)
		{
			if (name.startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the manifest of the console's class path bundle: its class path is the jars and folders
	 * (outside the bundle), it exports every package they hold and requires the runtime.
	 *
	 * @return the bundle's folder
	 */
	static File makeClassPathBundle(File folder, List<File> consoleJars) throws IOException
	{
		Set<String> packages = new TreeSet<String>();
		StringBuilder classPath = new StringBuilder();
		for (File file : consoleJars)
		{
			classPath.append((classPath.length() == 0) ? "" : ",").append("external:").append(file.getPath().replace('\\', '/'));
			if (file.isDirectory())
			{
				addPackages(file, "", packages);
				continue;
			}
			try (JarFile jar = new JarFile(file))
			{
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
				{
					String path = entries.nextElement().getName();
					int slash = path.lastIndexOf('/');
					if (path.endsWith(".class") && (slash > 0) && !path.startsWith("META-INF/"))
					{
						packages.add(path.substring(0, slash).replace('/', '.'));
					}
				}
			}
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, kClassPathBundle);
		main.putValue(Constants.BUNDLE_VERSION, "1.0.0");
		main.putValue(Constants.BUNDLE_CLASSPATH, classPath.toString());
		main.putValue(Constants.REQUIRE_BUNDLE, "org.eclipse.core.runtime;visibility:=reexport,system.bundle");
		main.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
		packages.removeIf(p -> p.startsWith("java."));
		main.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
		File metaInf = new File(folder, "META-INF");
		metaInf.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(metaInf, "MANIFEST.MF")))
		{
			manifest.write(out);
		}
		return folder;
	}

	private static void addPackages(File folder, String prefix, Set<String> packages)
	{
		File[] files = folder.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				if (!file.getName().equals("META-INF"))
				{
					addPackages(file, prefix + file.getName() + ".", packages);
				}
			}
			else if (file.getName().endsWith(".class") && (prefix.length() > 0))
			{
				packages.add(prefix.substring(0, prefix.length() - 1));
			}
		}
	}
}
