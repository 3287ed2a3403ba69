/*
 * Converts an ObjectName to a string and reports whether one name, or all names, can be converted.
 */
package com.dorratra.introscope.agent.jmx;

import javax.management.ObjectName;

public abstract interface IMBeanNameConverter
{
	public abstract String IMBeanNameConverter_convert(ObjectName paramObjectName);

	public abstract boolean IMBeanNameConverter_canConvert(ObjectName paramObjectName);

	public abstract boolean IMBeanNameConverter_canConvertAll();
}
