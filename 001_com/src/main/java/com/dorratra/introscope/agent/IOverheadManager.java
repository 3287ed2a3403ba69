package com.dorratra.introscope.agent;

import java.util.Map;

/**
 * A features file is registered with a host logical identifier but deregistered by file name
 * alone.
 */
public interface IOverheadManager {
	/**
	 * Registers a features file.
	 * @param fileName
	 * @param hostLogicalIdentifier
	 */
	public void registerFeaturesFile(String fileName, String hostLogicalIdentifier);
	
	/**
	 * Deregisters a features file
	 * @param fileName
	 */
	public void deregisterFeaturesFile(String fileName);

	/**
	 * @return the tracer group map
	 */
	public Map<String, Boolean> getTracerGroupMap();

	/**
	 * Updates the sustainability metrics.
	 */
	public void updateSustainabilityMetrics();
}
