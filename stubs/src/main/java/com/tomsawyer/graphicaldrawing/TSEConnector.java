/*
 * Stand-in for Tom Sawyer Visualization's TSEConnector (com.tomsawyer, not served by any registry): a drawn connector.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import com.tomsawyer.drawing.TSConnector;

public class TSEConnector extends TSConnector implements TSEObject
{
}
