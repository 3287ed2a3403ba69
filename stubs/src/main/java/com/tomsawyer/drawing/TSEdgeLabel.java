/*
 * Stand-in for Tom Sawyer Visualization's TSEdgeLabel (com.tomsawyer, not served by any registry): a text label of a edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSEdgeLabel extends TSLabel
{
}
