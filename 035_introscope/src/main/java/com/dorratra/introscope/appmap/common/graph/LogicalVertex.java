/*
 * Groups physical APM vertices that share a label, hierarchy level and vertex type into one
 * logical node of a graph, and keeps its outgoing logical edges keyed by head vertex. With
 * fPerformanceFlag set, matching vertices are only checked and their update dates counted. With it
 * cleared, the vertices are also stored per agent and their metric paths collected. Edges enter
 * through addEdgeToTailVertex on the tail side, which merges them into a LogicalEdge and then
 * notifies the head vertex and the owning blame point vertices of both ends. writeExternal and
 * readExternal move seven fields in one fixed order.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmAgent;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmMetricPath;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.IApmVertexType;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogicalVertex implements ILogicalVertex<LogicalEdge>{

	private String								fLabel;
	private HierarchyLevel						fHierarchyLevel;
	private IApmVertexType						fVertexType;
	private ABlamePointVertex					fOwningBlamePointVertex;

	/**
	 * Per-agent and flat stores of physical vertices; only addAndSavePhysicalVertex fills them.
	 */
	private Map<IApmAgent,Set<IApmVertex>>		fAgentToVertices;
	private Set<IApmVertex>						fVertices;

	private Map<String,Set<IApmMetricPath>>		fAgentNameToMetricPath;
	private Set<IApmMetricPath>					fMetricPaths;
	/**
	 * Keyed by head LogicalVertex, so the equals below decides which head vertices share one
	 * LogicalEdge.
	 */
	private Map<LogicalVertex,LogicalEdge>		fHeadVertexToEdgeMap;

	/**
	 * Newest update date seen among added vertices and edges; null until the first one arrives.
	 */
	private Date								fUpdateDate;
	
	private LogicalVertex						fParent;
	
	// switch between the physical vertex model (false) and the low memory consumption model (true)
	private boolean								fPerformanceFlag = true;
	

	/**
	 * Leaves every field null. readExternal fills label, level, type, owner, edge map, date and
	 * parent, and starts the vertex, agent and metric path collections empty.
	 */
	public LogicalVertex() {
		super();
	}

	/**
	 * Starts every collection empty; hashCodeString tolerates null identity fields.
	 */
	public LogicalVertex(String label,HierarchyLevel hierarchyLevel,IApmVertexType vertexType,ABlamePointVertex owningBlamePointVertex) {
		super();
		fLabel = label;
		fHierarchyLevel = hierarchyLevel;
		fVertexType = vertexType;
		fOwningBlamePointVertex = owningBlamePointVertex;
		fAgentToVertices = new HashMap<IApmAgent, Set<IApmVertex>>();
		fVertices = new HashSet<IApmVertex>();
		fAgentNameToMetricPath = new HashMap<String, Set<IApmMetricPath>>();
		fMetricPaths = new HashSet<>();
		fHeadVertexToEdgeMap = new HashMap<LogicalVertex, LogicalEdge>();
	}

	public LogicalVertex getParent() {
		return fParent;
	}

	public void setParent(LogicalVertex parent) {
		fParent = parent;
	}

	public ABlamePointVertex getOwningBlamePointVertex() {
		return fOwningBlamePointVertex;
	}
	
	/**
	 * True when the vertex matches level, type name (case-insensitive) and label. In performance
	 * mode the vertex itself is not stored; only its date can move fUpdateDate forward.
	 */
	public boolean add(IApmVertex vertex) {
		boolean success = false;
		
		if (fPerformanceFlag) {
			if ( (fHierarchyLevel == vertex.getHierarchyLevel()) &&
					(fVertexType.getName().equalsIgnoreCase(vertex.getVertexType().getName())) &&
					(fLabel.equals(vertex.getName())) ) {

				if (fUpdateDate == null) {
					fUpdateDate = vertex.getUpdateDate();
				} else {
					// Only a strictly newer date replaces the stored one: held 1000 ms, vertex 900
					// ms keeps 1000; vertex 1200 ms replaces it.
					if (fUpdateDate.getTime() < vertex.getUpdateDate().getTime()) {
						fUpdateDate = vertex.getUpdateDate();
					}
				}

				success = true;
			}

		} else {
			success = addAndSavePhysicalVertex(vertex);
		}
		return success;
	}

	private boolean addAndSavePhysicalVertex(IApmVertex vertex) {
		boolean success = false;

		// This path compares vertex types with equals instead of by name.
		if ( (fHierarchyLevel == vertex.getHierarchyLevel()) &&
				(fVertexType.equals(vertex.getVertexType())) &&
				(fLabel.equals(vertex.getName())) ) {

			// A vertex already held is not added again, yet the call still reports success below.
			if (!fVertices.contains(vertex)) {
				Set<IApmVertex> vertexSet = fAgentToVertices.get(vertex.getAgent());
				if (vertexSet == null) {
					vertexSet = new HashSet<IApmVertex>();
					fAgentToVertices.put(vertex.getAgent(), vertexSet);
				}
				vertexSet.add(vertex);
				fVertices.add(vertex);

				if (fUpdateDate == null) {
					fUpdateDate = vertex.getUpdateDate();
				} else {
					if (fUpdateDate.getTime() < vertex.getUpdateDate().getTime()) {
						fUpdateDate = vertex.getUpdateDate();
					}
				}

			}

			success = true;
			
			// add the whole collection of metric paths of the physical vertex
			vertex.getAgent() ;
			Set<IApmMetricPath> metricPathSet = fAgentNameToMetricPath.get(vertex.getAgent());
			if (metricPathSet == null) {
				metricPathSet = new HashSet<IApmMetricPath>();
			}
			metricPathSet.addAll(vertex.getMetricPaths());
			fMetricPaths.addAll(vertex.getMetricPaths());
		}

		return success;
	}

	public String getLabel() {
		return fLabel;
	}

	public IApmVertexType getVertexType() {
		return fVertexType;
	}

	/**
	 * Joins the non-null identity fields with "-", e.g. label "orders" and nothing else gives
	 * "Logical Vertex: -orders"; the parent is left out, as in equals.
	 */
	String hashCodeString() {
		StringBuilder strBldr = new StringBuilder("Logical Vertex: ");
		if (fLabel != null) {
			strBldr.append("-").append(fLabel);
		}
		if (fHierarchyLevel != null) {
			strBldr.append("-").append(fHierarchyLevel.name());
		}
		if (fVertexType != null) {
			strBldr.append("-").append(fVertexType.getName());
		}
		if (fOwningBlamePointVertex != null) {
			strBldr.append("-").append(fOwningBlamePointVertex.getLabel());
		}
		return strBldr.toString();
	}
	
	@Override
	public int hashCode() {
		int retValue;
		retValue = hashCodeString().hashCode();
		return retValue;
	}

	/**
	 * Note that the parent vertex does not participate in equality or the hashCode calculation.
	 * Two LogicalVertex objects with same label, hierarchy level, vertex type and owning blame point vertex
	 * are treated the same way, which allows to "discover" edges from other parents.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;
		if(this == obj){
			retValue = true;
		}else{
			if(obj instanceof LogicalVertex){
				LogicalVertex otherObj = (LogicalVertex) obj;
				if (fLabel.equals(otherObj.fLabel) &&
						(fHierarchyLevel == otherObj.fHierarchyLevel) &&
						(fVertexType.getName().equalsIgnoreCase(otherObj.fVertexType.getName())) &&
						fOwningBlamePointVertex.equals(otherObj.fOwningBlamePointVertex) ) {
					retValue = true;
				}
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  "+ LogicalVertex.class.getSimpleName());
		strBldr.
		append("\n\tLabel:                      [").append(fLabel).append("]").
		append("\n\tVertex hierarchy level:     [").append(fHierarchyLevel).append("]").
		append("\n\tVertex type:                [").append(fVertexType).append("]").
		append("\n\tOwning Blame Point Vertex:  [").append(fOwningBlamePointVertex).append("]");
		return strBldr.toString();
	}

	/**
	 * In performance mode any physical vertex with matching attributes counts as contained, even
	 * one never passed to add; otherwise only stored vertices count.
	 */
	public boolean contains(IApmVertex vertex) {
		boolean success=false;
		
		if (fPerformanceFlag) {
			if ( (fHierarchyLevel == vertex.getHierarchyLevel()) &&
					(fVertexType.getName().equalsIgnoreCase(vertex.getVertexType().getName())) &&
					(fLabel.equals(vertex.getName())) ) {
				success = true;
			}
		} else {
			success = fVertices.contains(vertex);
		}
		return success;
	}

	/**
	 * Called on the tail side; both ends must match or nothing changes and false is returned.
	 */
	public boolean addEdgeToTailVertex(LogicalVertex headVertex, IApmEdge edge) {
		boolean success = false;

		if (this.contains(edge.getTailVertex()) && headVertex.contains(edge.getHeadVertex())) {

			// One LogicalEdge per distinct head, so repeated physical edges between the same pair
			// accumulate in it.
			LogicalEdge logicalEdge = fHeadVertexToEdgeMap.get(headVertex);
			if (logicalEdge == null) {
				logicalEdge = new LogicalEdge(this,headVertex);
				fHeadVertexToEdgeMap.put(headVertex,logicalEdge);
			}
			logicalEdge.addEdge(edge);

			if (this.fUpdateDate == null) {
				this.fUpdateDate = edge.getUpdateDate();
			} else {
				if (this.fUpdateDate.getTime() < edge.getUpdateDate().getTime()) {
					this.fUpdateDate = edge.getUpdateDate();
				}
			}

			if (fOwningBlamePointVertex != null) {
				fOwningBlamePointVertex.notifyTailOwnerEdgeAdded(logicalEdge);
			}

			success = true;
			// The head is notified last, and its result does not affect the value returned here.
			headVertex.notifyEdgeAddedToHeadVertex(edge,logicalEdge);
		}
		return success;
	}

	/**
	 * Head-side counterpart of addEdgeToTailVertex: rechecks containment, then advances the date
	 * and tells the head's owner.
	 */
	private boolean notifyEdgeAddedToHeadVertex(IApmEdge edge, LogicalEdge logicalEdge) {
		boolean success = false;

		if (this.contains(edge.getHeadVertex())) {

			if (this.fUpdateDate == null) {
				this.fUpdateDate = edge.getUpdateDate();
			} else {
				if (this.fUpdateDate.getTime() < edge.getUpdateDate().getTime()) {
					this.fUpdateDate = edge.getUpdateDate();
				}
			}

			if (fOwningBlamePointVertex != null) {
				fOwningBlamePointVertex.notifyHeadOwnerEdgeAdded(this, logicalEdge);
			}

			success = true;
		}
		return success;
	}

	/**
	 * Builds a new set from the map values, so callers changing the result do not alter the edge
	 * map.
	 */
	public Collection<LogicalEdge> getEdges() {
		Collection<LogicalEdge> edges = fHeadVertexToEdgeMap.values();
		Set<LogicalEdge> edgeSet = new HashSet<LogicalEdge>();
		
		for (LogicalEdge edge:edges) {
			edgeSet.add(edge);
		}
		return edgeSet;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Collection<IApmMetricPath> getMetricPaths() {
		return fMetricPaths;
	}


	public Date getUpdateDate() {
		return fUpdateDate;
	}

	/**
	 * Empties each per-agent set before clearing the map that holds them.
	 */
	protected void teardown() {
		fHeadVertexToEdgeMap.clear();

		fMetricPaths.clear();
		fAgentNameToMetricPath.clear();
		fVertices.clear();
		for(Set<IApmVertex> vertices : fAgentToVertices.values()) {
			vertices.clear();
		}
		fAgentToVertices.clear();
	}


	/**
	 * Must read in the exact order writeExternal writes; the vertex, agent and metric path stores
	 * are not stored and come back empty.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fLabel = (String)in.readObject();
		fHierarchyLevel = (HierarchyLevel)in.readObject();
		fVertexType = (IApmVertexType)in.readObject();
		fOwningBlamePointVertex = (ABlamePointVertex)in.readObject();
		fHeadVertexToEdgeMap = (Map<LogicalVertex,LogicalEdge>)in.readObject();
		fUpdateDate = (Date) in.readObject();
		fParent = (LogicalVertex) in.readObject();
		fAgentToVertices = new HashMap<IApmAgent, Set<IApmVertex>>();
		fVertices = new HashSet<IApmVertex>();
		fAgentNameToMetricPath = new HashMap<String, Set<IApmMetricPath>>();
		fMetricPaths = new HashSet<>();
	}

	/**
	 * Owner, edge map and parent are written as objects, so the stream serializes them too.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fLabel);
		out.writeObject(fHierarchyLevel);
		out.writeObject(fVertexType);
		out.writeObject(fOwningBlamePointVertex);
		out.writeObject(fHeadVertexToEdgeMap);
		out.writeObject(fUpdateDate);
		out.writeObject(fParent);
	}
}
