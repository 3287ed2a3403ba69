package com.dorratra.introscope.ui.jcchart;

import com.klg.jclass.chart.JCChartStyle;

public interface IJCChartStyleFactory
{
	/**
	 * Unlike the hashCode overload, repeated calls may return different styles.
	 */
	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle();	
	
	/**
	 * 
	 * @param hashCode  Can be any int value, positive or negative. 	 
	 */
	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle(final int hashCode);     
}
