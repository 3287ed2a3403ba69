/*
 * Adds no members; it joins AGizmoEventListener with IConstructEventListener for construct event
 * types.
 */
package com.dorratra.introscope.console.thornhill.manager;

public abstract class AConstructEventListener<E extends ThornhillConstructEvent> extends AGizmoEventListener<E> implements IConstructEventListener<E>
{
}
