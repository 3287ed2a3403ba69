package com.dorratra.introscope.appmap.common.graph;

/**
 * This is implemented by vertices that define a backend family they belong to.
 * For example, an EJB system vertex would belong to the EJB family
 * 
 */
public interface IBackendFamilyVertex {
	
	/**
	 * Returns the family
	 * @return The name of the family
	 */
	public String getFamilyName();
}
