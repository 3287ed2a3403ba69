/*
 * Builds small extension jars in a temporary directory and loads them through an ExtensionBroker
 * with a ShallowJarExtensionLocator over that directory. Each manifest names the extension, its
 * type and version, an optional dependency and one tracer plugin. The tests check which jars load
 * and in what order, that a missing directory among several locators is passed over, and that an
 * eager class loader records the classes it loads in a file next to its jar. The jar helper's
 * trailing varargs are name and value pairs added to the manifest.
 */
package com.dorratra.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * Extension jars are found by their com-wily-Extension-* manifest entries and loaded in
 * dependency order.
 */
public class ExtensionBrokerTest {

    @Test
    public void extensionJarsLoadInDependencyOrderWithTheirPlugins() throws Exception {
        File dir = Files.createTempDirectory("ext").toFile();
        // B depends on A, so A must load first, whatever order the directory lists the files in.
        jar(dir, "b.jar", "B", "Introscope-Agent", "1", "A");
        jar(dir, "a.jar", "A", "Introscope-Agent", "1", null);
        // C depends on an extension that no jar provides, and it is absent from the loaded list.
        jar(dir, "c.jar", "C", "Introscope-Agent", "1", "Missing");
        // D is version 2 of the same type and is also absent from the loaded list below.
        jar(dir, "d.jar", "D", "Introscope-Agent", "2", null);
        // E has a different type from the one named in loadExtensions.
        jar(dir, "e.jar", "E", "Introscope-Console", "1", null);

        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("ExtensionBrokerTest");
        MultipleResourceBundleStringLocalizer localizer =
            new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(), new String[0]);
        ExtensionBroker broker = new ExtensionBroker(getClass().getClassLoader(),
            new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(dir.getPath())), feedback, localizer);
        broker.loadExtensions(new String[] { "Introscope-Agent" });

        List<String> names = new ArrayList<String>();
        for (IExtension extension : broker.getExtensionsList()) {
            names.add(extension.IExtension_getName());
        }
        // A comes before B in dependency order, and C, D and E are not listed.
        assertEquals("[A, B]", names.toString());

        IPlugin[] tracers = broker.IExtensionBroker_getFilteredPluginList("Introscope-Agent", "tracer");
        // There is one tracer from each loaded extension, with A's first.
        assertEquals(2, tracers.length);
        assertEquals("A-tracer", tracers[0].IPlugin_getName());
        assertEquals("example.ATracer", tracers[0].IPlugin_getEntryPointClassName());
        // The helper wrote this value under the plugin's Order key, and it reads back without the
        // manifest prefix.
        assertEquals("7", tracers[0].IPlugin_getAttributes().getValue("Order"));

        // B depends on A, so B's classes see A's resources
        IExtension b = broker.IExtensionBroker_getFilteredExtensionList("Introscope-Agent")[1];
        // Index 1 of the filtered list is B, following the order asserted above.
        assertNotNull(b.IExtension_getClassLoader().getResource("A.txt"));

        // Unloading both extensions by name leaves the list empty.
        broker.unloadExtensions(new String[] { "A", "B" });
        assertEquals(0, broker.getExtensionsList().size());
    }

    @Test
    public void aMissingExtensionDirectoryDoesNotStopTheScan() throws Exception {
        File dir = Files.createTempDirectory("ext").toFile();
        jar(dir, "a.jar", "A", "Introscope-Agent", "1", null);

        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("ExtensionBrokerTest");
        MultipleResourceBundleStringLocalizer localizer =
            new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(), new String[0]);
        // The first locator points at a directory that does not exist, and the second still finds
        // a.jar.
        ExtensionBroker broker = new ExtensionBroker(getClass().getClassLoader(), new IExtensionLocator[] {
            new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(new File(dir, "missing").getPath())),
            new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(dir.getPath())) }, feedback, localizer);
        broker.loadExtensions(new String[] { "Introscope-Agent" });

        assertEquals(1, broker.getExtensionsList().size());
    }

    @Test
    public void anEagerExtensionWithoutAClassListRecordsTheClassesItLoads() throws Exception {
        File dir = Files.createTempDirectory("ext").toFile();
        // The extra pair asks for the Eager class loader and gives no class list.
        jar(dir, "a.jar", "A", "Introscope-Agent", "1", null, "com-wily-Extension-ClassLoader", "Eager");

        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("ExtensionBrokerTest");
        MultipleResourceBundleStringLocalizer localizer =
            new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(), new String[0]);
        ExtensionBroker broker = new ExtensionBroker(getClass().getClassLoader(),
            new ShallowJarExtensionLocator(feedback, localizer, new ExtendedFile(dir.getPath())), feedback, localizer);
        // This switch is static and shared across the JVM, so it is reset in finally to leave
        // other tests unaffected.
        EagerAllPermissionsClassLoader.sIsEagerClassLoaderEnabled = true;
        try {
            broker.loadExtensions(new String[] { "Introscope-Agent" });
            // Loading a class through the extension's own loader is what gets recorded.
            broker.getExtensionsList().get(0).IExtension_getClassLoader().loadClass("java.util.ArrayList");
        } finally {
            EagerAllPermissionsClassLoader.sIsEagerClassLoaderEnabled = false;
        }

        // The record is a.cls, named after a.jar, in the same directory.
        assertTrue(new String(Files.readAllBytes(new File(dir, "a.cls").toPath()), "UTF-8").contains("java.util.ArrayList"));
    }

    private static void jar(File dir, String file, String name, String type, String version, String dependsOn,
            String... attributes) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        // Without Manifest-Version, java.util.jar.Manifest writes none of the main attributes.
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("com-wily-Extension-Name", name);
        main.putValue("com-wily-Extension-Type", type);
        main.putValue("com-wily-Extension-Version", version);
        if (dependsOn != null) {
            main.putValue("com-wily-Extension-depends-on", dependsOn);
        }
        // Every jar lists a single plugin, T, whose attributes share the
        // com-wily-Extension-Plugin-T- prefix.
        main.putValue("com-wily-Extension-Plugins-List", "T");
        main.putValue("com-wily-Extension-Plugin-T-Name", name + "-tracer");
        main.putValue("com-wily-Extension-Plugin-T-Type", "tracer");
        main.putValue("com-wily-Extension-Plugin-T-Version", "1");
        main.putValue("com-wily-Extension-Plugin-T-Entry-Point-Class", "example." + name + "Tracer");
        main.putValue("com-wily-Extension-Plugin-T-Order", "7");
        // The extra attributes are read two at a time, as name then value, so they must come in
        // pairs.
        for (int i = 0; i < attributes.length; i += 2) {
            main.putValue(attributes[i], attributes[i + 1]);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, file)), manifest)) {
            // Each jar holds one entry, the extension's name plus .txt, which the first test uses
            // to check resource lookup across loaders.
            out.putNextEntry(new ZipEntry(name + ".txt"));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
    }
}
