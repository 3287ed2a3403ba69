/*
 * Application-level graph in which external vertices are merged by vertex name alone, across
 * owners, and no custom vertices are made. Each external name gets one ExternalVertex, registered
 * with the graph on first use, and every raw vertex with that name is added to it.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.types.OwnerType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * An application graph; external vertices are shared by name.
 */
public class ApplicationGraph extends AAppMapGraph {
	/**
	 * One ExternalVertex per vertex name, shared by every owner that references that name.
	 */
	private Map<String, ExternalVertex> fExternalNameToVertexMap = new HashMap<>();

	public ApplicationGraph() {
		super();
	}

	@Override
	public void teardown() {
		fExternalNameToVertexMap.clear();
		// Clears the local index before the base teardown.
		super.teardown();
	}

	@Override
	protected LogicalVertex getExternalLogicalVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex) {
		LogicalVertex logicalVertex = null;
		String label = vertex.getName();
		ExternalVertex blameStackVertex = fExternalNameToVertexMap.get(label);
		if (blameStackVertex == null) {
			blameStackVertex = new ExternalVertex(label);
			fExternalNameToVertexMap.put(label, blameStackVertex);
			addVertex(blameStackVertex);
		}

		logicalVertex = blameStackVertex.add(vertex);

		return logicalVertex;
	}

	@Override
	protected LogicalVertex getCustomVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailVertex) {
		// Always null: this graph makes no custom vertices.
		return null;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The base state comes first in the stream; writeExternal uses the same order.
		super.readExternal(in);
		fExternalNameToVertexMap = (Map<String, ExternalVertex>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fExternalNameToVertexMap);
	}

}
