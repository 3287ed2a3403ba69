/*
 * Agent listener type that uses the raw gizmo listener callbacks.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;

public interface IThornhillAgentEventListener
	extends IGizmoEventListener 
{

}
