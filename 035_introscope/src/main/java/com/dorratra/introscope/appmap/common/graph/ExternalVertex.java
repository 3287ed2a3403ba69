package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is used for vertices that are graph specific such as a business service.
 * A vertex of this type is not for an application -  but rather for an external  
 * dependency identified only by its label.
 * 
 */
public class ExternalVertex extends ABlamePointVertex {

	private String fLabel;
	
	public ExternalVertex() {
		super();
	}

	/**
	 * 
	 * @param label The label of this vertex
	 */
	public ExternalVertex(final String label) {
		super();
		
		fLabel = label;
	}
	
	@Override
	public String getLabel() {
		return fLabel;
	}
	
	@Override
	public int hashCode() {
		int retValue = 17;
		long id = 0;
		
		// A null label keeps the id at 0, so the hash is 629.
		if(fLabel != null) {
		   id = fLabel.hashCode();
		}
		// Equal labels give equal hashes. For example, a label hash of 10 gives 17 * 37 + 10 =
		// 639.
		retValue = (retValue * 37) + (int)(id ^ (id >>> 32));
		return retValue;
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		
		if(this == obj) {
			retValue = true;	
		} else if (obj instanceof ExternalVertex) {
			ExternalVertex otherObj = (ExternalVertex)obj;
			// Vertices are equal by label alone. Two external dependencies with the same label
			// count as one vertex.
			if(fLabel.equals(otherObj.fLabel)) {
				retValue = true;
			} 
		}
		return retValue;
	}
	
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  ExternalVertex");
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]");
		return strBldr.toString();
	}
	
	/**
	 * Reads the new object from the input during deserialization.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The superclass fields are read first and the label last, matching writeExternal.
		super.readExternal(in);
		
		fLabel = (String)in.readObject();
	}
	
	/**
	 * Writes out the object to the output during serialization.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fLabel);
	}

}
