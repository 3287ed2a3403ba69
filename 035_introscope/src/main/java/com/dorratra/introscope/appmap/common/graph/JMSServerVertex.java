/*
 * Models a JMS server as a vertex identified only by its text label. It starts as an orphan, and
 * stops being one once an edge is added with this vertex as head whose tail belongs to an
 * application vertex. Equality and hashing use the label alone, and serialization appends the
 * label and orphan flag after the parent's state.
 */
package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Vertex representing a JMS Server endpoint found on the AppMap.
 *
 */
public class JMSServerVertex extends ABlamePointVertex implements IBackendVertex {

	private String fLabel;
	/**
	 * Cleared only by notifyHeadOwnerEdgeAdded or restored by readExternal; nothing in this class
	 * sets it back to true.
	 */
	private boolean fOrphan = true;

	
	/** Public zero arg constructor */
	public JMSServerVertex() {
		super();
	}

	/**
	 * 
	 * @param label The label of this vertex
	 */
	public JMSServerVertex(final String label) {
		super();
		
		fLabel = label;
	}
	
	@Override
	public String getLabel() {
		return fLabel;
	}
	
	@Override
	protected void notifyHeadOwnerEdgeAdded(final LogicalVertex parentVertex, final LogicalEdge edge) {
		super.notifyHeadOwnerEdgeAdded(parentVertex, edge);
		
		// The tail's owning blame-point vertex decides, so only edges coming from an application
		// clear the orphan flag.
		final ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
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
		// A label hash of 5 gives 17*37+5 = 634, and a null label gives 629.
		retValue = (retValue * 37) + (int)(id ^ (id >>> 32));
		return retValue;
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		
		if(this == obj) {
			retValue = true;	
		} else if (obj instanceof JMSServerVertex) {
			JMSServerVertex otherObj = (JMSServerVertex)obj;
			// The orphan flag plays no part in equality.
			if(fLabel.equals(otherObj.fLabel)) {
				retValue = true;
			} 
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  JMSServerVertex");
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
		// Read in the same order writeExternal writes: parent state, label, then orphan flag.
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
