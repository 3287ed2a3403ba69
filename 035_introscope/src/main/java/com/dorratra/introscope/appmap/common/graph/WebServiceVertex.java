/*
 * A blame point vertex for the web services backend family of one owner, identified by the owner's
 * name. Its label, hash and equality all derive from that name, and serialization stores the owner
 * after the superclass state.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WebServiceVertex extends ABlamePointVertex implements IBackendFamilyVertex {

	public static final String kFamilyName = "WebServices";
	private IApmOwner fOwner;
	
	public WebServiceVertex() {
		super();
	}
	
	public WebServiceVertex(IApmOwner owner) {
		fOwner = owner;
	}
	
	@Override
	public String getLabel() {
		// An owner named "Billing" yields "Billing \nBackend\nWebServices"; String.valueOf turns a
		// null name into "null".
		return new StringBuilder(String.valueOf(fOwner.getName())).append(" \nBackend\n").append(kFamilyName).toString();
	}
	
	@Override
	public String getFamilyName() {
		return kFamilyName;
	}

	@Override
	public int hashCode() {
		int retValue;
		retValue = 17;
		long id=0;
		if (fOwner != null) {
			// Same scheme as SocketVertex, applied to the owner name; with no owner the result is
			// 17*37 = 629.
			id = fOwner.getName().hashCode();
		}
		retValue = retValue * 37 + (int)(id ^ (id >>> 32));
		return retValue;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;
		if(this == obj){
			retValue = true;
		}else{
			if(obj instanceof WebServiceVertex){
				WebServiceVertex otherObj = (WebServiceVertex) obj;
				// Both owners must be present, so two ownerless vertices are equal only when they
				// are the same instance.
				if (fOwner != null && otherObj.fOwner != null && fOwner.getName().equals(otherObj.fOwner.getName())) {
					retValue = true;
				}
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  "+ WebServiceVertex.class.getSimpleName());
		strBldr.append("\n\tLabel:         [").append(getLabel()).append("]");
		return strBldr.toString();
	}

	/**
	 * Reads the superclass state first, then the owner, mirroring writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fOwner = (IApmOwner)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fOwner);
	}
}
