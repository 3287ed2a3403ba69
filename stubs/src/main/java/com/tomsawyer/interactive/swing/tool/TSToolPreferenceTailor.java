/*
 * Stand-in for Tom Sawyer Visualization's TSToolPreferenceTailor (com.tomsawyer, not served by any registry): the tool preferences of a canvas, kept in its preference data.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.tool;

import java.util.Map;

public class TSToolPreferenceTailor
{
	private final Map<String, Object> data;

	public TSToolPreferenceTailor(Map<String, Object> data)
	{
		this.data = data;
	}

	protected void put(String name, Object value)
	{
		data.put("tool:" + name, value);
	}

	/** Whether the tools reach into expanded nodes' child graphs (yes unless set otherwise). */
	public boolean isNestedGraphInteractionEnabled()
	{
		return !Boolean.FALSE.equals(data.get("tool:nestedGraphInteractionEnabled"));
	}

	public void setNestedGraphInteractionEnabled(boolean enabled)
	{
		put("nestedGraphInteractionEnabled", enabled);
	}

	/** The share of the view one mouse wheel notch scrolls (0.1 unless set). */
	public double getMouseWheelScrollingFactor()
	{
		Object v = data.get("tool:mouseWheelScrollingFactor");
		return v instanceof Number ? ((Number) v).doubleValue() : 0.1;
	}
}
