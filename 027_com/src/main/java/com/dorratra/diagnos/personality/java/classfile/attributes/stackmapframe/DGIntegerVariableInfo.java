/*
 * Represents the integer verification type, written as a single tag byte with no further data, so
 * size() and getNumSlotsUsed() are both 1.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGIntegerVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemIntegerString = "ITEM_Integer";

	public DGIntegerVariableInfo(final DataInputStream data) {
		super(data);
	}

	/**
	 * Passing null builds the entry in memory rather than reading it from a stream.
	 */
	public DGIntegerVariableInfo() {
		super(null);
	}

	@Override public String toString() {
		return kItemIntegerString;
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMInteger);
	}

	@Override
	public int size() {
		return 1;
	}

	public int getNumSlotsUsed() {
		return 1;
	}

}
