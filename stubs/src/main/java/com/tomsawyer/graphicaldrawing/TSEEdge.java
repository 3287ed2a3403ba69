/*
 * Stand-in for Tom Sawyer Visualization's TSEEdge (com.tomsawyer, not served by any registry): a drawn edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import com.tomsawyer.drawing.TSPEdge;

public class TSEEdge extends TSPEdge implements TSEObject
{
}
