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
 * All state is static, so there is one lock file and one remembered lock per loaded class. Each
 * acquire replaces fLock with the latest lock.
 */
public class ParentPersistenceFileLockHelper
{
	private static File fil;
	private static FileChannel channel;
	private static IAgent fAgent;
	private static FileLock fLock = null;
	/**
	 * Set to true only once the channel is open. The lock methods use channel directly, so callers
	 * check this first.
	 */
	public static volatile boolean initializeSuccessful = false;
	/**
	 * Makes a failure get reported once, even if initialize is called again.
	 */
	private static boolean initializeExceptionLogFlag = false;
	
	public static final String FILELOCK_NAME = "ParentPersist.lock";
	
	public static void initialize(IAgent agent){
		fAgent = agent;
		String loc = null;
		try 
		{
			// The lock file goes in the first directives entry ending in "hotdeploy". When there
			// is none, loc is null and no file is opened.
			loc = getInstallationPath();
			if(loc != null){
				fil = new File(loc+ "/"+ FILELOCK_NAME);
			}
			
			if(fil != null){
				// Mode "rw" creates the file if it is absent. It throws FileNotFoundException when
				// that is not possible.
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
				fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file in " + loc + ". Please enable write permissions to this folder for JMS Parent Candidate detection to work.");
				if (fAgent != null && fAgent.IAgent_getModuleFeedback().isDebugEnabled())
				{
					fAgent.IAgent_getModuleFeedback().debug("Cannot create the lock file in "+ loc + " "+ Arrays.toString(e.getStackTrace()));
				}
				initializeExceptionLogFlag = true;
			}
		}
		catch (Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file for persistence api in "+ loc + " .JMS Parent Candidate detection will not work.");
			if (fAgent != null && fAgent.IAgent_getModuleFeedback().isDebugEnabled())
			{
				fAgent.IAgent_getModuleFeedback().debug("Cannot create the lock file for persistence api in "+ loc + " .JMS Parent Candidate detection will not work."+ Arrays.toString(e.getStackTrace()));
			}
			initializeExceptionLogFlag = true;
		} 
		finally
		{
			// This covers the case where nothing threw but no hotdeploy directory was found, so
			// the error is still logged once.
			if (!initializeSuccessful)
			{
				if(!initializeExceptionLogFlag)
				{
					fAgent.IAgent_getModuleFeedback().error("Cannot create the lock file for persistence api in "+ loc + " .JMS Parent Candidate detection will not work.");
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
		// The range 0 to Long.MAX_VALUE covers the whole file. A shared lock lets several readers
		// hold it at once while excluding an exclusive holder.
		fLock = channel.lock(0L, Long.MAX_VALUE, true);
	}
	/**
	 * Tries to acquire a shared lock on the lock file. Public API
	 * Does not wait; returns null if the lock cannot be acquired.
	 * @throws IOException Communication error
	 */
	public static FileLock trySharedLock() throws IOException{
		// When another process holds a conflicting lock, tryLock returns null, which also makes
		// hasLock report false.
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
		// Call only after hasLock returns true, since fLock is dereferenced here.
		return fLock.isValid();
	}
	/**
	 * Tries to release the lock. Public API
	 * @throws IOException
	 */
	public static void releaseLock() throws IOException{
		// fLock is not cleared, so hasLock stays true after release. Use isLockValid to tell if
		// the lock is still held.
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
