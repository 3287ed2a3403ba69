/*
 * Guards the bundle properties file with an operating-system file lock, using that same file both
 * as the lock target and as the stream for reading and rewriting it. Callers first open it with
 * initializeProfileLock, then take a blocking or polling lock, read or write through
 * seekStartAndGetRandomAccessFile, and finish with releaseLock and closeLock. The opened file, its
 * channel and the current lock are fields shared by these methods, so a new cycle on the same
 * instance replaces them.
 */
package com.dorratra.introscope.agent.safetynet.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ProfileLock {

	private final SafetyNetService						fService;
	private final Module								kModule;
	private final IModuleFeedbackChannel		fFeedback;
	/**
	 * Null when the writer reports no valid bundle properties file; initializeProfileLock then
	 * fails without touching the disk.
	 */
	private final ExtendedFile							fLockFile;

	/**
	 * Opened in initializeProfileLock and handed out by seekStartAndGetRandomAccessFile, so
	 * locking and file content go through one descriptor.
	 */
	private RandomAccessFile							fRandomAccessFile;
	private FileChannel										fLockChannel;
	/**
	 * Last lock stored by any acquire or try method; hasLock, isLockValid and releaseLock read it.
	 */
	private FileLock												fLock;

	ProfileLock(SafetyNetService service) {
		fService = service;
		kModule = SafetyNetService.getModule();
		fFeedback = fService.getFeedback();
		// Asks the service for its writer, so the writer must already exist when this constructor
		// runs.
		fLockFile = fService.getWriter().isBundlePropFileValid() ? new ExtendedFile(fService.getWriter().getBundlePropFile().IResource_getLocation()) : null;
	}

	public boolean initializeProfileLock() {
		//Create the lock file channel.
		if (fLockFile == null) {
			fFeedback.error(kModule, "Cannot create the lock file: the bundle properties file is not available.");
			return false;
		}
		try {
			// Mode rw creates the file if absent and opens it writable, which an exclusive lock
			// and the later rewrite both need.
			fRandomAccessFile = new RandomAccessFile(fLockFile.getFile(), "rw");
			fLockChannel = fRandomAccessFile.getChannel();
			if (fLockChannel == null) {
				fFeedback.error(kModule, "Cannot create the lock file in " + fLockFile.getAbsolutePath() + ". Please enable write permissions to this folder for extension deployer to work.");
			}
		} catch (FileNotFoundException e1) {
			fFeedback.error(kModule, "Cannot create the lock file in " + fLockFile.getAbsolutePath() + " : " + e1.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot create the lock file", e1);
		} catch (Exception e) {
			fFeedback.error(kModule, "Cannot create the lock file in " + fLockFile.getAbsolutePath() + " : " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot create the lock file", e);
		}

		// Success is judged by whether a channel was obtained, not by whether an error was logged
		// above.
		return fLockChannel != null;
	}

	public void acquireExclusiveLock() {
		//Acquire the lock.
		try {
			// Blocks until no other process holds an overlapping lock on the file.
			fLock = fLockChannel.lock();
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot acquire the profile exclusive lock: " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot acquire the profile exclusive lock.", e);
		}
	}

	public void acquireSharedLock() {
		//Acquire the lock.
		try {
			// Shared lock over the range 0 to Long.MAX_VALUE, so it covers the file even after it
			// grows; other shared holders may coexist while exclusive requests wait.
			fLock = fLockChannel.lock(0L, Long.MAX_VALUE, true);
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot acquire the profile shared lock: " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot acquire the profile shared lock.", e);
		}
	}

	public FileLock tryExclusiveLock() {
		//Acquire the lock.
		try {
			// Returns at once; tryLock yields null when another process holds the lock, and that
			// null is stored and returned.
			fLock = fLockChannel.tryLock(0L, Long.MAX_VALUE, false);
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot try the profile exclusive lock: " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot try the profile exclusive lock.", e);
		}

		return fLock;
	}

	public FileLock tryExclusiveLock(int numberOfAttempts, int intervalMilliSeconds) {
		try {
			// With 20 attempts and 1000 ms, as the writer passes, a lock that never frees costs 20
			// tryLock calls and 20 sleeps, about 20 seconds; zero attempts returns the field
			// unchanged.
			for (int attempts = 0; attempts < numberOfAttempts; attempts++) {
				fLock = fLockChannel.tryLock(0L, Long.MAX_VALUE, false);
				if (fLock != null && fLock.isValid()) {
					break;
				} else {
					try {
						Thread.sleep(intervalMilliSeconds);
					} catch (InterruptedException e) {
						fFeedback.error(kModule, "Cannot try the profile exclusive lock: " + e.getMessage());
						if (fFeedback.isDebugEnabled(kModule))
							fFeedback.debug(kModule, "Cannot try the profile exclusive lock.", e);
					}
				}
			}
		} catch (Exception e) {
			fFeedback.error(kModule, "Cannot try the profile exclusive lock: " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot try the profile exclusive lock.", e);
		}

		return fLock;
	}

	public boolean hasLock() {
		return fLock != null;
	}

	public boolean isLockValid() {
		// Expects a lock to have been stored; the writer checks hasLock first.
		return fLock.isValid();
	}

	public void releaseLock() {
		if (fLock != null) {
			try {
				// Releasing keeps the channel open, so closeLock is still needed to free the file
				// handle.
				fLock.release();
			} catch (IOException e) {
				fFeedback.error(kModule, "Cannot release the profile lock: " + e.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot release the profile lock.", e);
			}
		}
	}

	public void closeLock() {
		//Close the lock file channel.
		try {
			if (fLockChannel != null)
				fLockChannel.close();
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot release the profile lock: " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot release the profile lock.", e);
		}
	}

	public RandomAccessFile seekStartAndGetRandomAccessFile() throws IOException {
		// Rewinds the shared file so each reader or writer starts at byte 0, wherever the previous
		// call left the pointer.
		fRandomAccessFile.seek(0L);
		return fRandomAccessFile;
	}
}
