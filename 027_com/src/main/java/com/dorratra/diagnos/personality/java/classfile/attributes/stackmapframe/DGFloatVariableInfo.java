/*
 * Represents the float verification type, written as a single tag byte with no further data, so
 * size() and getNumSlotsUsed() are both 1.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGFloatVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemFloatString = "ITEM_Float";

	public DGFloatVariableInfo(final DataInputStream data) {
		super(data);
	}

	/**
	 * Passing null builds the entry in memory rather than reading it from a stream.
	 */
	public DGFloatVariableInfo() {
		super(null);
	}

	@Override public String toString() {
		return kItemFloatString;
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMFloat);
	}

	@Override
	public int size() {
		return 1;
	}

	public int getNumSlotsUsed() {
		return 1;
	}

}
