/*
 * Groups raw APM vertices into logical vertices under one blame point and tracks that blame
 * point's metric paths, outgoing edges, owners and latest update date. add() stores each incoming
 * vertex, after its whole parent chain, in a three-level index: hierarchy level value, then
 * upper-cased vertex type name, then vertex name. Vertices that share all three keys are merged
 * into one LogicalVertex owned by this blame point. The notify methods are driven by logical
 * edges. On the tail's owner they fold logical edges into one BlamePointEdge per head blame point.
 * Both the tail and head notifications merge dates and owners. Subclasses supply the label and
 * identity, and serialization writes the fields in a fixed order that readExternal repeats.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmMetricPath;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.IApmVertexType;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Abstract blame point vertex.
 */
public abstract class ABlamePointVertex implements ILogicalVertex<BlamePointEdge> {
	/**
	 * Only paths that begin with "Backend Calls|" count, in any letter case, because matches()
	 * must cover the whole path: "backend calls|Db|Query" matches, "Apps|Backend Calls|Db" does
	 * not.
	 */
	private static final String kBackendMetricPathRegex = "Backend Calls\\|.*";
	private static final Pattern kBackedMetricPattern = Pattern.compile(kBackendMetricPathRegex, Pattern.CASE_INSENSITIVE);

	// Collection of hierarchy levels that this vertex has been created under
	private Map<String, HierarchyLevelContainer> fHierarchyToContainerMap = new HashMap<>();
	/**
	 * The latest date seen from added logical vertices, outgoing edges and head-side
	 * notifications; null until the first of these arrives.
	 */
	private Date fUpdateDate;
	/**
	 * The latest date seen for each owner name, merged from edges by addOwner.
	 */
	private Map<String, Date> fOwnerToUpdateDate = new HashMap<>();

	// Collection of logical vertices that make up this vertex
	private Set<LogicalVertex> fVertices = new HashSet<>();
	// Edges going out of this vertex, keyed by their head vertex
	private Map<ABlamePointVertex, BlamePointEdge> fHeadVertexToEdgeMap = new HashMap<>();

	/**
	 * Union of the metric paths of every logical vertex added here; fBackendMetricPaths is the
	 * subset that matches the backend pattern.
	 */
	private Set<IApmMetricPath> fMetricPaths = new HashSet<>();
	private Set<IApmMetricPath> fBackendMetricPaths = new HashSet<>();

	@Override
	public abstract String getLabel();

	/**
	 * Recursion adds the parent chain first, so each ancestor gets its own logical vertex at its
	 * own level and can be linked as parent. Adding a vertex whose level, type and name are
	 * already known returns the existing logical vertex rather than a new one.
	 */
	public LogicalVertex add(IApmVertex vertex) {
		LogicalVertex returnVertex = null;
		HierarchyLevelContainer container = null;

		// Create any parent vertex first
		LogicalVertex logicalParentVertex = null;
		IApmVertex parentVertex = vertex.getParent();
		if (parentVertex != null) {
			logicalParentVertex = add(parentVertex);
		}

		HierarchyLevel hierarchyLevel = vertex.getHierarchyLevel();
		container = fHierarchyToContainerMap.get(hierarchyLevel.value());
		if (container == null) {
			container = new HierarchyLevelContainer( hierarchyLevel);
			fHierarchyToContainerMap.put(hierarchyLevel.value(), container);
		}

		returnVertex = container.add(vertex);

		// Set the parent on the vertex
		if ((logicalParentVertex != null) && (returnVertex != null)) {
			// Only the first parent sticks: a logical vertex that already has a parent keeps it
			// even if a later raw vertex has a different parent.
			if (returnVertex.getParent() == null) {
				returnVertex.setParent(logicalParentVertex);
			}
		}

		if (returnVertex != null) {
			// Keeps the later of the stored date and the new vertex's date; the first vertex just
			// sets it.
			if (fUpdateDate == null) {
				fUpdateDate = returnVertex.getUpdateDate();
			} else {
				if (fUpdateDate.getTime() < returnVertex.getUpdateDate().getTime()) {
					fUpdateDate = vertex.getUpdateDate();
				}
			}

			// A set, so re-adding the same logical vertex instance stores it once.
			fVertices.add(returnVertex);

			// All of the logical vertex's paths are re-scanned on each add; the sets absorb paths
			// already recorded by earlier adds.
			Collection<IApmMetricPath> paths = returnVertex.getMetricPaths();
			for (IApmMetricPath path : paths) {
				fMetricPaths.add(path);
				if (kBackedMetricPattern.matcher(path.getMetricPath()).matches()) {
					fBackendMetricPaths.add(path);
				}
			}
		}

		return returnVertex;
	}

