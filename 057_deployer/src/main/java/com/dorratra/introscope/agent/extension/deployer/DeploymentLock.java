/*
 * Guards deployment work with an OS-level file lock on a marker file in the manager's extension
 * directory, either ".lock" or ".lockProfile". A caller first calls one of the initialize methods
 * to open the file's channel. It then takes a blocking or non-blocking, shared or exclusive lock,
 * releases it, and finally closes the channel. Only the most recent lock is kept, in one field,
 * and failures are reported through the manager's feedback channel instead of being thrown.
 */
package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DeploymentLock {
	
	private final DeploymentManager fManager;
	
	private final Module kModule;
	
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * Opened by initialize and kept open until closeLock, because every lock taken here belongs to
	 * its channel.
	 */
	private RandomAccessFile fLockFile;

	private FileChannel fLockChannel;

	/**
	 * Set by each acquire or try call and never cleared, so after releaseLock it still refers to
	 * the released lock.
	 */
	private FileLock fLock;

	DeploymentLock(DeploymentManager manager) {
		this.fManager = manager;
		this.kModule = fManager.getModule();
		this.fFeedback = fManager.getFeedback();
	}

	public boolean initialize() {
		ExtendedFile deployDir = fManager.getExtensionDirectory();
		ExtendedFile lockFile = new ExtendedFile(deployDir + File.separator + ".lock");
		return initialize(lockFile);
	}

	public boolean initializeProfileLock() {
		ExtendedFile deployDir = fManager.getExtensionDirectory();
		ExtendedFile lockFile = new ExtendedFile(deployDir + File.separator + ".lockProfile");
		return initialize(lockFile);
	}
	
	/**
	 * Creates the file when it is missing and fixes its group permissions, then opens it
	 * read-write to get a channel. The result is true exactly when a channel is held, and any
	 * exception is logged and ends as false.
	 */
	public boolean initialize(ExtendedFile lockFile) {
		try {
			File file = lockFile.getFile();
			if (!file.exists()) {
				file.createNewFile();
				AgentFileUtil.fixGroupPermissionsAndOwner(file);
			}
			fLockFile = new RandomAccessFile(file, "rw");
			fLockChannel = fLockFile.getChannel();
			if (fLockChannel == null) {
				fFeedback.error(kModule, "Cannot create the lock file in " + lockFile.getAbsolutePath() + ". Please enable write permissions to this folder for extension deployer to work.");
			}
		} catch (FileNotFoundException e) {
			fFeedback.error(kModule, "Cannot create the lock file in " + lockFile.getAbsolutePath() + " : " + e.getMessage());
			if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot create the lock file", e);
	        }
		} catch (Exception e) {
			fFeedback.error(kModule, "Cannot create the lock file in " + lockFile.getAbsolutePath() + " : " + e.getMessage());
			if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot create the lock file", e);
	        }
		}
		return fLockChannel != null;
	}

	public void acquireExclusiveLock(){
		try {
			// Blocks until no other process holds an overlapping lock; only IOException is caught,
			// so other exceptions from the channel reach the caller.
			fLock = fLockChannel.lock();
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot acquire the deployment exclusive lock: " + e.getMessage());
	        if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot acquire the deployment exclusive lock.", e);
	        }
		}
	}

	public void acquireSharedLock() {
		try {
			// The range from 0 to Long.MAX_VALUE covers the whole file whatever its size, and true
			// asks for a shared lock that other readers may hold too.
			fLock = fLockChannel.lock(0, Long.MAX_VALUE, true);
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot acquire the deployment shared lock: " + e.getMessage());
	        if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot acquire the deployment shared lock.", e);
	        }
		}
	}

	public FileLock trySharedLock() {
		try {
			// Returns null instead of waiting when another process holds a conflicting lock; after
			// an IOException the earlier value of fLock is returned.
			fLock = fLockChannel.tryLock(0, Long.MAX_VALUE, true);
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot try the deployment shared lock: " + e.getMessage());
	        if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot try the deployment shared lock.", e);
	        }
		}
		return fLock;
	}
	

	public FileLock tryExclusiveLock() {
		try {
			fLock = fLockChannel.tryLock(0, Long.MAX_VALUE, false);
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot try the deployment exclusive lock: " + e.getMessage());
	        if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot try the deployment exclusive lock.", e);
	        }
		}
		return fLock;
	}
	

	/**
	 * True once any lock was obtained, including one already released; isLockValid tells whether
	 * it is still held.
	 */
	public boolean hasLock() {
		return fLock != null;
	}

	public boolean isLockValid() {
		return fLock.isValid();
	}

	public void releaseLock() {
		if (fLock != null) {
			try {
				fLock.release();
			} catch (IOException e) {
				fFeedback.error(kModule, "Cannot release the deployment lock: " + e.getMessage());
		        if(fFeedback.isDebugEnabled(kModule)){
		        	fFeedback.debug(kModule, "Cannot release the deployment lock.", e);
		        }
			}
		}		
	}

	public void closeLock() {
		try {
			// Closing the channel also releases any lock still held through it.
			fLockChannel.close();
			fLockFile.close();
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot close the deployment lock: " + e.getMessage());
	        if(fFeedback.isDebugEnabled(kModule)){
	        	fFeedback.debug(kModule, "Cannot close the deployment lock.", e);
	        }
		}		
	}

}
