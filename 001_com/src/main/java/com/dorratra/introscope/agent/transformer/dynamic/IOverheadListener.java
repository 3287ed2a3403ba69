/*
 * OverheadAdministrator pushes each accepted mode change to subscribers through setOverheadMode.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

public  interface IOverheadListener {

	public void setOverheadMode(OverheadMode mode);
	public OverheadMode getCurrentOverheadMode();
}
