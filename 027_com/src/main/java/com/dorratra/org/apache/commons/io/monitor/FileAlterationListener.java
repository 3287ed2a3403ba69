package com.dorratra.org.apache.commons.io.monitor;

import java.io.File;

/**
 * File system observer.
 * <p>
 * To receive events, you create a subclass that must implement <code>FileAlterationListener</code>.
 * Register this with a {@link FileAlterationObserver} and start the observer thread to monitor
 * for changes to the file system.
 * <p>
 * Each file system event will result in the appropriate method being called on the listener.
 * <p>
 * Event methods for all types (files and directories) will be called. Determine the type
 * by referencing the parameter, which will be {@link java.io.File#isFile()},
 * {@link java.io.File#isDirectory()} or neither.
 * 
 */
public interface FileAlterationListener {

    /**
     * File system observer started checking event.
     * 
     * @param observer The file system observer
     */
    void onStart(FileAlterationObserver observer);

    /**
     * Directory created Event.
     * 
     * @param directory The directory created
     */
    void onDirectoryCreate(File directory);

    /**
     * Directory changed Event.
     * 
     * @param directory The directory changed
     */
    void onDirectoryChange(File directory);

    /**
     * Directory deleted Event.
     * 
     * @param directory The directory deleted
     */
    void onDirectoryDelete(File directory);

    /**
     * File created Event.
     * 
     * @param file The file created
     */
    void onFileCreate(File file);

    /**
     * File changed Event.
     * 
     * @param file The file changed
     */
    void onFileChange(File file);

    /**
     * File deleted Event.
     * 
     * @param file The file deleted
     */
    void onFileDelete(File file);

    /**
     * File system observer finished checking event.
     * 
     * @param observer The file system observer
     */
    void onStop(FileAlterationObserver observer);

}
