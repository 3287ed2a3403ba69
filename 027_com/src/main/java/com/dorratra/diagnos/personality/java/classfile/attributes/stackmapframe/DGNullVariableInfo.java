/*
 * Represents the null verification type, written as a single tag byte with no further data, so
 * size() and getNumSlotsUsed() are both 1.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGNullVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemNullString = "ITEM_Null";

	public DGNullVariableInfo(final DataInputStream data) {
		super(data);
	}

	/**
	 * Passing null builds the entry in memory rather than reading it from a stream.
	 */
	public DGNullVariableInfo() {
		super(null);
	}

	@Override public String toString() {
		return kItemNullString;
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMNull);
	}

	@Override
	public int size() {
		return 1;
	}

	public int getNumSlotsUsed() {
		return 1;
	}

}
