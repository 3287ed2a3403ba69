/*
 * Blame point for a backend call made by one owner, identified by the owner's name together with a
 * label. The hash and equality both combine these two values, so the same label under different
 * owners gives distinct vertices. Serialization appends the owner and label after the base state.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BackendClientVertex extends ABlamePointVertex {
	private IApmOwner fOwner;
	private String fLabel;

	public BackendClientVertex() {}

	public BackendClientVertex(IApmOwner owner, String label) {
		fOwner = owner;
		fLabel = label;
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	public IApmOwner getOwner() {
		return fOwner;
	}

	@Override
	public int hashCode() {
		int retValue = 17;

		long id = 0;
		if ((fOwner != null) && (fLabel != null)) {
			StringBuilder strBldr = new StringBuilder(String.valueOf(fOwner.getName()));
			strBldr.append("----");
			strBldr.append(fLabel);
			String key = strBldr.toString();
			id = key.hashCode();
		}
		retValue = (retValue * 37) + ((int) (id ^ (id >>> 32)));

		return retValue;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;

		if (this == obj) {
			retValue = true;
		} else if (obj instanceof BackendClientVertex) {
			BackendClientVertex otherObj = (BackendClientVertex) obj;

			if ((fOwner != null) && (otherObj.fOwner != null)) {
				if (fOwner.getName().equals(otherObj.fOwner.getName())) {
					if ((fLabel != null) && (otherObj.fLabel != null)) {
						if (fLabel.equals(otherObj.fLabel)) {
							retValue = true;
						}
					}
				}
			}
		}

		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  BackendClientVertex");
		strBldr.append("\n\tOwner:         [").append(fOwner.getName()).append("]");
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]");

		return strBldr.toString();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fOwner = (IApmOwner) in.readObject();
		fLabel = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fOwner);
		out.writeObject(fLabel);
	}
}
