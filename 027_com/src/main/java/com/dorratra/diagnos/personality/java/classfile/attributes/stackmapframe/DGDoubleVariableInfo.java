/*
 * Represents the double verification type: write() emits only its tag byte, so size() is 1, while
 * getNumSlotsUsed() reports 2 because the value occupies two slots.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGDoubleVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemDoubleString = "ITEM_Double";

	public DGDoubleVariableInfo(final DataInputStream data) {
		super(data);
	}

	/**
	 * Passing null builds the entry in memory rather than reading it from a stream.
	 */
	public DGDoubleVariableInfo() {
		super(null);
	}

	@Override public String toString() {
		return kItemDoubleString;
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMDouble);
	}

	@Override
	public int size() {
		return 1;
	}

	public int getNumSlotsUsed() {
		return 2;
	}

}
