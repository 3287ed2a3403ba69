/*
 * Stand-in for Tom Sawyer Visualization's TSGraphTailor (com.tomsawyer, not served by any registry): the drawing options of a graph (margins, nested view spacing).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import java.util.HashMap;
import java.util.Map;

public class TSGraphTailor
{
	private final Map<String, Object> options = new HashMap<String, Object>();

	protected void put(String name, Object value)
	{
		options.put(name, value);
	}

	public Object getOption(String name)
	{
		return options.get(name);
	}

	public void setBottomMargin(double value)
	{
		put("bottomMargin", value);
	}

	public void setBottomMargin(int value)
	{
		put("bottomMargin", value);
	}

	public void setBottomNestedViewSpacing(double value)
	{
		put("bottomNestedViewSpacing", value);
	}

	public void setLeftMargin(double value)
	{
		put("leftMargin", value);
	}

	public void setLeftMargin(int value)
	{
		put("leftMargin", value);
	}

	public void setLeftNestedViewSpacing(double value)
	{
		put("leftNestedViewSpacing", value);
	}

	public void setMargin(double value)
	{
		put("margin", value);
	}

	public void setNestedViewSpacing(double value)
	{
		put("nestedViewSpacing", value);
	}

	public void setRightMargin(double value)
	{
		put("rightMargin", value);
	}

	public void setRightMargin(int value)
	{
		put("rightMargin", value);
	}

	public void setRightNestedViewSpacing(double value)
	{
		put("rightNestedViewSpacing", value);
	}

	public void setTopMargin(double value)
	{
		put("topMargin", value);
	}

	public void setTopMargin(int value)
	{
		put("topMargin", value);
	}

	public void setTopNestedViewSpacing(double value)
	{
		put("topNestedViewSpacing", value);
	}

	/** The spacing set (or the general nested view spacing, 0 unless set). */
	public double getLeftNestedViewSpacing()
	{
		Object v = getOption("leftNestedViewSpacing");
		if (v == null)
		{
			v = getOption("nestedViewSpacing");
		}
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	/** The spacing set (or the general nested view spacing, 0 unless set). */
	public double getBottomNestedViewSpacing()
	{
		Object v = getOption("bottomNestedViewSpacing");
		if (v == null)
		{
			v = getOption("nestedViewSpacing");
		}
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}
}
