/*
 * Plain fields filled from one JSON rule entry: the type name and the rule name.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

public class ARuleDTO
{
	public String type;
	public String name;
}
