package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Fetches the configured bean configuration from the config file
 */
public class ConfigurationReader {
	private static final Logger.ILoggingHandler LOGGER = Configuration
			.getLogger();
	private static final String JMX_MODULE_FILE_EXT = ".yaml";
	private static final String JMX_MODULES_DIR_PATH = "/com/ca/agent/jmx/modules/";

	/**
	 * Holds either an absolute filesystem path or a classpath path under JMX_MODULES_DIR_PATH.
	 * isFile is always the negation of isJarResource.
	 */
	private static class ModuleResourcePath {

		private final String path;
		private final boolean isJarResource;

		public ModuleResourcePath(String path, boolean isInternal) {
			super();
			this.path = path;
			this.isJarResource = isInternal;
		}

		public String getPath() {
			return path;
		}

		public boolean isJarResource() {
			return isJarResource;
		}

		public boolean isFile() {
			return !isJarResource;
		}
	}

	/**
	 * Reads and returns a set of BeanConfigElements as defined for all the
	 * modules. Modules which are not found or not accessible are skipped
	 * 
	 * @param modulePaths
	 *            Module names or file paths of all the configured modules
	 * @return Set of BeanConfigElement
	 */
	public static Set<BeanConfigElement> readModuleConfig(String[] modulePaths) {
		// A HashSet, so elements that BeanConfigElement.equals treats as equal are kept once, even
		// when they come from different modules.
		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
		// A null array yields an empty set rather than an exception.
		if (modulePaths != null) {
			for (String modulePath : modulePaths) {
				try {
					ModuleResourcePath path = getConfigFilePath(modulePath);
					Set<BeanConfigElement> moduleElements = readConfigFile(path);
					// Only filesystem modules get their script paths rewritten. Modules read from
					// the jar keep transformer names as written.
					if (path.isFile()) {
						updateScriptPathIfNeeded(moduleElements,
								new File(path.getPath()).getParent());
					}
					elements.addAll(moduleElements);
				} catch (Exception e) {
					// Module configuration cannot be read, lets move on to read
					// the remaining modules
					LOGGER.logError("Could not load configuration for module: "
							+ modulePath);
					// Any failure in one module is logged and skipped, so the remaining modules
					// are still read.
					LOGGER.logDebugMessage(e.getMessage(), e);
				}
			}
		}
		return elements;

	}

	/**
	 * Reads and returns the contents of a single configuration file
	 * 
	 * @param modulePath
	 *            Filesystem path to the configuration file
	 * @return Read elements
	 */
	static Set<BeanConfigElement> readConfigFile(String modulePath) {
		return readConfigFile(new ModuleResourcePath(modulePath, false));
	}

	/**
	 * Reads and returns the contents of a single configuration file
	 * 
	 * @param modulePath
	 *            Module Path object
	 * @return Read elements
	 */
	public static Set<BeanConfigElement> readConfigFile(
			ModuleResourcePath modulePath) {

		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();

		// Open and read errors are logged at debug level and give an empty set. A module that
		// resolved but cannot be read therefore contributes nothing instead of failing.
		try (InputStream is = modulePath.isJarResource() ? getResourceAsStream(modulePath
				.getPath()) : new FileInputStream(modulePath.getPath());) {
			elements.addAll(readConfig(is));
		} catch (IOException e) {
			LOGGER.logDebugMessage(e.getMessage(), e);
		}
		return elements;
	}

	/**
	 * Reads the configuration elements from the given YAML stream
	 * 
	 * @param stream
	 *            Stream with the configuration contents
	 * @return Read elements, or an empty list if nothing was read
	 */
	public static List<BeanConfigElement> readConfig(InputStream stream) {
		ConfigElements config = readConfigStream(stream);
		// SnakeYAML returns null for an empty document, which becomes an empty list here.
		return config != null ? config.getConfigElements() : Collections
				.<BeanConfigElement> emptyList();
	}

	private static ConfigElements readConfigStream(InputStream stream) {
		Yaml yaml = new Yaml(new Constructor(ConfigElements.class,
				new LoaderOptions()));
		ConfigElements config = (ConfigElements) yaml.load(stream);

		return config;
	}

	/**
	 * Verifies the validity of the input and returns the module path
	 * validated
	 * 
	 * @param modulePath
	 *            Module name or file path
	 * @return Resolved path of the module configuration
	 * @throws FileNotFoundException
	 *             If the file cannot be found or accessed
	 */
	private static ModuleResourcePath getConfigFilePath(String modulePath)
			throws FileNotFoundException {
		// Resolution order: an existing path wins. A directory is searched for jmx.yml, then
		// jmx.yaml. Otherwise the name is looked up in the jar, for example "jvm" resolves to
		// /com/ca/agent/jmx/modules/jvm.yaml.
		File module = new File(modulePath);
		if (module.exists()) {
			if (module.isDirectory()) {
				String[] exts = new String[] { "jmx.yml", "jmx.yaml" };
				for (String ext : exts) {
					File f = new File(module, ext);
					if (f.exists()) {
						return new ModuleResourcePath(f.getAbsolutePath(),
								false);
					}
				}
				// The message names jmx.yaml even though jmx.yml was also tried.
				throw new FileNotFoundException(modulePath + File.separator
						+ "jmx.yaml");
			} else {
				return new ModuleResourcePath(module.getAbsolutePath(), false);
			}
		} else {
			String path = modulePath;
			// The extension is added only when missing, so "memory" and "memory.yaml" resolve to
			// the same resource.
			if (!path.endsWith(JMX_MODULE_FILE_EXT)) {
				path += JMX_MODULE_FILE_EXT;
			}
			// Check if resource is inside the jar
			path = JMX_MODULES_DIR_PATH + path;
			LOGGER.logDebugMessage("looking for module file inside jar at path: "
					+ path);
			if (isResourceAvailable(path)) {
				return new ModuleResourcePath(path, true);
			} else {
				throw new FileNotFoundException(modulePath);
			}
		}
	}

	/**
	 * Returns true if the given resource is found in the jar
	 */
	private static boolean isResourceAvailable(String path) {
		return ConfigurationReader.class.getResource(path) != null;
	}

	/**
	 * Returns the input stream for the given resource
	 */
	private static InputStream getResourceAsStream(String path) {
		return ConfigurationReader.class.getResourceAsStream(path);
	}

	/**
	 * Relative ".js" transformers are resolved against the module's scripts folder. For example,
	 * calc.js for a module at /opt/m/jmx.yaml becomes /opt/m/scripts/calc.js. Absolute paths and
	 * other transformer values are left unchanged.
	 */
	private static void updateScriptPathIfNeeded(
			Set<BeanConfigElement> elements, String moduleDir) {

		for (BeanConfigElement el : elements) {
			String script = el.getValueTransformer();
			if (script != null && !script.isEmpty() && script.endsWith(".js")) {
				File f = new File(script);
				if (!f.isAbsolute()) {
					el.setValueTransformer(moduleDir + File.separator
							+ "scripts" + File.separator + script);
				}
			}
		}
	}
}
