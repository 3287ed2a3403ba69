package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Vertex representing an EJB client endpoint on a Java application.
 *
 */
public class EJBClientVertex extends ABlamePointVertex implements IBackendFamilyVertex {

	
	/** Name of the EJB family. */
	public static final String kFamilyName = "EJB";
	private IApmOwner fOwner;

	/** Default constructor. */
	public EJBClientVertex() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param owner The owner this client vertex is named after
	 */
	public EJBClientVertex(IApmOwner owner) {
		super();
		fOwner = owner;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.appmap.common.graph.LogicalVertex#getLabel()
	 */
	@Override
	public String getLabel() {
		// Needs an owner to be set; the label is built from the owner's name. A vertex made with
		// the no-arg constructor gets its owner only through readExternal.
		return new StringBuilder(String.valueOf(fOwner.getName())).append(" \nBackend\n").append("EJBClient").toString();
	}
	
	@Override
	public String getFamilyName() {
		return kFamilyName;
	}

	@Override
	public int hashCode() {
		int retValue = 17;
		long id = 0;
		
		// With no owner, the id stays 0 and the hash is 17 * 37 = 629.
		if(fOwner != null) {
		   id = fOwner.getName().hashCode();
		}
		// This folds a long into an int. The id holds only an int hash here, so this is the same
		// for equal names. For example, a name hash of 5 gives 629 + 5 = 634.
		retValue = (retValue * 37) + (int)(id ^ (id >>> 32));
		return retValue;
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		
		if(this == obj) {
			retValue = true;	
		} else if (obj instanceof EJBClientVertex) {
			EJBClientVertex otherObj = (EJBClientVertex)obj;
			// Two vertices are equal only when both have owners with equal names. A vertex without
			// an owner equals only itself.
			if((fOwner !=null) && (otherObj.fOwner !=null) &&  fOwner.getName().equals(otherObj.fOwner.getName())) {
				retValue = true;
			} 
		}
		return retValue;
	}
	
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  EJBClientVertex");
		strBldr.append("\n\tLabel:         [").append(getLabel()).append("]");
		return strBldr.toString();
	}

	/**
	 * Reads the new object from the input during deserialization.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The superclass state comes first, then the owner. writeExternal must keep the same
		// order.
		super.readExternal(in);
		fOwner = (IApmOwner)in.readObject();
	}
	
	/**
	 * Writes out the object to the output during serialization.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fOwner);
	}
}
