/*
 * Models a same-frame-extended frame: tag 251 followed by a two-byte delta, keeping the previous
 * locals and an empty stack. It is read from the stream, built directly, or created from a
 * DGSameFrame whose delta outgrew the one-byte range.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGSameFrameExtended extends DGStackMapFrame {

	public static final int kFrameTag = 251;
	private static final int kFrameSize = 3;

	public DGSameFrameExtended(final DataInputStream data, final int frameType, final int prevOffset) throws IOException {
		super(prevOffset);
		final int offsetDelta = data.readUnsignedShort();
		setOffsetDelta(offsetDelta);
	}

	public DGSameFrameExtended(DGSameFrame dgSameFrame, int newDelta) {
		// Keeps the source frame's offset as the base and takes the widened delta computed in
		// DGSameFrame.addToOffsetDelta.
		super(dgSameFrame.getOffset(), newDelta);
	}

	public DGSameFrameExtended(int prevOffset, int delta) {
		super(prevOffset);
		setOffsetDelta(delta);
	}


	@Override public String toString() {
		return "SameFrameExt(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kFrameTag);
		out.writeShort(getOffsetDelta());
	}

	@Override
	public int size() {
		// One tag byte plus two delta bytes.
		return kFrameSize;
	}

	protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
		return locals;
	}

	protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
		return new DGVerificationTypeInfoArray(0);
	}

	protected boolean updateUninitializedTypeOffset(int pc, int delta) {
		return false;
	}

}
