package com.dorratra.introscope.agent.wldf;

import javax.management.ObjectName;

/**
 * Converts an object name to a string suitable for use in the metric namespace
 */
public interface IMBeanNameConverter {
	/**
	 * Converts the MBean name into a metric-appropriate name.
	 * 
	 * @param name    The object name to convert.
	 * @return        a converted string.
	 */
	public String IMBeanNameConverter_convert(ObjectName name);
	/**
	 * Determines whether a given MBean name supports conversion
	 * 
	 * @param name    The object name to consider.
	 * @return        True iff the convert (above) method can be invoked with input.
	 */
	public boolean IMBeanNameConverter_canConvert(ObjectName name);
	/**
	 * Determines whether the implementation supports conversion for all calls
	 * 
	 * @return        True iff the convert (above) method can be safely invoked with all MBean object names.
	 */
	public boolean IMBeanNameConverter_canConvertAll();
}
