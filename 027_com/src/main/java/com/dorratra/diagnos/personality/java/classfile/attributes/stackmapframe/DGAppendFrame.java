/*
 * Models an append frame, which adds one to three locals to the previous frame's locals and leaves
 * an empty stack. The constructor receives the tag byte that was already read, then reads the
 * two-byte delta and the appended entries. write() emits them in the same order. adjustLocals and
 * adjustStack let DGFullFrame expand this frame into explicit locals and stack.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGAppendFrame extends DGStackMapFrame {

	private int fLocalsAppended;
	private DGVerificationTypeInfoArray fLocals;

	public static final int kFrameTagBase = 252;
	public static final int kFrameTagMax = 254;
	private static final int kFrameTagOffset = 251;
	private static final int kFrameSize = 3;

	public DGAppendFrame(final DataInputStream data, final int frameType, final int prevOffset) throws IOException {
		super(prevOffset);
		// The count is the tag minus 251, so tag 253 appends 2 locals and write() adds 251 back to
		// emit 253.
		fLocalsAppended = frameType - kFrameTagOffset;
		final int offsetDelta = data.readUnsignedShort();
		setOffsetDelta(offsetDelta);
		fLocals = new DGVerificationTypeInfoArray(fLocalsAppended, data);
	}

	public DGVerificationTypeInfoArray getLocals() {
		return fLocals;
	}

	@Override public String toString() {
		return "Append(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ", locals=" + getLocals() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kFrameTagOffset + fLocalsAppended);
		out.writeShort(getOffsetDelta());
		fLocals.write(out);
	}

	@Override
	public int size() {
		// One tag byte plus a two-byte delta make up the fixed 3 bytes.
		return kFrameSize + fLocals.size();
	}

	protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
		// The new array is built from the incoming locals together with this frame's appended
		// entries.
		return new DGVerificationTypeInfoArray(locals, fLocals);
	}

	protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
		return new DGVerificationTypeInfoArray(0);
	}

	protected boolean updateUninitializedTypeOffset(int pc, int delta) {
		return fLocals.updateUninitializedVariableOffset(pc, delta);
	}

}
