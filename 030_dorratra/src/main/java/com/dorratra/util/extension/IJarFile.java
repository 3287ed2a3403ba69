package com.dorratra.util.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;

/**
 * Read access to the entries and the main manifest attributes of a jar.
 */
public interface IJarFile
{
    /**
     * @throws IOException when the entry is missing or cannot be read
     */
    InputStream getInputStream(String entryName) throws IOException;

    Attributes getMainAttributes();
}
