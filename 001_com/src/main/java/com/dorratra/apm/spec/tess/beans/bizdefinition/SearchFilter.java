package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One condition of a search in the business definitions: a field name, how to compare, how the
 * condition joins the others, and the value (or comma-separated values).
 */
public class SearchFilter implements Externalizable {

	private String fName;
	private int fOperator;
	private int fJoinType;
	private String fValue;

	public SearchFilter() {
	}

	public SearchFilter(String name, int operator, int joinType, String value) {
		fName = name;
		fOperator = operator;
		fJoinType = joinType;
		fValue = value;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fName);
		out.writeInt(fOperator);
		out.writeInt(fJoinType);
		out.writeObject(fValue);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fName = (String) in.readObject();
		fOperator = in.readInt();
		fJoinType = in.readInt();
		fValue = (String) in.readObject();
	}

	public String toString() {
		return fName + "[" + fOperator + "," + fJoinType + "]=" + fValue;
	}
}
