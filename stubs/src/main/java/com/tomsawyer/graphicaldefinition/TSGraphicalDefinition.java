/*
 * Stand-in for Tom Sawyer Visualization's TSGraphicalDefinition (com.tomsawyer, not served by any registry): the anchor of the library's graphical definition resources (none ship with this stand-in).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldefinition;

public final class TSGraphicalDefinition
{
	private TSGraphicalDefinition()
	{
	}
}
