/*
 * Declares callbacks for changes to a construct's effective activation and editability, on top of
 * the gizmo callbacks.
 */
package com.dorratra.introscope.console.thornhill.manager;

public interface IConstructEventListener<E extends ThornhillConstructEvent> extends IGizmoEventListener<E>
{
	void IConstructEventListener_constructEffectiveActivationChanged(E activationEvent);
	
	void IConstructEventListener_constructEditableStateChanged(E editableStateEvent);
}
