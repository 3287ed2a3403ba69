package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.attrs.AttributeRec;

/**
 * A report element that shows a table of the metrics' values over the time range.
 */
public class TableElement extends MetricDataElement
{
	private static final long serialVersionUID = 1L;

	public TableElement()
	{
		super("Table");
		addAttribute(new AttributeRec("maxRows", "Rows", "The most metrics listed", false, "100"));
	}
}
