/*
 * Contract for a location-map entity: a name, a full metric path and an aged flag.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

public interface ILocationMapModelEntity
{
	public String getName();
	public String getFullMetricPath();
	
	public boolean isAged();
	public boolean setAged(boolean aged);
}
