/*
 * Models a same frame, whose tag byte (0 to 63) is itself the offset delta; the previous locals
 * are kept and the stack is empty. write() emits the delta as the only byte. addToOffsetDelta
 * switches to a DGSameFrameExtended once the delta no longer fits in that range.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGSameFrame extends DGStackMapFrame {
	public static final int kMaxSameFrameDelta = 63;

	public static final int kFrameTagBase = 0;
	public static final int kFrameTagMax = 63;
	private static final int kFrameSize = 1;

	public DGSameFrame(final DataInputStream data, final int frameType, final int prevOffset) {
		super(prevOffset);
		// The tag is the delta, so tag 17 means delta 17.
		setOffsetDelta(frameType);
	}

	public DGSameFrame(final int prevOffset, final int delta) {
		super(prevOffset);
		setOffsetDelta(delta);
	}

	@Override public String toString() {
		return "SameFrame(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(getOffsetDelta());
	}

	@Override
	public int size() {
		return kFrameSize;
	}

	public DGStackMapFrame addToOffsetDelta(int offsetToAdd) {
		int currentDelta = getOffsetDelta();
		currentDelta += offsetToAdd;
		// For example, delta 60 plus 5 gives 65, which is above 63, so a new extended frame with
		// delta 65 is returned and this frame is left unchanged.
		if (currentDelta <= kMaxSameFrameDelta)
			return super.addToOffsetDelta(offsetToAdd);
		else
			return new DGSameFrameExtended(this, currentDelta);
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
