/*
 * Stand-in for Tom Sawyer Visualization's TSBaseSwingCanvasPreferenceTailor (com.tomsawyer, not served by any registry): the preferences of a Swing canvas, kept in its preference data.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.swing;

import java.util.Map;

public class TSBaseSwingCanvasPreferenceTailor
{
	protected final Map<String, Object> data;

	public TSBaseSwingCanvasPreferenceTailor(Map<String, Object> data)
	{
		this.data = data;
	}

	public void setAutoHideScrollBars(boolean hide)
	{
		data.put("swing:canvas:autoHideScrollBars", hide);
	}

	public boolean isAutoHideScrollBars()
	{
		return Boolean.TRUE.equals(data.get("swing:canvas:autoHideScrollBars"));
	}

	protected void put(String name, Object value)
	{
		data.put("swing:canvas:" + name, value);
	}

	/** The smallest zoom level (0.01 unless set). */
	public double getMinimumZoomLevel()
	{
		Object v = data.get("swing:canvas:minimumZoomLevel");
		return v instanceof Number ? ((Number) v).doubleValue() : 0.01;
	}

	/** The largest zoom level (10 unless set). */
	public double getMaximumZoomLevel()
	{
		Object v = data.get("swing:canvas:maximumZoomLevel");
		return v instanceof Number ? ((Number) v).doubleValue() : 10;
	}

	public void setMaximumZoomLevel(double value)
	{
		put("maximumZoomLevel", value);
	}

	public void setMinimumZoomLevel(double value)
	{
		put("minimumZoomLevel", value);
	}

	public void setTooltipsEnabled(boolean value)
	{
		put("tooltipsEnabled", value);
	}
}
