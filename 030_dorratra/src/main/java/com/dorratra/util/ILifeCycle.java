package com.dorratra.util;

/**
 * The states an object with a start and a stop goes through.
 */
public interface ILifeCycle
{
	public static final int STOPPED = 0;
	public static final int STARTING = 1;
	public static final int STARTED = 2;
	public static final int STOPPING = 3;
	public static final int FAILED = 4;

	public int getState();

	public void start() throws Exception;

	public void stop() throws Exception;

	public boolean isRunning();

	public boolean isStarted();

	public boolean isStarting();

	public boolean isStopping();

	public boolean isStopped();

	public boolean isFailed();
}
