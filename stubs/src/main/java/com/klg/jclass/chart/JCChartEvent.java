/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.EventObject;

/**
 * A change the user made to a chart: the axis whose range changed.
 */
public class JCChartEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final JCAxis fModifiedAxis;

	public JCChartEvent(JCChart source, JCAxis modifiedAxis)
	{
		super(source);
		fModifiedAxis = modifiedAxis;
	}

	public JCAxis getModifiedAxis()
	{
		return fModifiedAxis;
	}
}
