package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

/**
 * A report element that shows a line graph of the metrics over the time range.
 */
public class GraphElement extends MetricDataElement
{
	private static final long serialVersionUID = 1L;

	public GraphElement()
	{
		super("Graph");
		addAttribute(new BooleanAttribute("showLegend", "Show the legend", "Whether the metrics' names are listed", false, true));
	}
}
