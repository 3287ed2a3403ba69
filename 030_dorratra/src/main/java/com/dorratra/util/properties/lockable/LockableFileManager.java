package com.dorratra.util.properties.lockable;

import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Gives exclusive access to a file that other processes may write too, through a file lock.
 * Where the lock is held elsewhere, it tries again after an interval, a number of times; both
 * come from configuration properties (100 ms and 100 tries until they are set).
 */
public class LockableFileManager
{
	private final File fFile;
	private PositiveLongConfigurationProperty fLockRetryIntervalProperty;
	private PositiveIntegerConfigurationProperty fNumberLockRetriesProperty;

	public LockableFileManager(File file)
	{
		fFile = file;
	}

	public File getFile()
	{
		return fFile;
	}

	public void setLockRetryIntervalProperty(PositiveLongConfigurationProperty property)
	{
		fLockRetryIntervalProperty = property;
	}

	public void setNumberLockRetriesProperty(PositiveIntegerConfigurationProperty property)
	{
		fNumberLockRetriesProperty = property;
	}

	private long getRetryInterval()
	{
		Object value = fLockRetryIntervalProperty == null ? null : fLockRetryIntervalProperty.getValue();
		return value == null ? 100L : ((Long) value).longValue();
	}

	private int getNumberRetries()
	{
		Object value = fNumberLockRetriesProperty == null ? null : fNumberLockRetriesProperty.getValue();
		return value == null ? 100 : ((Integer) value).intValue();
	}

	/**
	 * Opens the file for reading and writing and locks it.
	 * 
	 * @return the locked file; {@link #release(RandomAccessFile)} unlocks and closes it
	 * @throws IOException where the file can't be opened, or the lock is not had after the retries
	 */
	public RandomAccessFile lock() throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(fFile, "rw");
		try
		{
			FileChannel channel = file.getChannel();
			int retries = getNumberRetries();
			for (int attempt = 0; ; attempt++)
			{
				FileLock lock;
				try
				{
					lock = channel.tryLock();
				}
				catch (OverlappingFileLockException e)
				{
					// held by another thread of this process
					lock = null;
				}
				if (lock != null)
				{
					return file;
				}
				if (attempt >= retries)
				{
					throw new IOException("Could not lock " + fFile + " after " + (retries + 1) + " attempts");
				}
				Thread.sleep(getRetryInterval());
			}
		}
		catch (InterruptedException e)
		{
			file.close();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while locking " + fFile);
		}
		catch (IOException e)
		{
			file.close();
			throw e;
		}
	}

	/**
	 * Unlocks and closes a file that {@link #lock()} gave.
	 */
	public void release(RandomAccessFile file) throws IOException
	{
		// closing the channel releases its lock
		file.close();
	}
}
