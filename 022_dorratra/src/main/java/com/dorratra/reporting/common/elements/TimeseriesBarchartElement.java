package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

/**
 * A report element that shows a bar chart of the metrics' values in each interval of the time range.
 */
public class TimeseriesBarchartElement extends MetricDataElement
{
	private static final long serialVersionUID = 1L;

	public TimeseriesBarchartElement()
	{
		super("Time Series Bar Chart");
		addAttribute(new BooleanAttribute("showLegend", "Show the legend", "Whether the metrics' names are listed", false, true));
	}
}
