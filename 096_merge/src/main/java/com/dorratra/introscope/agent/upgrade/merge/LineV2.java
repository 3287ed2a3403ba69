/*
 * Base type holding a line's position and text as mutable public fields, without behavior.
 */
package com.dorratra.introscope.agent.upgrade.merge;

public abstract class LineV2
{
	public int lineIndex;
	public String lineContent;
}
