/*
 * Stand-in for Tom Sawyer Visualization's TSECursorManager (com.tomsawyer, not served by any registry): the cursors of the interactive tools, by name.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing;

import java.awt.Cursor;

public final class TSECursorManager
{
	private TSECursorManager()
	{
	}

	/** The cursor of the given name: visual cue and hand names give the hand cursor, others the default. */
	public static Cursor getCursor(String name, int variant)
	{
		if (name != null && (name.startsWith("OnVisualCue") || name.toLowerCase().contains("hand")))
		{
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}
		return Cursor.getDefaultCursor();
	}
}
