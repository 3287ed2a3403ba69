package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

/**
 * A report element that shows a bar chart of the metrics' values over the time range.
 */
public class BarchartElement extends MetricDataElement
{
	private static final long serialVersionUID = 1L;

	public BarchartElement()
	{
		super("Bar Chart");
		addAttribute(new BooleanAttribute("showLegend", "Show the legend", "Whether the metrics' names are listed", false, true));
	}
}
