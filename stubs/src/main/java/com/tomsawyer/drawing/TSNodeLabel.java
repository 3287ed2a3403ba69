/*
 * Stand-in for Tom Sawyer Visualization's TSNodeLabel (com.tomsawyer, not served by any registry): a text label of a node.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSNodeLabel extends TSLabel
{
}
