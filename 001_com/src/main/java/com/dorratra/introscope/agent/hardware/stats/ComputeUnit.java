package com.dorratra.introscope.agent.hardware.stats;

/**
 * Static helpers that read the running JVM's Runtime on every call. Nothing is cached.
 */
public final class ComputeUnit {
	
	/**
	 * Get the number of available processor cores/CPUs
	 * @return number of available processor cores/CPUs
	 */
	public static final int getNumberOfCores(){
		// The JVM may change this count while it runs, so callers should re-read it rather than
		// store it.
		return Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * Maximum amount of memory that JVM will attempt to use.
	 * 
	 * @return maximum amount of memory that JVM will attempt to use or the maximum prescribed limit (using the -Xmx flag)
	 */
	public static final long getMaximumMemory(){
		return Runtime.getRuntime().maxMemory();
	}

}
