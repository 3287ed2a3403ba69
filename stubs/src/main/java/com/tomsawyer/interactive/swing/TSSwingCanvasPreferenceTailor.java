/*
 * Stand-in for Tom Sawyer Visualization's TSSwingCanvasPreferenceTailor (com.tomsawyer, not served by any registry): the preferences of an interactive Swing canvas.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing;

import java.util.Map;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvasPreferenceTailor;

public class TSSwingCanvasPreferenceTailor extends TSBaseSwingCanvasPreferenceTailor
{
	public TSSwingCanvasPreferenceTailor(Map<String, Object> data)
	{
		super(data);
	}
}
