/*
 * Stand-in for Tom Sawyer Visualization's TSPEdge (com.tomsawyer, not served by any registry): an edge whose path is made of bend points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSPEdge extends TSDEdge
{
}
