/*
 * Models a full frame, which lists the whole locals array and operand stack explicitly and also
 * holds the expanded state that compressed frames are resolved against. A full frame can be read
 * from the stream, built from explicit values, or derived from earlier state plus a following
 * frame. In the derived case, the following frame's adjustLocals and adjustStack turn the earlier
 * arrays into the new ones. The add methods later patch single local slots, and write() emits the
 * tag, delta, counts and arrays in that order.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGFullFrame extends DGStackMapFrame {
	private int fNumberOfLocals;
	private DGVerificationTypeInfoArray fLocals;
	private int fNumberOfStackItems;
	private DGVerificationTypeInfoArray fStack;

	public static final int kFrameTag = 255;
	/**
	 * A tag byte, a two-byte delta and two two-byte counts give 7 fixed bytes before the arrays.
	 */
	private static final int kFrameSize = 7;

	public DGFullFrame(final DataInputStream data, final int frameType, final int prevOffset) throws IOException {
		super(prevOffset);
		final int offsetDelta = data.readUnsignedShort();
		setOffsetDelta(offsetDelta);

		fNumberOfLocals = data.readUnsignedShort();
		fLocals = new DGVerificationTypeInfoArray(fNumberOfLocals, data);
		fNumberOfStackItems = data.readUnsignedShort();
		fStack = new DGVerificationTypeInfoArray(fNumberOfStackItems, data);
	}

	public DGFullFrame(int prevoffset, int delta, int numlocals, DGVerificationTypeInfoArray locals, int numstack,
					   DGVerificationTypeInfoArray stack) {
		super(prevoffset);
		setOffsetDelta(delta);
		fNumberOfLocals = numlocals;
		fLocals = locals;
		fNumberOfStackItems = numstack;
		fStack = stack;
	}

	public DGFullFrame(DGFullFrame prevFrame, DGStackMapFrame stackMapFrame) {
		super(prevFrame.getOffset());
		initFullFrameFromPrevFrame(prevFrame, stackMapFrame);
	}

	public void initFullFrameFromPrevFrame(DGFullFrame prevFrame, DGStackMapFrame stackMapFrame) {
		setOffsetDelta(stackMapFrame.getOffsetDelta());
		fNumberOfLocals = prevFrame.fNumberOfLocals;
		// The earlier arrays are taken by reference, so after a same frame, which returns the
		// locals it is given, both frames share one locals array.
		fLocals = prevFrame.fLocals;
		fNumberOfStackItems = prevFrame.fNumberOfStackItems;
		fStack = prevFrame.fStack;
		fLocals = stackMapFrame.adjustLocals(fLocals);
		// The counts are recomputed after adjustment so that write() matches the arrays; for
		// example, chopping 2 from 5 locals writes a count of 3.
		fNumberOfLocals = fLocals.getNumElements();
		fStack = stackMapFrame.adjustStack(fStack);
		fNumberOfStackItems = fStack.getNumElements();
	}

	public DGFullFrame(DGFullFrame prevFullFrame, DGStackMapFrame prevFrame, DGStackMapFrame stackMapFrame) {
		// The base offset comes from prevFrame, not prevFullFrame. A full prevFrame goes through
		// the same path as the two-frame constructor.
		super(prevFrame.getOffset());

		if (prevFrame instanceof DGFullFrame) {
			initFullFrameFromPrevFrame((DGFullFrame) prevFrame, stackMapFrame);
		} else {
			setOffsetDelta(stackMapFrame.getOffsetDelta());

			if ((prevFrame instanceof DGAppendFrame) || (prevFrame instanceof DGChopFrame)) {
				// A previous append or chop frame only reaches this assertion, and locals and
				// stack stay unset.
				Assertion.wilyAssert(false, "StackMap: Unexpected  prevoud stack frame type.");
			} else {
				// set the locals and stack based on the last full frame, taking the stack from the
				// previous frame when it carries one
				fNumberOfLocals = prevFullFrame.fNumberOfLocals;
				fLocals = prevFullFrame.fLocals;
				if ((prevFrame instanceof DGSameFrame) || (prevFrame instanceof DGSameFrameExtended)) {
					fNumberOfStackItems = prevFullFrame.fNumberOfStackItems;
					fStack = prevFullFrame.fStack;
				} else if ((prevFrame instanceof DGSameLocalsOneStackItemFrame)) {
					fNumberOfStackItems = 1;
					fStack = ((DGSameLocalsOneStackItemFrame) prevFrame).getStack();
				} else if ((prevFrame instanceof DGSameLocalsOneStackItemFrameExtended)) {
					fNumberOfStackItems = 1;
					fStack = ((DGSameLocalsOneStackItemFrameExtended)prevFrame).getStack();
				}

				fLocals = stackMapFrame.adjustLocals(fLocals);
				fNumberOfLocals = fLocals.getNumElements();
				fStack = stackMapFrame.adjustStack(fStack);
				fNumberOfStackItems = fStack.getNumElements();
			}
		}
	}

	public DGVerificationTypeInfoArray getLocals() {
		return fLocals;
	}

	public DGVerificationTypeInfoArray getStack() {
		return fStack;
	}

	@Override public String toString() {
		return "Full(offset=" + getOffset() + ", delta=" + getOffsetDelta() + ", locals=" + getLocals() + ", stack=" +
				getStack() + ")";
	}

	@Override
	public void write(final DataOutputStream out) throws IOException {
		out.writeByte(kFrameTag);
		out.writeShort(getOffsetDelta());
		out.writeShort(fNumberOfLocals);
		fLocals.write(out);
		out.writeShort(fNumberOfStackItems);
		fStack.write(out);
	}

	@Override
	public int size() {
		return kFrameSize + fLocals.size() + fStack.size();
	}

	protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
		// A full frame replaces the state outright, so the incoming locals are ignored.
		return fLocals;
	}

	protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
		return fStack;
	}

	/**
	 * When the slot's index lies past the end, the existing entries are copied into an array of
	 * index+1 entries. Tag 7 with pciObject is then stored at that index. For example, index 4
	 * with 3 locals yields a 5-entry array.
	 */
	public void addLocalObjectReferenceVariable(final int slot, final int pciObject) {
		int index = fLocals.getIndexForSlot(slot);
		if (index >= fLocals.getNumElements()) {
			DGVerificationTypeInfoArray newLocals = new DGVerificationTypeInfoArray(index+1);
			for (int i=0; i<fNumberOfLocals; i++)
				newLocals.copyTypeInfo(i, fLocals, i);
			newLocals.setTypeInfo(index, (byte) 7, pciObject);
			fLocals = newLocals;
			fNumberOfLocals = fLocals.getNumElements();
		} else
			fLocals.setTypeInfo(index, (byte) 7, pciObject);
	}

	/**
	 * Puts a copy of locals entry 0 at the slot's index, growing the array like
	 * addLocalObjectReferenceVariable. When growing and entry 0 is a top entry, entry 0 of
	 * initialFrame's locals is used instead, so initialFrame must then be a DGFullFrame.
	 */
	public void addLocalThisVariable(final int slot, DGStackMapFrame initialFrame) {
		int index = fLocals.getIndexForSlot(slot);
		if (index >= fLocals.getNumElements()) {
			DGVerificationTypeInfoArray newLocals = new DGVerificationTypeInfoArray(index+1);
			for (int i=0; i<fNumberOfLocals; i++)
				newLocals.copyTypeInfo(i, fLocals, i);
			if (!(newLocals.getTypeInfo(0) instanceof DGTopVariableInfo))
				newLocals.copyTypeInfo(index, newLocals, 0);
			else {
				DGFullFrame initialFullFrame = (DGFullFrame)initialFrame;
				DGVerificationTypeInfoArray initialLocals = initialFullFrame.getLocals();
				newLocals.copyTypeInfo(index, initialLocals, 0);
			}
			fLocals = newLocals;
			fNumberOfLocals = fLocals.getNumElements();
		} else
			fLocals.copyTypeInfo(index, fLocals, 0);
	}

	protected boolean updateUninitializedTypeOffset(int pc, int delta) {
		// Both arrays are updated before the results are combined, so the stack is still updated
		// even when the locals already matched.
		boolean res1 = fLocals.updateUninitializedVariableOffset(pc, delta);
		boolean res2 = fStack.updateUninitializedVariableOffset(pc, delta);
		if (res1 || res2)
			return true;
		else
			return false;
	}
}
