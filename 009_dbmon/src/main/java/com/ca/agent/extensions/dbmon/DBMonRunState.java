package com.ca.agent.extensions.dbmon;

/**
 * DBMonRunState class represents whether a command is running and its last execution time
 * 
 */
public class DBMonRunState {
	
	/**
	 * A last execution time of 0 means never run, so an idle item passes the first time check.
	 */
	private boolean running = false;
	private long lastExecutionTime = 0;
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public long getLastExecutionTime() {
		return lastExecutionTime;
	}
	
	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
	
}
