/*
 * Models a chop frame, which drops one to three trailing locals from the previous frame and leaves
 * an empty stack. Only the count and the two-byte delta are stored. write() derives the tag again
 * from the count, and adjustLocals shrinks the locals passed in when DGFullFrame expands the
 * frame.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGChopFrame extends DGStackMapFrame {

	private int fLocalsChopped;

	public static final int kFrameTagBase = 248;
	public static final int kFrameTagMax = 250;
	private static final int kFrameTagOffset = 251;
	private static final int kFrameSize = 3;

	public DGChopFrame(final DataInputStream data, final int frameType, final int prevOffset) throws IOException {
		super(prevOffset);
		// The count is 251 minus the tag, so tag 249 chops 2 locals; write() computes 251 - 2 to
		// get 249 back.
		fLocalsChopped = kFrameTagOffset - frameType;
		final int offsetDelta = data.readUnsignedShort();
		setOffsetDelta(offsetDelta);
	}

	public int getLocalsChopped() {
		return fLocalsChopped;
	}

	@Override public String toString() {
		return "Chop(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ", chopped=" + getLocalsChopped() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kFrameTagOffset - fLocalsChopped);
		out.writeShort(getOffsetDelta());
	}

	@Override
	public int size() {
		return kFrameSize;
	}

	protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
		return new DGVerificationTypeInfoArray(locals, fLocalsChopped);
	}

	protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
		return new DGVerificationTypeInfoArray(0);
	}

	protected boolean updateUninitializedTypeOffset(int pc, int delta) {
		// No verification entries are held, so there is never an offset to update.
		return false;
	}
}
