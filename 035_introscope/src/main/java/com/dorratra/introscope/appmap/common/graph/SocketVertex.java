/*
 * A blame point vertex for a socket backend, identified only by its label. It starts as an orphan
 * and stops being one the first time a logical edge reaches it from a vertex owned by an
 * ApplicationVertex. Serialization appends label and orphan flag after the superclass state.
 */
package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SocketVertex extends ABlamePointVertex implements IBackendVertex {

	private String fLabel;
	/**
	 * Once cleared, no code here sets it back to true.
	 */
	private boolean fOrphan = true;

	public SocketVertex() {
		super();
	}
	
	public SocketVertex(String label) {
		fLabel = label;
	}
	
	public String getLabel() {
		return fLabel;
	}

	protected void notifyHeadOwnerEdgeAdded(LogicalVertex vertex, LogicalEdge edge) {
		super.notifyHeadOwnerEdgeAdded(vertex, edge);
		
		// Looks at the owner of the edge's tail vertex; edges from other owner kinds leave the
		// flag unchanged.
		ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
		if (tailVertex instanceof ApplicationVertex) {
			fOrphan = false;
		} 
	}

	public boolean isOrphan() {
		return fOrphan;
	}
	
	@Override
	public int hashCode() {
		int retValue;
		retValue = 17;
		long id=0;
		if (fLabel != null) {
			id = fLabel.hashCode();
		}
		// Label hash 5 gives 17*37 + 5 = 634; a hash of -1 sign-extends, the xor cancels it to 0,
		// giving 629.
		retValue = retValue * 37 + (int)(id ^ (id >>> 32));
		return retValue;
	}

	/**
	 * Note that the label is the only thing that might make two SocketVertex objects different.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;
		if(this == obj){
			retValue = true;
		}else{
			if(obj instanceof SocketVertex){
				SocketVertex otherObj = (SocketVertex) obj;
				if (fLabel.equals(otherObj.fLabel)) {
					retValue = true;
				}
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  "+ SocketVertex.class.getSimpleName());
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]");
		return strBldr.toString();
	}

	/**
	 * Superclass state first, then label, then flag, matching writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fLabel = (String)in.readObject();
		fOrphan = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fLabel);
		out.writeBoolean(fOrphan);
	}
}
