package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Merges several event nodes for one resource into one node. Durations are summed, the start time
 * is the earliest seen, and sub-nodes are keyed by resource.
 */
public class AggregateEventDataNode implements IEventDataNode, Comparable {

	private final Map fSubNodes = new HashMap();
	private final Collection fSortedSubNodes;
	private final List fNodes = new ArrayList();
	private final String fResource;
	private long fDuration, fEarliestStartTime;
	// timing values are read in microseconds
	private final static TimeUnitsHelper fTimeUnits = new TimeUnitsHelper(1L);
	
	public AggregateEventDataNode(IEventDataNode firstNode) {
		// The first node's start time and duration seed the totals. Sub-nodes keep insertion order
		// because sort is false.
		this(firstNode.getResource(), fTimeUnits.getDuration(firstNode), fTimeUnits.getStartTime(firstNode), false);
		fNodes.add(firstNode);
	}
	
	public AggregateEventDataNode(String resource, long duration, long startTime, boolean sort) {
		fResource = resource;
		fDuration = duration;
		fEarliestStartTime = startTime;
		// With sort set, sub-nodes are ordered by compareTo, that is by start time, and nodes with
		// the same start time keep the order they were added in. Otherwise they keep the order
		// they were added in.
		fSortedSubNodes = (sort ? new TreeSet(new Comparator() {
			public int compare(Object a, Object b) {
				int c = ((Comparable) a).compareTo(b);
				return (c != 0 || a == b) ? c : 1;
			}
		}) : new LinkedList());	
	}
	
	void addDuration(long duration) {
		fDuration += duration;	
	}

	void addTimestamp(long timestamp) {
		fEarliestStartTime = Math.min(fEarliestStartTime, timestamp);	
	}
	
	public long getStartTime() {
		return fEarliestStartTime;
	}

	public long getDuration() {
		return fDuration;
	}

	public Map getParameters() {
		// Parameters are passed through only while exactly one node is merged. With two or more
		// nodes, or none (four-argument constructor), the empty map is returned.
		if(fNodes.size() == 1) {
			return getFirstNode().getParameters();
		} else {	
			return Collections.EMPTY_MAP;
		}
	}

	public Set getParameterNames() {
		if(fNodes.size() == 1) {
			return getFirstNode().getParameterNames();
		} else {	
			return Collections.EMPTY_SET;
		}
	}

	private IEventDataNode getFirstNode() {
		return (IEventDataNode)fNodes.get(0);
	}

	public String getParameterValue(String name) {
		return (String)getParameters().get(name);
	}

	public int getSubNodeCount() {
		return fSortedSubNodes.size();
	}

	/**
	 * The collection is copied to an array on every call, so each indexed lookup costs time linear
	 * in the sub-node count.
	 */
	public IEventDataNode getSubNode(int index) {
		return ((IEventDataNode[])fSortedSubNodes.toArray(new IEventDataNode[fSortedSubNodes.size()]))[index];
	}
	
	public AggregateEventDataNode getSubNode(String resource) {
		return (AggregateEventDataNode)fSubNodes.get(resource);
	}

	/**
	 * The map keeps only the last node per resource, while the ordered collection keeps every node
	 * added.
	 */
	void addSubNode(AggregateEventDataNode node) {
		fSubNodes.put(node.getResource(), node);
		fSortedSubNodes.add(node);
	}
	
	public String getResource() {
		return fResource;
	}

	/**
	 * Add a node to this aggregate and update timing information
	 */
	public void addNodeToAggregate(IEventDataNode newNode) 
	{
		// For example, start 500 and a new node starting at 300 with duration 40 gives start 300,
		// and the total duration grows by 40.
		this.addTimestamp(fTimeUnits.getStartTime(newNode));
		this.addDuration(fTimeUnits.getDuration(newNode));
		fNodes.add(newNode);
	}

	/**
	 * compareTo response is the difference of the start timing times.
	 * Note, a negative result does not indicate that this instance is
	 * "before" the parameter in the case of a tree structure
	 */
	
	public int compareTo(Object o)
	{
		if (o instanceof IEventDataNode)
		{
			// Start times are in microseconds. For example, 1200 against a node starting at 1000
			// gives 200.
			return (int) (this.getStartTime() - fTimeUnits.getStartTime((IEventDataNode) o));
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Calculate this AggregateEventDataNode's hashcode
	 */

	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Only the resource is hashed, matching equals, so timing updates never move a node inside
		// a hashed collection.
		result = PRIME * result + ((fResource == null) ? 0 : fResource.hashCode());
		return result;
	}

	/**
	 * AggregateEventDataNodes are equal if they are for the same resource,
	 * regardless of timing.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AggregateEventDataNode other = (AggregateEventDataNode) obj;
		if (fResource == null) {
			if (other.fResource != null)
				return false;
		} else if (!fResource.equals(other.fResource))
			return false;
		return true;
	}
		
}
