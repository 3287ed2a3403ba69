/*
 * Stand-in for Tom Sawyer Visualization's TSCompositeShapeNodeUI (com.tomsawyer, not served by any registry): a composite node UI whose outline is the node shape.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

public class TSCompositeShapeNodeUI extends TSCompositeNodeUI
{
}
