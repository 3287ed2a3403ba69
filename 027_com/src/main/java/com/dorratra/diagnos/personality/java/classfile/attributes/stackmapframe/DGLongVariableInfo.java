/*
 * Represents the long verification type: write() emits only its tag byte, so size() is 1, while
 * getNumSlotsUsed() reports 2 because the value occupies two slots.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGLongVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemLongString = "ITEM_Long";

	public DGLongVariableInfo(final DataInputStream data) {
		super(data);
	}

	/**
	 * Passing null builds the entry in memory rather than reading it from a stream.
	 */
	public DGLongVariableInfo() {
		super(null);
	}

	@Override public String toString() {
		return kItemLongString;
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMLong);
	}

	@Override
	public int size() {
		return 1;
	}

	public int getNumSlotsUsed() {
		return 2;
	}

}
