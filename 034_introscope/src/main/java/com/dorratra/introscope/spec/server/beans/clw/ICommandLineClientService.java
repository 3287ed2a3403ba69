package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This interface defines the operations for any client that needs to issue
 * Command Line Interface commands.
 */
public interface ICommandLineClientService
    extends IMessageService,
            IIsengardCompressed
{
     /**
     * Checks if the given path is a directory or not.
     *
     * @param path the path in question.
     *
     * @return true for a directory, false otherwise.
     */
    public boolean isDirectory(final String path) throws ConnectionException;

    /**
     * Get the contents of the file corresponding to the given path.
     *
     * @param path the file path in question.
     *
     * @return the file's contents.
     */
    public byte[] getFile(final String path)
        throws ConnectionException, FileNotFoundException, IOException;

        /**
     * Write the given file contents to disk.
     *
     * @param path The path of the directory to save the file in
     * @param contents a byte array of the actual file contents
     * @param filename The name of the file to save to disk in the given directory.
     */
    public void writeFile(final String path,
                                final byte[] contents,
                                final String filename)
                                throws ConnectionException,
                                       IOException;

        /**
     * Get the value of the given property.
     *
     * @param propertyName the name of the property.
     *
     * @return the value of the property.
     */
    public String getProperty(final String propertyName)
                                throws ConnectionException;
}
