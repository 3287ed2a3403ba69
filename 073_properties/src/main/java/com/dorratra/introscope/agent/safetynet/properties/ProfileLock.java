package com.dorratra.introscope.agent.safetynet.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * This class provides methods to acquire, try and release locks on the profile 
 * files using RandomAccessFile and Nio FileChannel. 
 */
public class ProfileLock {

	private final SafetyNetService fService;

	private final Module kModule;

	private final IModuleFeedbackChannel fFeedback;
	
	/**
	 * The lock is taken on the profile file itself, so the same file serves both as the lock and
	 * as the data written under it. This is null when the writer's bundle file is not a file
	 * resource.
	 */
	private final ExtendedFile fLockFile;

	private RandomAccessFile fRandomAccessFile;

	private FileChannel fLockChannel;

	/**
	 * Only ever assigned and never cleared, so after a release it still refers to the last lock
	 * taken.
	 */
	private FileLock fLock;


	ProfileLock(SafetyNetService service) {
		this.fService = service;
		kModule = SafetyNetService.getModule();
		fFeedback = fService.getFeedback();
		fLockFile = fService.getWriter().isBundlePropFileValid() ? new ExtendedFile(fService
				.getWriter().getBundlePropFile().IResource_getLocation()) : null;

	}
	
	/**
	 * Initializes the RandomAccessFile and corresponding FileChannel for the profile file.
	 * The LockFile associated with the profile will be mapped to the channel too.
	 * 
	 * @return True, if the LockFile was mapped to the live channel. False, otherwise.
	 */
	public boolean initializeProfileLock() {
		try {
			// open file for read, write permissions
			fRandomAccessFile = new RandomAccessFile(fLockFile.getFile(), "rw");
			// get Channel out of the RandomAccessFile to acquire locks.
			fLockChannel = fRandomAccessFile.getChannel();

			if (fLockChannel == null) {
				fFeedback.error(kModule, "Cannot create the lock file in "
						+ fLockFile.getAbsolutePath()
						+ ". Please enable write permissions to this folder " +
						"for extension deployer to work.");
			}
		} catch (FileNotFoundException ex) {
			fFeedback
			.error(kModule, "Cannot create the lock file in "
					+ fLockFile.getAbsolutePath() + " : "
					+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule, "Cannot create the lock file", ex);
			}
		} catch (Exception ex) {
			fFeedback
			.error(kModule, "Cannot create the lock file in "
					+ (fLockFile != null ? fLockFile.getAbsolutePath() : null) + " : "
					+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule, "Cannot create the lock file", ex);
			}
		}

		if (fLockChannel != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This call blocks until an exclusiveLock is acquired, the invoking 
	 * thread is interrupted, or an I/O error occurs. In this case, the
	 * InterruptedException condition is not handled.
	 */
	public void acquireExclusiveLock() {
		try {
			// Same as an exclusive lock on the region 0 to Long.MAX_VALUE. An
			// OverlappingFileLockException, thrown when this JVM already holds an overlapping
			// lock, is unchecked and not caught here.
			fLock = fLockChannel.lock();
		} catch (IOException ex) {
			fFeedback.error(kModule,
					"Cannot acquire the profile exclusive lock: "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule,
						"Cannot acquire the profile exclusive lock.", ex);
			}
		}
	}

	/**
	 * This call blocks until a sharedLock is acquired, the invoking thread is
	 * interrupted, or an I/O error occurs.
	 */
	public void acquireSharedLock() {
		try {
			// The region from 0 to Long.MAX_VALUE covers the whole file, including bytes written
			// after the lock is taken.
			fLock = fLockChannel.lock((long) 0, Long.MAX_VALUE, true);
		} catch (IOException ex) {
			fFeedback.error(kModule,
					"Cannot acquire the profile shared lock: "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule,
						"Cannot acquire the profile shared lock.", ex);
			}
		}
	}

	/**
	 * This method will try to acquire the lock. If successful, it will 
	 * return a valid exclusive lock instance.
	 * 
	 * @return the valid exclusive lock instance if obtained; null otherwise.
	 */
	public FileLock tryExclusiveLock() {
		try {
			// Returns null, replacing the previous lock, when another program holds an overlapping
			// lock. On IOException the previous value is kept and returned.
			fLock = fLockChannel.tryLock((long) 0, Long.MAX_VALUE, false);
		} catch (IOException ex) {
			fFeedback.error(kModule,
					"Cannot try the profile exclusive lock: "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule,
						"Cannot try the profile exclusive lock.", ex);
			}
		}
		return fLock;
	}

	/**
	 * This method will try to acquire the lock. If successful, it will 
	 * return a valid exclusive lock instance.
	 * 
	 * @return the valid exclusive lock instance if obtained; null otherwise.
	 */
	public FileLock tryExclusiveLock(int tryLockAttemptsThreshold, int tryLockIntervalMilliSecondsThreshold) {
		try {
			// With 20 attempts and 1000 ms the caller waits up to about 20 seconds, since a sleep
			// follows every failed attempt, including the last. A threshold of zero or less makes
			// no attempt and returns the previous lock.
			for (int tryLockAttemptNumber=0; tryLockAttemptNumber<tryLockAttemptsThreshold; tryLockAttemptNumber++) {
				fLock = fLockChannel.tryLock((long) 0, Long.MAX_VALUE, false);
				if (fLock != null && fLock.isValid()) {
					break; //exit the attempts loop
				} else {
					// Wait for the given interval before the next attempt
					try {
						Thread.sleep(tryLockIntervalMilliSecondsThreshold);
					} catch (InterruptedException e) {
					    fFeedback.error(kModule,
								"Cannot try the profile exclusive lock: "
								+ e.getMessage());
						if (fFeedback.isDebugEnabled(kModule)) {
							fFeedback.debug(kModule,
									"Cannot try the profile exclusive lock.", e);
						}
					}
				}
			}
		} catch (Exception ex) {
			fFeedback.error(kModule,
					"Cannot try the profile exclusive lock: "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule,
						"Cannot try the profile exclusive lock.", ex);
			}
		}
		return fLock;
	}

	/**
	 * @return whether a valid lock(regardless of whether shared/exclusive)
	 *         has been last acquired on the profile's file channel.
	 */
	public boolean hasLock() {
		// True after any lock assignment, even one already released, so pair it with isLockValid.
		return (fLock != null) ? true : false;
	}

	/**
	 * @return whether the last acquired lock is still valid.
	 */
	public boolean isLockValid() {
		// Throws NullPointerException when no lock was ever assigned, so callers check hasLock
		// first.
		return fLock.isValid();
	}
	
	/**
	 * Release the last acquired lock believed to be non-null.
	 */
	public void releaseLock() {
		if (fLock != null) {
			try {
				// Must run before closeLock, because releasing a lock whose channel is closed
				// throws ClosedChannelException.
				fLock.release();
			} catch (IOException ex) {
				fFeedback.error(kModule,
								"Cannot release the profile lock: "
								+ ex.getMessage());
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule,
							"Cannot release the profile lock.", ex);
				}
			}
		}
	}
	
	/**
	 * Close the associated live channel with the profile.
	 */
	public void closeLock() {
		try {
			if (fLockChannel != null) {
				fLockChannel.close();
			}
		} catch (IOException ex) {
			fFeedback.error(kModule,
					"Cannot release the profile lock: "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule, "Cannot release the profile lock.", ex);
			}
		}
	}
	
	/**
	 * @return the RandomAccessFile associated with the profile after resetting
	 * the seek pointer to start of file.
	 */
	public RandomAccessFile seekStartAndGetRandomAccessFile() throws IOException {
		// Reading and writing share this file pointer, so each use starts again from offset 0.
		fRandomAccessFile.seek(0);
		return fRandomAccessFile;
	}
	
}
