/*
 * One property snapshot in a diff: name, value, line number and commented flag.
 */
package com.dorratra.introscope.agent.upgrade.merge.diff.model;

public class Config {
	public String propertyName;
	public String propertyValue;
	public int lineNumber;
	public boolean isCommented;
}
