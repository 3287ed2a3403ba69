/*
 * Loads JMX monitoring module definitions written in YAML and turns them into a set of
 * BeanConfigElement objects. readModuleConfig resolves each module name through getConfigFilePath,
 * which prefers an existing file or directory on disk and otherwise looks for a bundled classpath
 * resource under the modules directory. readConfigFile then opens the matching stream, and
 * readConfig parses it with SnakeYAML into a ConfigElements root. For modules loaded from disk,
 * relative JavaScript value transformers are rewritten to point into a scripts folder next to the
 * module file, and a failure in one module is logged without stopping the others.
 */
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

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Parses jmx monitoring configuration files.
 */
public class ConfigurationReader {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private static final String JMX_MODULE_FILE_EXT = ".yaml";
    private static final String JMX_MODULES_DIR_PATH = "/com/ca/agent/jmx/modules/";

    /**
     * Pairs a resolved module location with a flag saying whether it is a classpath resource
     * inside the jar or a file system path; isFile is the negation, so readConfigFile picks
     * exactly one of its two openers.
     */
    private static class ModuleResourcePath {
        private final String path;
        private final boolean isJarResource;

        public ModuleResourcePath(String path, boolean isInternal) {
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
     * Returns the union of elements from all given modules, and a null array gives an empty set.
     * Results go into a HashSet, so elements that are equal by BeanConfigElement's equality
     * collapse into one even across modules. Any exception from one module, including a missing
     * file, is logged and that module contributes nothing.
     */
    public static Set<BeanConfigElement> readModuleConfig(String[] modulePaths) {
        Set<BeanConfigElement> elements = new HashSet<>();
        if (modulePaths != null) {
            for (String modulePath : modulePaths) {
                try {
                    ModuleResourcePath path = getConfigFilePath(modulePath);
                    Set<BeanConfigElement> moduleElements = readConfigFile(path);
                    // Only disk modules have a parent directory that relative script names can be
                    // resolved against; jar resources keep their transformer names unchanged.
                    if (path.isFile()) {
                        updateScriptPathIfNeeded(moduleElements, new File(path.getPath()).getParent());
                    }
                    elements.addAll(moduleElements);
                } catch (Exception e) {
                    LOGGER.logError("Could not load configuration for module: " + modulePath);
                    LOGGER.logDebugMessage(e.getMessage(), e);
                }
            }
        }
        return elements;
    }

    /**
     * Package-level shortcut that treats the given path as a file on disk, never as a jar
     * resource.
     */
    static Set<BeanConfigElement> readConfigFile(String modulePath) {
        return readConfigFile(new ModuleResourcePath(modulePath, false));
    }

    public static Set<BeanConfigElement> readConfigFile(ModuleResourcePath modulePath) {
        Set<BeanConfigElement> elements = new HashSet<>();
        // An IOException while opening or reading is logged at debug level only, and an empty set
        // is returned. SnakeYAML parse errors are runtime exceptions and propagate to the caller
        // instead.
        try (InputStream is = modulePath.isJarResource() ? getResourceAsStream(modulePath.getPath()) : new FileInputStream(modulePath.getPath())) {
            elements.addAll(readConfig(is));
        } catch (IOException e) {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }
        return elements;
    }

    public static List<BeanConfigElement> readConfig(InputStream stream) {
        ConfigElements config = readConfigStream(stream);
        // An empty YAML document loads as null, which is turned into an empty list here rather
        // than passed on.
        return config != null ? config.getConfigElements() : Collections.<BeanConfigElement>emptyList();
    }

    private static ConfigElements readConfigStream(InputStream stream) {
        // The Constructor binds the document root to ConfigElements, so the top-level YAML keys
        // must match that class's properties.
        Yaml yaml = new Yaml(new Constructor(ConfigElements.class));
        return (ConfigElements) yaml.load(stream);
    }

    /**
     * Resolution order: an existing directory is searched for jmx.yml and then jmx.yaml, and an
     * existing file is used as given. Otherwise the name is treated as a bundled module, so
     * "tomcat" becomes the resource /com/ca/agent/jmx/modules/tomcat.yaml, while "tomcat.yaml" is
     * not given the suffix a second time.
     */
    private static ModuleResourcePath getConfigFilePath(String modulePath) throws FileNotFoundException {
        File module = new File(modulePath);
        if (module.exists()) {
            if (module.isDirectory()) {
                String[] exts = {"jmx.yml", "jmx.yaml"};
                for (String ext : exts) {
                    File f = new File(module, ext);
                    if (f.exists()) {
                        return new ModuleResourcePath(f.getAbsolutePath(), false);
                    }
                }
                throw new FileNotFoundException(modulePath + File.separator + "jmx.yaml");
            } else {
                return new ModuleResourcePath(module.getAbsolutePath(), false);
            }
        } else {
            String path = modulePath;
            if (!path.endsWith(JMX_MODULE_FILE_EXT)) {
                path = path + JMX_MODULE_FILE_EXT;
            }
            path = JMX_MODULES_DIR_PATH + path;
            LOGGER.logDebugMessage("looking for module file inside jar at path: " + path);
            // Checked up front so that a missing bundled module fails here with the caller's
            // module name, instead of later when the stream is opened.
            if (!isResourceAvailable(path)) {
                throw new FileNotFoundException(modulePath);
            }
            return new ModuleResourcePath(path, true);
        }
    }

    /**
     * The path begins with a slash, so Class.getResource looks it up from the classpath root
     * rather than relative to this class's package.
     */
    private static boolean isResourceAvailable(String path) {
        return ConfigurationReader.class.getResource(path) != null;
    }

    private static InputStream getResourceAsStream(String path) {
        return ConfigurationReader.class.getResourceAsStream(path);
    }

    /**
     * Mutates the elements in place, rewriting relative .js transformer names to
     * moduleDir/scripts/name. For example, moduleDir /opt/mods/db with transformer calc.js gives
     * /opt/mods/db/scripts/calc.js; absolute paths and null, empty or non-.js values are left
     * alone.
     */
    private static void updateScriptPathIfNeeded(Set<BeanConfigElement> elements, String moduleDir) {
        for (BeanConfigElement el : elements) {
            String script = el.getValueTransformer();
            if (script != null && !script.isEmpty() && script.endsWith(".js") && !new File(script).isAbsolute()) {
                el.setValueTransformer(moduleDir + File.separator + "scripts" + File.separator + script);
            }
        }
    }
}
