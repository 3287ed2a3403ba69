/*
 * Stand-in for Tom Sawyer Visualization's TSRectShape (com.tomsawyer, not served by any registry): the rectangular node outline.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSRectShape extends TSPolygonShape
{
	private static final TSRectShape INSTANCE = new TSRectShape();

	public static TSRectShape getInstance()
	{
		return INSTANCE;
	}
}
