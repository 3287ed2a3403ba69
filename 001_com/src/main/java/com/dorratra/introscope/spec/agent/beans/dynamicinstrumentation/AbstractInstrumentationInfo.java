/*
 * Base data for an instrumentation entry: group and label names, active, permanent and temporary
 * flags, and a line number. These are exchanged through Externalizable in a fixed field order that
 * subclasses extend by calling super first. canBeRemoved decides removability from the label
 * alone.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AbstractInstrumentationInfo implements Externalizable {

	public static final String kUndefinedLabel = "Undefined";
	private String groupName;
	private String labelName;
	private boolean isActive;
	private boolean isPermanent;
	private boolean isTemporary;
	/**
	 * Stays -1 unless a constructor or setLineNumber sets it.
	 */
	private int fLineNumber = -1;
	
	protected AbstractInstrumentationInfo() {}

	/**
	 * isTemporary is not a parameter and stays false.
	 */
	protected AbstractInstrumentationInfo(int lineNumber, boolean isActive, boolean isPermanent, String groupName, String labelName) {
		super();
		fLineNumber = lineNumber;
		this.isActive = isActive;
		this.isPermanent = isPermanent;
		this.groupName = groupName;
		this.labelName = labelName;
	}

	/**
	 * Reads in the same order writeExternal writes: two strings, three booleans, then one int.
	 * Changing either side alone breaks the round trip, including for subclasses that append their
	 * own fields.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		groupName = (String) in.readObject();
		labelName = (String) in.readObject();
		isActive = in.readBoolean();
		isPermanent = in.readBoolean();
		isTemporary = in.readBoolean();
		fLineNumber = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(groupName);
		out.writeObject(labelName);
		out.writeBoolean(isActive);
		out.writeBoolean(isPermanent);
		out.writeBoolean(isTemporary);
		out.writeInt(fLineNumber);
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setPermanent(boolean isPermanent) {
		this.isPermanent = isPermanent;
	}

	public boolean isPermanent() {
		return isPermanent;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}

	public void setLineNumber(int lineNumber) {
		fLineNumber = lineNumber;
	}

	public int getLineNumber() {
		return fLineNumber;
	}

	/**
	 * Case-sensitive check. A null label or a label of "Undefined" yields false, and any other
	 * label, such as "orders", yields true.
	 */
	public boolean canBeRemoved() {
		if (labelName == null || labelName.equals(kUndefinedLabel)) {
			return false;
		}
		return true;
	}
}
