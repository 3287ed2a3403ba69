/*
 * Guards process launches with an exclusive OS file lock on a file in a given directory, so only
 * one JVM at a time can hold it. tryLock creates the file if needed, opens it read-write and asks
 * its channel for a non-blocking lock, keeping stream and lock as state; release frees the lock
 * and closes the stream. Both methods are synchronized, and the object holds at most one lock at a
 * time.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.exceptions.EnvNotAvailableException;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class LaunchLock {
    private static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();
    /**
     * Default lock file, used when only the directory is given.
     */
    private static final String LOCK_FILE_NAME = ".launch";
    private final File lockFile;

    private RandomAccessFile fileStream;
    private FileLock fLock;

    public LaunchLock(String parent) {
        this(parent, LOCK_FILE_NAME);
    }

    public LaunchLock(String parentDir, String lockFileName) {
        lockFile = new File(parentDir, lockFileName);
    }

    /**
     * Creates the file if missing before opening it, and turns any failure into
     * EnvNotAvailableException with the absolute path in the message.
     */
    private RandomAccessFile createFileStream(File lockFile) {
        RandomAccessFile stream = null;

        try {
            if (!lockFile.exists()) {
                LOGGER.logDebugMessage("Creating new file:" + lockFile.getAbsolutePath());
                lockFile.createNewFile();
            }
            stream = new RandomAccessFile(lockFile, "rw");
            return stream;
        } catch (FileNotFoundException e) {
            throw new EnvNotAvailableException("Cannot create the lock file in " + lockFile.getAbsolutePath(), e);
        } catch (Exception e) {
            throw new EnvNotAvailableException("Cannot create the lock file in "
                    + lockFile.getAbsolutePath() + " : "
                    + e.getMessage() + ". "
                    + "Please enable write permissions to this folder.", e);
        }
    }

    public synchronized boolean tryLock() throws Exception {
        // Once this object already holds the lock, a second call returns false rather than locking
        // again.
        if (fLock == null) {
            try {
                fileStream = createFileStream(lockFile);

                // FileChannel.tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already does; that and stream
                // failures are logged and rethrown.
                fLock = fileStream.getChannel().tryLock();
                if (fLock == null) {
                    closeStream(); //lock is held elsewhere, close the stream right away
                    return false;
                }
                return true;
            } catch (Exception e) {
                LOGGER.logError("Cannot get exclusive launch lock: " + e.getMessage());
                throw e;
            }
        }

        return false;
    }

    private boolean hasLock() {
        return fLock != null;
    }

    /**
     * The lock is cleared even if release fails, so a later tryLock can start over.
     */
    private void releaseLock() {
        try {
            fLock.release();
        } catch (IOException e) {
            LOGGER.logError("Cannot release the deployment lock: " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.logDebugMessage("Cannot release the deployment lock.", e);
            }
        }
        fLock = null;
    }

    private void closeStream() {
        try {
            fileStream.close();
        } catch (IOException e) {
            LOGGER.logError("Cannot release the deployment lock: " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.logDebugMessage("Cannot release the deployment lock.", e);
            }
        }
        // Cleared even when close fails, matching how releaseLock clears the lock.
        fileStream = null;
    }

    public synchronized void release() {
        // Does nothing when no lock is held, so callers may release after a failed or skipped
        // tryLock.
        if (hasLock()) {
            releaseLock();
            closeStream();
        }
    }
}
