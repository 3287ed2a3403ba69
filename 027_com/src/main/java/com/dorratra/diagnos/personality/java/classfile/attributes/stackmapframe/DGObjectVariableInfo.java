/*
 * Represents an object verification type that carries a two-byte index, fCpi. The stream
 * constructor reads the index after the base constructor, and write() emits the tag byte followed
 * by the index, so size() is 3 while the entry fills one slot.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGObjectVariableInfo extends DGVerificationTypeInfo {

	public static final String kItemObjectString = "ITEM_Object";
	private int fCpi;

	public DGObjectVariableInfo(final DataInputStream data) throws IOException {
		super(data);
		fCpi = data.readUnsignedShort();
	}

	public DGObjectVariableInfo(int cpi) {
		super(null);
		fCpi = cpi;
	}

	@Override public String toString() {
		return kItemObjectString + "("+fCpi+")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kITEMObject);
		out.writeShort(fCpi);
	}

	@Override
	public int size() {
		return 3;
	}

	public int getNumSlotsUsed() {
		return 1;
	}

}
