/*
 * Singleton that, when the enum is first initialized, reads the collector's release string once
 * from the main attributes of the jar manifest containing CollectorAgent, then returns it
 * unchanged.
 */
package com.dorratra.introscope.agent.collector;

import java.net.URL;
import java.util.jar.Manifest;

public enum CollectorAgentInfo {
    INSTANCE;

    private String version;

    private CollectorAgentInfo() {
        version = retrieveInfoFromManifest("com-wily-Release");
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Returns "Unknown" when the class was not loaded from a jar or the manifest cannot be opened
     * or read; a manifest without the key gives null.
     */
    private static String retrieveInfoFromManifest(final String key) {
        String fileName = getManifestUrl();
        if(fileName != null) {
            try {
                Manifest manifest = new Manifest(new URL(fileName).openStream());
                return manifest.getMainAttributes().getValue(key);
            } catch (Exception e1) {
                return "Unknown";
            }
        }
        return "Unknown";
    }

    private static String getManifestUrl() {
        String manifestUrlString = null;

        Class<?> clazz = CollectorAgent.class;
        String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getResource(classFileName);
        String urlString = url.toString();


        // For a URL like jar:file:/x/agent.jar!/com/.../CollectorAgent.class, the text up to and
        // including '!' is kept, giving jar:file:/x/agent.jar!/META-INF/MANIFEST.MF; a file: URL
        // from a class directory yields null.
        if (urlString.startsWith("jar:")) {
            int marker = urlString.indexOf("!");
            if (marker != -1) {
                manifestUrlString = urlString.substring(0, marker + 1) + "/META-INF/MANIFEST.MF";
            }
        }

        return manifestUrlString;

    }
}
