/*
 * Stand-in for Tom Sawyer Visualization's TSVetoableChangeListener (com.tomsawyer, not served by any registry): a listener that may veto a change.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util.event;

import java.util.EventListener;

public interface TSVetoableChangeListener extends EventListener
{
}
