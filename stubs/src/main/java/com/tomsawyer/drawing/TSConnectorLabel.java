/*
 * Stand-in for Tom Sawyer Visualization's TSConnectorLabel (com.tomsawyer, not served by any registry): a text label of a connector.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSConnectorLabel extends TSLabel
{
}
