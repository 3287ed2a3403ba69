package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.introscope.agent.IAgent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * This class is used through static access methods and functions as a singleton.
 * 
 * Its executor runs the level checking worker and persists the entry points in the file at regular intervals.
 */
public class LevelChangeExecutor 
{
	/**
	 * Set only by startExecutor. Calling either schedule method first throws NullPointerException
	 * on this null field.
	 */
	static ScheduledExecutorService executor;
	
	static Runnable levelCheckerWorker;
	static Runnable filePersistWorker;
	static IAgent agent;
	
	public static void startExecutor(IAgent fAgent)
	{
		// There is one thread, so level checking and file persistence never run at the same time.
		// A long run of one delays the other.
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() 
		{
		  @Override
		  public Thread newThread(Runnable r) 
		  {
			Thread thread = Executors.defaultThreadFactory().newThread(r);
			// A daemon thread does not keep the JVM alive at shutdown.
			thread.setDaemon(true);
		    return thread;
		  }
		});
		//Workers
		levelCheckerWorker = new LevelChangeChecker(fAgent, executor);
		agent = fAgent;
	}
	
	public static void scheduleExecutor(IAgent fAgent)
	{
		//Schedule the level checking and hot deployement worker
		executor.schedule(levelCheckerWorker, 0, TimeUnit.SECONDS);
		
	}
	
	public static void scheduleFilePersistenceExecutor()
	{		
		// The file persistence worker is made on first use, as it registers itself with the transformer.
		if (filePersistWorker == null)
			filePersistWorker = new FilePersistenceService(agent);
		// The first run is immediate, then one every 60 seconds. Runs never overlap, and an
		// exception thrown by a run cancels all later runs.
		executor.scheduleAtFixedRate(filePersistWorker, 0, 60, TimeUnit.SECONDS); //1min interval check/persist
	}
}
