/*
 * Models a same-locals-one-stack-item frame: the tag (64 to 127) carries the delta and is followed
 * by a single verification entry for the stack, while the locals stay unchanged. When DGFullFrame
 * expands it, adjustStack supplies this one-entry stack. addToOffsetDelta switches to the extended
 * form once the delta passes 63, and updateUninitializedTypeOffset forwards to the stack entry.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGSameLocalsOneStackItemFrame extends DGStackMapFrame {

	private static final int kMaxSameLocalsDelta = 63;

	public static final int kFrameTagBase = 64;
	public static final int kFrameTagMax = 127;
	private static final int kFrameSize = 1;
	private DGVerificationTypeInfoArray fStack;

	public DGSameLocalsOneStackItemFrame(final DataInputStream data, final int frameType, final int prevOffset) throws IOException {
		super(prevOffset);
		// The delta is the tag minus 64, so tag 70 gives delta 6, and write() adds 64 back to emit
		// 70.
		setOffsetDelta(frameType - kMaxSameLocalsDelta-1);
		fStack = new DGVerificationTypeInfoArray(1, data);
	}

	public DGSameLocalsOneStackItemFrame(final int prevOffset, final int delta, final DGVerificationTypeInfo stackItem) {
		super(prevOffset);
		setOffsetDelta(delta);
		fStack = new DGVerificationTypeInfoArray(stackItem);
	}

	public DGVerificationTypeInfoArray getStack() {
		return fStack;
	}

	@Override public String toString() {
		return "SameLocalsOneStackItem(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ", stack=" + getStack() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kFrameTagBase + getOffsetDelta());
		fStack.write(out);
	}

	@Override
	public int size() {
		return kFrameSize + fStack.size();
	}

	public DGStackMapFrame addToOffsetDelta(int offsetToAdd) {
		int currentDelta = getOffsetDelta();
		currentDelta += offsetToAdd;
		// For example, delta 50 plus 20 gives 70, which is too large for the tag range, so an
		// extended frame carrying delta 70 is returned instead.
		if (currentDelta <= kMaxSameLocalsDelta)
			return super.addToOffsetDelta(offsetToAdd);
		else
			return new DGSameLocalsOneStackItemFrameExtended(this, currentDelta);
	}

	protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
		return locals;
	}

	protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
		return fStack;
	}

	protected boolean updateUninitializedTypeOffset(int pc, int delta) {
		return fStack.updateUninitializedVariableOffset(pc, delta);
	}

}
