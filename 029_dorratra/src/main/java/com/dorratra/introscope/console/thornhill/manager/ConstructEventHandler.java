/*
 * Forwards each of the five gizmo and construct event callbacks, unchanged, to a listener given at
 * construction. It can therefore be handed over wherever a ConstructEventAdapter is expected,
 * while the handling stays in the wrapped listener.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.wilyassert.Assertion;

/**
 *	Secondary concrete implementation of IConstructEventListener which simply passes through
 */
public class ConstructEventHandler extends ConstructEventAdapter {
	
	private final IConstructEventListener fProxyListener;
	
	public ConstructEventHandler( IConstructEventListener listener ) {
		// A null listener is rejected here, because every callback below dereferences
		// fProxyListener.
		Assertion.wilyAssert( listener != null );
		fProxyListener = listener;
	}

	public void IGizmoEventListener_gizmoDescriptorChanged( ThornhillGizmoEvent event ) {
		fProxyListener.IGizmoEventListener_gizmoDescriptorChanged( event );
	}

	public void IGizmoEventListener_gizmoRewindComplete( ThornhillGizmoEvent event ) {
		fProxyListener.IGizmoEventListener_gizmoRewindComplete( event );
	}

	public void IGizmoEventListener_gizmoReset( ThornhillGizmoEvent event ) {
		fProxyListener.IGizmoEventListener_gizmoReset( event );
	}
	
	public void IConstructEventListener_constructEffectiveActivationChanged( ThornhillConstructEvent event ) {
		fProxyListener.IConstructEventListener_constructEffectiveActivationChanged( event );
	}

	public void IConstructEventListener_constructEditableStateChanged( ThornhillConstructEvent event ) {
		fProxyListener.IConstructEventListener_constructEditableStateChanged( event );
	}
	
}