	/**
	 * Only acts when this blame point owns the tail and the head belongs to another blame point,
	 * so edges inside one blame point are ignored. Logical edges to the same head blame point are
	 * grouped into a single BlamePointEdge, created on first use.
	 */
	void notifyTailOwnerEdgeAdded(LogicalEdge edge) {
		LogicalVertex logicalTailVertex = null;
		LogicalVertex logicalHeadVertex = null;
		ABlamePointVertex tailVertex = null;
		ABlamePointVertex headVertex = null;

		logicalTailVertex = edge.getTailVertex();
		logicalHeadVertex = edge.getHeadVertex();
		tailVertex = logicalTailVertex.getOwningBlamePointVertex();
		headVertex = logicalHeadVertex.getOwningBlamePointVertex();
		if (this == tailVertex) {
			if (this != headVertex) {
				BlamePointEdge blamePointEdge = fHeadVertexToEdgeMap.get(headVertex);
				if (blamePointEdge == null) {
					blamePointEdge = new BlamePointEdge(this, headVertex);
					fHeadVertexToEdgeMap.put(headVertex, blamePointEdge);
				}

				blamePointEdge.addEdge(edge);
				if (fUpdateDate == null) {
					// Update the last call date
					fUpdateDate = edge.getUpdateDate();
				} else {
					if (fUpdateDate.getTime() < edge.getUpdateDate().getTime()) {
						fUpdateDate = edge.getUpdateDate();
					}
				}

				Map<String, Date> ownerToUpdateDateMap = edge.getOwnerToUpdateDateMap();
				// Every owner on the edge is merged, so this blame point's owners grow to cover
				// all of its outgoing edges.
				for (String owner : ownerToUpdateDateMap.keySet()) {
					addOwner(owner, ownerToUpdateDateMap.get(owner));
				}
			}
		}
	}

	/**
	 * Head-side counterpart of notifyTailOwnerEdgeAdded: it creates no edge, since the tail side
	 * holds the edge, and only refreshes the update date from the vertex and merges the edge's
	 * owners.
	 */
	protected void notifyHeadOwnerEdgeAdded(LogicalVertex vertex, LogicalEdge edge) {
		if (fUpdateDate == null) {
			fUpdateDate = vertex.getUpdateDate();
		} else {
			if (fUpdateDate.getTime() < vertex.getUpdateDate().getTime()) {
				fUpdateDate = vertex.getUpdateDate();
			}
		}

		Map<String, Date> ownerToUpdateDateMap = edge.getOwnerToUpdateDateMap();
		for (String owner : ownerToUpdateDateMap.keySet()) {
			addOwner(owner, ownerToUpdateDateMap.get(owner));
		}
	}

	/**
	 * Keeps the later date per owner; an equal date leaves the stored one in place. For example,
	 * stored 10:00 and new 09:00 keeps 10:00.
	 */
	private void addOwner(String owner, Date newDate) {
		if (!fOwnerToUpdateDate.containsKey(owner)) {
			fOwnerToUpdateDate.put(owner, newDate);
		}
		else {
			Date oldDate = fOwnerToUpdateDate.get(owner);
			if (newDate.getTime() > oldDate.getTime()) {
				fOwnerToUpdateDate.put(owner, newDate);
			}
		}
	}

	@Override
	public Collection<BlamePointEdge> getEdges() {
		// Copies into a new set, so the caller gets a snapshot that later additions and changes to
		// the caller's copy cannot affect.
		Collection<BlamePointEdge> edges = fHeadVertexToEdgeMap.values();
		Set<BlamePointEdge> edgeSet = new HashSet<BlamePointEdge>();
		for(BlamePointEdge edge : edges) {
			edgeSet.add(edge);
		}
		return edgeSet;
	}

	@Override
	public Collection<IApmMetricPath> getMetricPaths() {
		// Returns the live set, so callers see later additions and teardown clears it.
		return fMetricPaths;
	}

	public Collection<IApmMetricPath> getBackendMetricPaths() {
		return fBackendMetricPaths;
	}

	public boolean isBackend() {
		// True as soon as any added logical vertex carries a "Backend Calls|" path.
		return fBackendMetricPaths.size() > 0;
	}

	@Override
	public Date getUpdateDate() {
		return fUpdateDate;
	}

	public Set<String> getOwners() {
		// An unmodifiable view, so it follows later owner additions, but callers cannot change it.
		return Collections.unmodifiableSet(fOwnerToUpdateDate.keySet());
	}

	public boolean isOwner(String owner) {
		return fOwnerToUpdateDate.containsKey(owner);
	}

	public Date getUpdateDateforOwner(String owner) {
		return fOwnerToUpdateDate.get(owner);
	}

	/**
	 * Returns a new set, which is empty when nothing was added at that level.
	 */
	public Collection<LogicalVertex> getVertices(HierarchyLevel level) {
		Set<LogicalVertex> vertices =  new HashSet<>();
		HierarchyLevelContainer container = fHierarchyToContainerMap.get(level.value());
		if (container != null)
		{
			vertices.addAll(container.getVertices());
		}

		return vertices;
	}

