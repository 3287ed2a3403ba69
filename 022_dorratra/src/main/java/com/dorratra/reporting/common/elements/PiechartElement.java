package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

/**
 * A report element that shows a pie chart of the metrics' shares of their total over the time range.
 */
public class PiechartElement extends MetricDataElement
{
	private static final long serialVersionUID = 1L;

	public PiechartElement()
	{
		super("Pie Chart");
		addAttribute(new BooleanAttribute("showLegend", "Show the legend", "Whether the metrics' names are listed", false, true));
	}
}
