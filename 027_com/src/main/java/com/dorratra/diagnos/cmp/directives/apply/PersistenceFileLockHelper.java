package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;

/**
 * Same scheme as ParentPersistenceFileLockHelper but with a separate lock file and separate static
 * state, so the two helpers never block each other.
 */
public class PersistenceFileLockHelper
{
	private static File fil;
	private static FileChannel channel;
	private static IAgent fAgent;
	private static FileLock fLock = null;
	/**
	 * Volatile so other threads see a successful initialize. Lock calls need the channel opened
	 * here.
	 */
	public static volatile boolean initializeSuccessful = false;
	private static boolean initializeExceptionLogFlag = false;
	
	public static void initialize(IAgent agent){
		fAgent = agent;
		String loc = null;
		try 
		{
			loc = getInstallationPath();
			if(loc != null){
				// Placed in the first "hotdeploy" directives entry. With no such entry, fil stays
				// unset and initialization fails.
				fil = new File(loc+ "/"+ "AutoPersist.lock");
			}
			
			if(fil != null){
				// Opening in "rw" mode creates the lock file when missing. Lack of write access
				// surfaces as FileNotFoundException.
				channel = new RandomAccessFile(fil, "rw").getChannel();
			}
			if(channel!=null){
				initializeSuccessful = true;
			}
		} 
		catch (FileNotFoundException e) 
		{
			if(!initializeExceptionLogFlag)
			{
				fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file in " + loc + ". Please enable write permissions to this folder for entry point detection to work.");
				if (fAgent != null && fAgent.IAgent_getModuleFeedback().isDebugEnabled())
				{
					fAgent.IAgent_getModuleFeedback().debug("Cannot create the lock file in "+ loc + " "+ Arrays.toString(e.getStackTrace()));
				}
				initializeExceptionLogFlag = true;
			}
		}
		catch (Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file for persistence api in "+ loc + " .Entry point detection will not work.");
			if (fAgent != null && fAgent.IAgent_getModuleFeedback().isDebugEnabled())
			{
				fAgent.IAgent_getModuleFeedback().debug("Cannot create the lock file for persistence api in "+ loc + " .Entry point detection will not work."+ Arrays.toString(e.getStackTrace()));
			}
			initializeExceptionLogFlag = true;
		} 
		finally
		{
			// Reached also when no exception occurred but no directory was found. The flag keeps
			// this error from repeating across calls.
			if (!initializeSuccessful)
			{
				if(!initializeExceptionLogFlag)
				{
					fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file for persistence api in "+ loc + " .Entry point detection will not work.");
					initializeExceptionLogFlag = true;
				}
			}
			else
			{
				fAgent.IAgent_getModuleFeedback().info("Lock File created in " + loc);
			}
		}
	}
	/**
	 * Tries to acquire an exclusive lock on the lock file. Public API
	 * Will wait until an exclusive lock can be acquired.
	 * @throws IOException Communication error
	 */
	public static void acquireExclusiveLock() throws IOException{
		fLock = channel.lock();
	}
	/**
	 * Tries to acquire a shared lock on the lock file. Public API
	 * Will wait until a shared lock can be acquired.
	 * @throws IOException Communication error
	 */
	public static void acquireSharedLock() throws IOException{
		// Shared locks on the full range can coexist with each other but not with an exclusive
		// lock.
		fLock = channel.lock(0L, Long.MAX_VALUE, true);
	}
	/**
	 * Tries to acquire a shared lock on the lock file. Public API
	 * Does not wait; returns null if the lock cannot be acquired.
	 * @throws IOException Communication error
	 */
	public static FileLock trySharedLock() throws IOException{
		// A null return means the lock is held elsewhere, and it also resets hasLock to false.
		fLock = channel.tryLock(0L, Long.MAX_VALUE, true);
		return fLock;
	}
	/**
	 * Tries to acquire an exclusive lock on the lock file. Public API
	 * Does not wait; returns null if the lock cannot be acquired.
	 * @throws IOException Communication error
	 */
	public static FileLock tryExclusiveLock() throws IOException{
		fLock = channel.tryLock(0L, Long.MAX_VALUE, false);
		return fLock;
	}
	/**
	 * Returns whether a lock has been acquired
	 * @return boolean value, true if we have a lock, false other wise
	 */
	public static boolean hasLock(){
		if(fLock!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * returns true if the lock is valid.
	 */
	public static  boolean isLockValid(){
		// Requires a prior successful acquire, because fLock is read without a null check.
		return fLock.isValid();
	}
	/**
	 * Tries to release the lock. Public API
	 * @throws IOException
	 */
	public static void releaseLock() throws IOException{
		// Releasing leaves fLock set. hasLock still answers true afterwards, while isLockValid
		// turns false.
		if(fLock != null)
			fLock.release();
	}

	private static String getInstallationPath() {
		String dir = null;
		String[] loc = AutoProbeTransformer.getDirectivesFileList();
		for (int i = 0; i < loc.length; i++) { 
			if(loc[i].endsWith("hotdeploy"))
			{
				dir = loc[i];
				break;
			}
		}
		return dir;
	}
}