	/**
	 * Clears paths and owners, then tears down edges, logical vertices and containers in that
	 * order. fUpdateDate is left as it was.
	 */
	protected void teardown() {
		fMetricPaths.clear();
		fBackendMetricPaths.clear();
		fOwnerToUpdateDate.clear();
		for (BlamePointEdge edge : fHeadVertexToEdgeMap.values()) {
			edge.teardown();
		}
		fHeadVertexToEdgeMap.clear();
		for (LogicalVertex vertex : fVertices) {
			vertex.teardown();
		}
		fVertices.clear();
		for (HierarchyLevelContainer container : fHierarchyToContainerMap.values()) {
			container.teardown();
		}
		fHierarchyToContainerMap.clear();
	}

	/**
	 * Must read in the same order that writeExternal writes. The metric path sets are not in the
	 * stream, so a read vertex keeps the empty sets from the field initializers and reports
	 * isBackend() false until add() is called again.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fHierarchyToContainerMap = (Map<String, HierarchyLevelContainer>) in.readObject();
		fUpdateDate = (Date) in.readObject();
		fOwnerToUpdateDate = (Map<String, Date>) in.readObject();
		fVertices = (Set<LogicalVertex>) in.readObject();
		fHeadVertexToEdgeMap = (Map<ABlamePointVertex, BlamePointEdge>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fHierarchyToContainerMap);
		out.writeObject(fUpdateDate);
		out.writeObject(fOwnerToUpdateDate);
		out.writeObject(fVertices);
		out.writeObject(fHeadVertexToEdgeMap);
	}

	/**
	 * Second index level: splits vertices of one hierarchy level by upper-cased vertex type name.
	 */
	private class HierarchyLevelContainer implements Externalizable {
		private HierarchyLevel fHierarchyLevel;
		private Map<String, TypeContainer> fTypeToContainerMap;

		/**
		 * No-argument constructor used when the container is rebuilt through readExternal.
		 */
		public HierarchyLevelContainer() {
		}

		public HierarchyLevelContainer(HierarchyLevel hierarchyLevel) {
			fHierarchyLevel = hierarchyLevel;
			fTypeToContainerMap = new HashMap<String, TypeContainer>();
		}

		public HierarchyLevel getHierarchyLevel() {
			return fHierarchyLevel;
		}

		public Collection<LogicalVertex> getVertices() {
			Set<LogicalVertex> vertices =  new HashSet<>();
			Collection<TypeContainer> containers = fTypeToContainerMap.values();
			for (TypeContainer container : containers)
			{
				vertices.addAll(container.getVertices());
			}

			return vertices;
		}

		public LogicalVertex add(IApmVertex vertex) {
			// Upper-casing makes "Servlet" and "SERVLET" share one TypeContainer.
			String type = vertex.getVertexType().getName().toUpperCase();
			TypeContainer container = fTypeToContainerMap.get(type);
			if (container == null) {
				container = new TypeContainer(type);
				fTypeToContainerMap.put(type, container);
			}

			LogicalVertex returnVertex = container.add(vertex);

			return returnVertex;
		}

		public void teardown() {
			for (TypeContainer container : fTypeToContainerMap.values()) {
				container.teardown();
			}
			fTypeToContainerMap.clear();
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			fHierarchyLevel = (HierarchyLevel) in.readObject();
			fTypeToContainerMap = (Map<String, TypeContainer>) in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(fHierarchyLevel);
			out.writeObject(fTypeToContainerMap);
		}
	}

	/**
	 * Last index level: maps vertex name to the merged LogicalVertex for one type.
	 */
	private class TypeContainer implements Externalizable {
		private String fType;
		private Map<String, LogicalVertex> fLabelToLogicalVertexMap;

		public TypeContainer() {
		}

		public TypeContainer(String type) {
			fType = type;
			fLabelToLogicalVertexMap = new HashMap<String, LogicalVertex>();
		}

		public String getType() {
			return fType;
		}

		public Collection<LogicalVertex> getVertices() {
			return fLabelToLogicalVertexMap.values();
		}

		public LogicalVertex add(IApmVertex vertex) {
			LogicalVertex returnVertex = null;
			String label = vertex.getName();
			returnVertex = fLabelToLogicalVertexMap.get(label);
			if (returnVertex == null) {
				HierarchyLevel hierarchyLevel = vertex.getHierarchyLevel();
				IApmVertexType type = vertex.getVertexType();
				// The new logical vertex takes the outer blame point as its owner, which is how
				// getOwningBlamePointVertex() later leads back here.
				returnVertex = new LogicalVertex(label, hierarchyLevel, type, ABlamePointVertex.this);
				fLabelToLogicalVertexMap.put(label, returnVertex);
			}

			// The raw vertex is added whether the logical vertex is new or already existed, so one
			// logical vertex collects every same-named vertex.
			returnVertex.add(vertex);

			return returnVertex;
		}

		/**
		 * Only drops the map entries; the logical vertices themselves are torn down through the
		 * outer fVertices.
		 */
		public void teardown() {
			fLabelToLogicalVertexMap.clear();
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			fType = (String) in.readObject();
			fLabelToLogicalVertexMap = (Map<String, LogicalVertex>) in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(fType);
			out.writeObject(fLabelToLogicalVertexMap);
		}
	}
}
