/*
 * Exposes a timed event node with string parameters and indexed sub-nodes, so callers walk the
 * tree by count and index.
 */
package com.dorratra.introscope.spec.server.beans.event;

import java.util.Map;
import java.util.Set;

public interface IEventDataNode
{
	public long getStartTime();
	public long getDuration();
	public Map<String,String> getParameters();
	public Set<String> getParameterNames();
	public String getParameterValue(String tParamName);
	public int getSubNodeCount();
	public IEventDataNode getSubNode(int tSubNodeIndex);
	public String getResource();
}
