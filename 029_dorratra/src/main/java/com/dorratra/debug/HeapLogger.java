package com.dorratra.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Writes the heap use of this process to a log file at a fixed interval, to find memory that is never
 * freed. Its settings are read under a prefix: PREFIX.leakhunter.logfile (default leakhunter.log) and
 * PREFIX.leakhunter.interval in seconds (default 60).
 */
public class HeapLogger
{
	private final File fLogFile;

	private final long fIntervalMillis;

	private PrintWriter fWriter;

	public HeapLogger(Properties properties, String prefix)
	{
		fLogFile = new File(properties.getProperty(prefix + ".leakhunter.logfile", "leakhunter.log"));
		long seconds = 60;
		try
		{
			seconds = Long.parseLong(properties.getProperty(prefix + ".leakhunter.interval", "60").trim());
		}
		catch (NumberFormatException e)
		{
			// the default stays
		}
		fIntervalMillis = Math.max(1, seconds) * 1000L;
	}

	/**
	 * Opens the log file and starts logging on a daemon thread.
	 *
	 * @throws IOException if the log file cannot be opened
	 */
	public synchronized void start() throws IOException
	{
		if (fWriter != null)
		{
			return;
		}
		fWriter = new PrintWriter(new FileWriter(fLogFile, true), true);
		Thread thread = new Thread("HeapLogger")
		{
			public void run()
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (true)
				{
					MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
					fWriter.println(format.format(new Date()) + " heap used=" + heap.getUsed() + " committed=" + heap.getCommitted() + " max=" + heap.getMax());
					try
					{
						Thread.sleep(fIntervalMillis);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
