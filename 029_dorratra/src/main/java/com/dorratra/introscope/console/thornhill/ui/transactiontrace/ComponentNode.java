/*
 * Holds one row of preformatted text (call, percentage, duration, path) with the event node it
 * came from and the root event data of its trace; values are set only in the constructor and
 * afterwards just read.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

public class ComponentNode 
{
	private String stCall;
	private String stPercentage;
	private String stDuration;
	private String stPath;
	private final IEventDataNode stEventData;
	private IEventData stRootData;
	
	public ComponentNode( IEventData rootData, IEventDataNode eventData, String _stCall, String _stPercentage, String _stDuration, String _stPath)
	{
		stCall = _stCall;
		stPercentage = _stPercentage;
		stDuration = _stDuration;
		stPath = _stPath;
		stEventData = eventData;
		stRootData = rootData;
	}
	
	/**
	 * Returns the root event data, the constructor's first argument, not the node;
	 * getEventDataNode returns the node.
	 */
	public IEventData getEventData() {
		return stRootData;
	}
		
	public IEventDataNode getEventDataNode() {
		return stEventData;
	}
	
	public String getCall() {
		return stCall;
	}
	
	public String getPercentage() {
		return stPercentage;
	}
	
	public String getDuration() {
		return stDuration;
	}

	public String getPath() {
		return stPath;
	}
}
