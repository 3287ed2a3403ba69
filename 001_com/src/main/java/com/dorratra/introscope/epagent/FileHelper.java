package com.dorratra.introscope.epagent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and rewrites whole property files (read and written as ISO 8859-1, as property files
 * are).
 */
class FileHelper
{
    String readFileAsString(String fileName) throws IOException
    {
        return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.ISO_8859_1);
    }

    void reWriteFile(String fileName, String content) throws IOException
    {
        Files.write(new File(fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }
}
