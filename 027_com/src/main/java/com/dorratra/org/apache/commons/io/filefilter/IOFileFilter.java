package com.dorratra.org.apache.commons.io.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * An interface which brings the FileFilter and FilenameFilter interfaces together.
 * 
 * Note that a file filter can be used anywhere in the Java IO Package where both FileFilter and FilenameFilter are suppported
 * 
 */
public interface IOFileFilter extends FileFilter, FilenameFilter {
    
    /**
     * Tests if a specified file should be included in a file list.
     * 
     * @param file
     *            the file to be tested (must not be null)
     * @return true if and only if the file should be included, file must not be null
     * @throws IllegalArgumentException
     *                if file is null.
     */
    @Override
    boolean accept(File file);

    /**
     * Tests if a specified file should be included in a file list.
     * 
     * @param dir
     *            the directory containing the file
     * @param name
     *            the name of the file
     * @return true if and only if the name should be included in the file list, false otherwise
     */
    @Override
    boolean accept(File dir, String name);

}
