/*
 * Abstract base that joins the generic gizmo listener with the agent listener type.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.AGizmoEventListener;

public abstract class AThornhillAgentEventListener
	extends AGizmoEventListener
	implements IThornhillAgentEventListener 
{

}
