package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is used for vertices that are uninstrumented backend systems. These are just names
 * by text and have no monitoring information of their own. Such a vertex is an orphan until
 * an edge from a Java application vertex is added to it.
 *
 */
public class GenericBackendVertex extends DefaultBlamePointVertex implements IBackendVertex {

	private String fLabel;
	/**
	 * Starts true. Only notifyHeadOwnerEdgeAdded clears it, and nothing here sets it back.
	 */
	private boolean fOrphan = true;

	
	/** Public zero arg constructor */
	public GenericBackendVertex() {
		super();
	}

	/**
	 * 
	 * @param label The label of this vertex
	 */
	public GenericBackendVertex(final String label) {
		super();
		
		fLabel = label;
	}
	
	@Override
	public String getLabel() {
		return fLabel;
	}
	
	@Override
	protected void notifyHeadOwnerEdgeAdded(final LogicalVertex parentVertex, final LogicalEdge edge) {
		// The superclass bookkeeping runs before the orphan check.
		super.notifyHeadOwnerEdgeAdded(parentVertex, edge);
		
		final ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
		// Only an edge whose tail belongs to an ApplicationVertex adopts this backend. Edges from
		// other vertex kinds leave it an orphan.
		if(tailVertex instanceof ApplicationVertex) {
			fOrphan = false;
		}
	}
	
	@Override
	public boolean isOrphan() {
		return fOrphan;
	}
	
	@Override
	public int hashCode() {
		int retValue = 17;
		long id = 0;
		
		if(fLabel != null) {
		   id = fLabel.hashCode();
		}
		// Equal labels give equal hashes. A null label hashes to 629.
		retValue = (retValue * 37) + (int)(id ^ (id >>> 32));
		return retValue;
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		
		if(this == obj) {
			retValue = true;	
		} else if (obj instanceof GenericBackendVertex) {
			GenericBackendVertex otherObj = (GenericBackendVertex)obj;
			// Equality uses the label only, so the orphan flag does not affect set or map
			// membership.
			if(fLabel.equals(otherObj.fLabel)) {
				retValue = true;
			} 
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  GenericBackendVertex");
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]");
		return strBldr.toString();
	}
	
	/**
	 * Reads the new object from the input during deserialization.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		fLabel = (String)in.readObject();
		// The orphan flag is stored, so adoption survives a round trip. The read order must match
		// writeExternal: superclass, label, then flag.
		fOrphan = in.readBoolean();
	}
	
	/**
	 * Writes out the object to the output during serialization.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fLabel);
		out.writeBoolean(fOrphan);
	}
}
