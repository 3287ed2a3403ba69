/*
 * Stand-in for Tom Sawyer Visualization's TSViewingToolPreferenceTailor (com.tomsawyer, not served by any registry): the preferences of the viewing tools.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.util.Map;

public class TSViewingToolPreferenceTailor
{
	private final Map<String, Object> data;

	public TSViewingToolPreferenceTailor(Map<String, Object> data)
	{
		this.data = data;
	}

	public double getInteractiveZoomSensitivity()
	{
		Object v = data.get("viewing:interactiveZoomSensitivity");
		return v instanceof Number ? ((Number) v).doubleValue() : 1.0;
	}

	public void setInteractiveZoomSensitivity(double sensitivity)
	{
		data.put("viewing:interactiveZoomSensitivity", sensitivity);
	}
}
