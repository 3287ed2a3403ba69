/*
 * Stand-in for Tom Sawyer Visualization's TSConcreteAttributedObject (com.tomsawyer, not served by any registry): a plain attributed object.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util;

public class TSConcreteAttributedObject extends TSAttributedObject
{
}
