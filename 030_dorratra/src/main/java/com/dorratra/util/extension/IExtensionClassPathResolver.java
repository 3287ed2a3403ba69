package com.dorratra.util.extension;

import java.net.URL;

/**
 * This interface is used for resolving class-path entries in a jar file.
 */
public interface IExtensionClassPathResolver {

    /**
     * Resolves the URL for the jar entry within the given jar file's class path.
     * @param jarExtension - the extension owning the jar file
     * @param jarFile - the current jar file name for which we seek to resolve the class path entry
     * @param classPathEntry - the class path entry
     * @return A URL that can be used to resolve the entry
     */
    public URL resolveClassPathJarEntry(String jarExtension, String jarFile, String classPathEntry);
}
